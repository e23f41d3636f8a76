/*
 * Wraps a reactor fluid type builder that is already bound to one fluid, so scripts can chain
 * maxHeat and efficiency. The event reads id and fluid for its existing-entry check and its logs,
 * then calls build at registration.
 */
package net.braralix.createnuclear.compat.kubejs;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.braralix.createnuclear.api.multiblock.fluid.ReactorFluidType;

public class FluidStatsBuilder {
    private final ResourceLocation id;
    private final Fluid fluid;
    private final ReactorFluidType.Builder builder;

    FluidStatsBuilder(ResourceLocation id, Fluid fluid) {
        this.id = id;
        this.fluid = fluid;
        this.builder = new ReactorFluidType.Builder().fluid(fluid);
    }

    public FluidStatsBuilder maxHeat(int maxHeat) {
        this.builder.maxHeat(maxHeat);
        return this;
    }

    public FluidStatsBuilder efficiency(int efficiency) {
        this.builder.efficiency(efficiency);
        return this;
    }


    ResourceLocation id() {
        return id;
    }

    Fluid fluid() {
        return fluid;
    }

    /**
     * Any IllegalStateException thrown by ReactorFluidType.Builder.build is caught and logged by
     * the event's register.
     */
    ReactorFluidType build() {
        return builder.build();
    }
}
