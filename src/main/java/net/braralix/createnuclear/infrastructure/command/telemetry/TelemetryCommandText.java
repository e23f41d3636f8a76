/*
 * Shared helpers that send chat replies and format numbers for the telemetry verbs, so that every
 * verb phrases ticks, percentages and rates the same way.
 */
package net.braralix.createnuclear.infrastructure.command.telemetry;

import com.mojang.brigadier.context.CommandContext;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

/** Tiny reply helpers and formatters shared by the {@code /cn telemetry} verbs. */
final class TelemetryCommandText {

    static final String NO_SESSION = "No telemetry session running.";

    private static final int TICKS_PER_SECOND = 20;

    private TelemetryCommandText() {
    }

    static void reply(CommandContext<CommandSourceStack> ctx, String text) {
        // The false flag keeps the success message from being broadcast to other operators.
        ctx.getSource().sendSuccess(() -> Component.literal(text), false);
    }

    static void fail(CommandContext<CommandSourceStack> ctx, String text) {
        ctx.getSource().sendFailure(Component.literal(text));
    }

    static long seconds(long ticks) {
        // Integer division truncates, so 39 ticks give 1 s and 19 ticks give 0 s.
        return ticks / TICKS_PER_SECOND;
    }

    static String percent(double fraction) {
        // Locale.ROOT keeps a dot as the decimal separator, so 0.9876 becomes 98.8%.
        return String.format(Locale.ROOT, "%.1f%%", fraction * 100.0);
    }

    static String number(double value) {
        // Both positive and negative infinity print as inf instead of Java's Infinity text.
        return Double.isInfinite(value) ? "inf" : String.format(Locale.ROOT, "%.1f", value);
    }
}
