/*
 * Collects rod and fluid stat definitions from startup scripts, then writes them into the mod's
 * rod-type and reactor-fluid registries. Script calls to fuel, cooler, rod or fluid look up the
 * id, fail at once on an unknown id, and return a builder that the script keeps configuring. Each
 * builder is stored in a list when it is created. register, called by CNKubeJSEvents after the
 * event is posted, walks the rod list and then the fluid list in insertion order.
 */
package net.braralix.createnuclear.compat.kubejs;

import dev.latvian.mods.kubejs.event.KubeStartupEvent;
import dev.latvian.mods.kubejs.script.ConsoleJS;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.material.Fluid;
import net.braralix.createnuclear.api.ItemRodTypesValue;
import net.braralix.createnuclear.api.ReactorFluidTypesValue;
import net.braralix.createnuclear.api.multiblock.rods.RodType;

public class FluidRodStatsKubeEvent implements KubeStartupEvent {
    private final List<RodStatsBuilder> rods = new ArrayList<>();
    private final List<FluidStatsBuilder> fluids = new ArrayList<>();

    public RodStatsBuilder fuel(ResourceLocation item) {
        return rod(item, RodType.TypeRod.FUEL);
    }

    public RodStatsBuilder cooler(ResourceLocation item) {
        return rod(item, RodType.TypeRod.COOLER);
    }

    public FluidStatsBuilder fluid(ResourceLocation fluid) {
        Fluid value = BuiltInRegistries.FLUID.getOptional(fluid).orElseThrow(
                () -> new IllegalArgumentException("Unknown fluid: " + fluid));
        var builder = new FluidStatsBuilder(fluid, value);
        this.fluids.add(builder);
        return builder;
    }

    /**
     * Throws IllegalArgumentException for an id that is not in the item registry, so the script
     * sees the error at the call itself. The builder is stored before the script sets any values,
     * so later chained calls still take effect by the time register runs.
     */
    public RodStatsBuilder rod(ResourceLocation item, RodType.TypeRod type) {
        Item value = BuiltInRegistries.ITEM.getOptional(item).orElseThrow(
                () -> new IllegalArgumentException("Unknown item: " + item));
        var builder = new RodStatsBuilder(item, value, type);
        this.rods.add(builder);
        return builder;
    }

    void register() {
        for (RodStatsBuilder rod : rods) {
            // If the item already has a value, it is skipped with a warning and the existing stats
            // are not overwritten.
            if (ItemRodTypesValue.ROD_TYPE.get(rod.item()) != null) {
                ConsoleJS.STARTUP.warn("Item " + rod.id() + " already has rod stats, skipping");
                continue;
            }

            // If build throws IllegalStateException, the error is logged and only that entry is
            // dropped; the remaining entries still register.
            try {
                ItemRodTypesValue.ROD_TYPE.register(rod.item(), rod.build());
            } catch (IllegalStateException e) {
                ConsoleJS.STARTUP.error("Invalid rod stats for " + rod.id(), e);
            }
        }

        // Fluids follow the same skip-on-existing and log-on-failure rules as rods.
        for (FluidStatsBuilder fluid : fluids) {
            if (ReactorFluidTypesValue.REACTOR_FLUID_TYPE.get(fluid.fluid()) != null) {
                ConsoleJS.STARTUP.warn("Fluid " + fluid.id() + " already has reactor stats, skipping");
                continue;
            }

            try {
                ReactorFluidTypesValue.REACTOR_FLUID_TYPE.register(fluid.fluid(), fluid.build());
            } catch (IllegalStateException e) {
                ConsoleJS.STARTUP.error("Invalid reactor stats for fluid " + fluid.id(), e);
            }
        }
    }
}
