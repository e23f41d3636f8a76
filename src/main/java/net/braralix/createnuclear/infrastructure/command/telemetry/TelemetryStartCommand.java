/*
 * Parses the start verb's optional duration and module spec and passes them to
 * TelemetrySession.start. It then relays any warnings that start returns, followed by either its
 * error or a summary of the new session. Omitted arguments reach start as null, so the session
 * code decides the defaults. The method returns 1 on success and 0 on failure.
 */
package net.braralix.createnuclear.infrastructure.command.telemetry;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.braralix.createnuclear.foundation.telemetry.TelemetrySession;
import net.braralix.createnuclear.foundation.telemetry.api.SessionInfo;

/** {@code /cn telemetry start [seconds] [modules]} - opens a session; {@code modules} accepts {@code all} and {@code a+b}. */
final class TelemetryStartCommand {

    private static final String SECONDS = "seconds";
    private static final String MODULES = "modules";

    private TelemetryStartCommand() {
    }

    static ArgumentBuilder<CommandSourceStack, ?> register() {
        // There are three entry points: no arguments, seconds only, or seconds plus modules. A
        // module spec cannot be given without a duration.
        return Commands.literal("start")
                .executes(ctx -> run(ctx, null, null))
                .then(Commands.argument(SECONDS, IntegerArgumentType.integer(1))
                        .executes(ctx -> run(ctx, IntegerArgumentType.getInteger(ctx, SECONDS), null))
                        .then(Commands.argument(MODULES, StringArgumentType.word())
                                .suggests(TelemetrySuggestions::moduleSpec)
                                .executes(ctx -> run(ctx, IntegerArgumentType.getInteger(ctx, SECONDS),
                                        StringArgumentType.getString(ctx, MODULES)))));
    }

    private static int run(CommandContext<CommandSourceStack> ctx, @Nullable Integer seconds,
            @Nullable String modules) {
        CommandSourceStack source = ctx.getSource();
        // Passes whether the source is a player, along with a callback that sends system messages
        // to that source.
        TelemetrySession.StartResult result = TelemetrySession.start(source.getServer(), seconds, modules,
                source.isPlayer(), source::sendSystemMessage);
        // Warnings appear in yellow before the outcome, and they are shown even when the start
        // failed.
        for (String warning : result.warnings()) {
            source.sendSystemMessage(Component.literal(warning).withStyle(ChatFormatting.YELLOW));
        }
        if (!result.started()) {
            // A null error falls back to a generic failure message.
            TelemetryCommandText.fail(ctx, Objects.requireNonNullElse(result.error(),
                    "The telemetry session did not start."));
            return 0;
        }
        // A started result must carry its session, and requireNonNull throws NullPointerException
        // if it does not.
        TelemetrySession session = Objects.requireNonNull(result.session());
        SessionInfo info = session.info();
        // The duration is shown in whole seconds, so 1200 ticks read as 60 s.
        TelemetryCommandText.reply(ctx, "Telemetry session " + info.id() + " started: "
                + TelemetryCommandText.seconds(info.durationTicks()) + " s, modules " + info.modules()
                + ", sinks " + session.sinkIds() + ". Files: " + session.displayDirectory());
        return 1;
    }
}
