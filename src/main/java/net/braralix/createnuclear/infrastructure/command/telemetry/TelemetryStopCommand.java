/*
 * Stops the current session with the COMMAND reason and replies with its id, run time, event count
 * and output folder. When no session runs, the command fails and returns 0.
 */
package net.braralix.createnuclear.infrastructure.command.telemetry;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.braralix.createnuclear.foundation.telemetry.TelemetrySession;

/** {@code /cn telemetry stop} - stops the running session. */
final class TelemetryStopCommand {

    private TelemetryStopCommand() {
    }

    static ArgumentBuilder<CommandSourceStack, ?> register() {
        return Commands.literal("stop")
                .executes(TelemetryStopCommand::run);
    }

    private static int run(CommandContext<CommandSourceStack> ctx) {
        TelemetrySession session = TelemetrySession.current();
        if (session == null) {
            TelemetryCommandText.fail(ctx, TelemetryCommandText.NO_SESSION);
            return 0;
        }
        // The directory is read before stop is called, while the id, tick and event count in the
        // reply are read after it.
        String directory = session.displayDirectory();
        session.stop(TelemetrySession.StopReason.COMMAND);
        TelemetryCommandText.reply(ctx, "Telemetry session " + session.info().id() + " stopped after "
                + TelemetryCommandText.seconds(session.tick()) + " s, " + session.eventCount()
                + " events. Files: " + directory);
        return 1;
    }
}
