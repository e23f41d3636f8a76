/*
 * Builds the radiation command literal, which lists every registered rod type and reactor fluid
 * type with their stats in one chat message. register only returns a builder that the caller
 * attaches under its parent node. run reads both registries, and each entry becomes one indented
 * line under its heading.
 */
package net.braralix.createnuclear.infrastructure.command;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.braralix.createnuclear.api.ItemRodTypesValue;
import net.braralix.createnuclear.api.ReactorFluidTypesValue;
import net.braralix.createnuclear.api.multiblock.fluid.ReactorFluidType;
import net.braralix.createnuclear.api.multiblock.rods.RodType;

/** {@code /cn radiation} - the registered fuel and cooler rods and reactor fluids with their stats. */
public class RadiationInfoCommand {

    /**
     * Returns the builder unbuilt so the caller can add it as a child; permission level 0 lets any
     * source run it.
     */
    public static ArgumentBuilder<CommandSourceStack, ?> register() {
        return Commands.literal("radiation")
                .requires(cs -> cs.hasPermission(0))
                .executes(RadiationInfoCommand::run);
    }

    private static int run(CommandContext<CommandSourceStack> ctx) {
        // Only when both registries are empty does it report nothing and return 0; if just one is
        // empty, its heading still prints with no lines under it, e.g. "Reactor rods:" directly
        // followed by "Reactor fluids:".
        if (ItemRodTypesValue.ROD_TYPE.all().isEmpty() && ReactorFluidTypesValue.REACTOR_FLUID_TYPE.all().isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.literal("No rod or reactor fluid stats are registered."), false);
            return 0;
        }
        StringBuilder out = new StringBuilder("Reactor rods:");
        for (RodType rod : ItemRodTypesValue.ROD_TYPE.all().values()) {
            // Locale.ROOT keeps the lowercased type name the same whatever the server's default
            // locale is, e.g. no dotless i under a Turkish locale.
            out.append("\n  ").append(rod.type().name().toLowerCase(Locale.ROOT)).append(' ')
                    .append(BuiltInRegistries.ITEM.getKey(rod.item()))
                    .append(": base heat ").append(rod.baseRodHeat())
                    .append(", proximity heat ").append(rod.proximityRodHeat())
                    .append(", timer ").append(rod.rodTimer())
                    .append(", ratio ").append(rod.ratio());
        }
        out.append("\nReactor fluids:");
        for (ReactorFluidType fluid : ReactorFluidTypesValue.REACTOR_FLUID_TYPE.all().values()) {
            out.append("\n  ").append(BuiltInRegistries.FLUID.getKey(fluid.fluid()))
                    .append(": max heat ").append(fluid.maxHeat())
                    .append(", efficiency ").append(fluid.efficiency());
        }
        // The lambda captures the finished builder; false keeps the reply from being echoed to
        // other operators, and returning 1 marks success.
        ctx.getSource().sendSuccess(() -> Component.literal(out.toString()), false);
        return 1;
    }
}
