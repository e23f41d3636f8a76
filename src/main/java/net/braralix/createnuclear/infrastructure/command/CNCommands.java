/*
 * Builds the /cn command tree and registers it with the server's Brigadier dispatcher. The root is
 * open at permission level 0, and subtrees such as telemetry add stricter requirements of their
 * own.
 */
package net.braralix.createnuclear.infrastructure.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.braralix.createnuclear.infrastructure.command.telemetry.TelemetryCommand;

/** The {@code /cn} command tree and its per-group builders. */
public class CNCommands {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Each then(...) attaches a subtree built by another class, and a source must pass this
        // root's requires check before any child node applies.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("cn")
                .requires(cs -> cs.hasPermission(0))
                .then(RadiationInfoCommand.register())
                .then(TelemetryCommand.register());        // /cn telemetry ...
        dispatcher.register(root);
    }
}
