/*
 * Assembles the telemetry subtree of /cn from the six verb builders in this package. It is gated
 * so that only sources with permission level 2 can see or run any verb.
 */
package net.braralix.createnuclear.infrastructure.command.telemetry;

import com.mojang.brigadier.builder.ArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/**
 * The {@code /cn telemetry} root. Every verb below it requires permission level 2.
 */
public final class TelemetryCommand {

    /**
     * Static holder only, so the private constructor prevents instances.
     */
    private TelemetryCommand() {
    }

    public static ArgumentBuilder<CommandSourceStack, ?> register() {
        // The requires check sits on the telemetry literal itself, so none of the verbs below it
        // repeats the permission test.
        return Commands.literal("telemetry")
                .requires(cs -> cs.hasPermission(2))
                .then(TelemetryModulesCommand.register())
                .then(TelemetryStartCommand.register())
                .then(TelemetryStopCommand.register())
                .then(TelemetryStatusCommand.register())
                .then(TelemetryStatsCommand.register())
                .then(TelemetryLevelCommand.register());
    }
}
