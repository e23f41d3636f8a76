/*
 * Answers the status verb with a one-line summary of the running session. The summary gives
 * elapsed and planned time, time left, recorded modules, sinks, event count and output folder.
 */
package net.braralix.createnuclear.infrastructure.command.telemetry;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.braralix.createnuclear.foundation.telemetry.TelemetrySession;
import net.braralix.createnuclear.foundation.telemetry.api.SessionInfo;

/** {@code /cn telemetry status} - session identity, elapsed/remaining time, recorded modules, sinks and output folder. */
final class TelemetryStatusCommand {

    private TelemetryStatusCommand() {
    }

    static ArgumentBuilder<CommandSourceStack, ?> register() {
        return Commands.literal("status")
                .executes(TelemetryStatusCommand::run);
    }

    private static int run(CommandContext<CommandSourceStack> ctx) {
        TelemetrySession session = TelemetrySession.current();
        if (session == null) {
            // A missing session is sent as a normal reply rather than a failure, yet the command
            // still returns 0.
            TelemetryCommandText.reply(ctx, TelemetryCommandText.NO_SESSION);
            return 0;
        }
        SessionInfo info = session.info();
        // Tick counts become whole seconds by truncation, so 59 elapsed ticks show as 2 s.
        TelemetryCommandText.reply(ctx, "Telemetry session " + info.id() + ": "
                + TelemetryCommandText.seconds(session.tick()) + " s / "
                + TelemetryCommandText.seconds(info.durationTicks()) + " s ("
                + TelemetryCommandText.seconds(session.remainingTicks()) + " s left), modules "
                + session.recordedModules() + ", sinks " + session.sinkIds() + ", "
                + session.eventCount() + " events. Files: " + session.displayDirectory());
        return 1;
    }
}
