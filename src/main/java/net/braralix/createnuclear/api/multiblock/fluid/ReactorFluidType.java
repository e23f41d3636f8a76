package net.braralix.createnuclear.api.multiblock.fluid;

import net.minecraft.world.level.material.Fluid;
import net.braralix.createnuclear.api.multiblock.rods.RodType;

/** The stats of a fluid used in a reactor. */
public record ReactorFluidType(Fluid fluid, int maxHeat, int efficiency) {

    /** Every stat must be set; build() names the first one that is not. */
    public static class Builder {
        private Fluid fluid;
        private Integer maxHeat;
        private Integer efficiency;

        public Builder fluid(Fluid fluid) {
            this.fluid = fluid;
            return this;
        }

        public Builder maxHeat(int maxHeat) {
            this.maxHeat = maxHeat;
            return this;
        }

        public Builder efficiency(int efficiency) {
            this.efficiency = efficiency;
            return this;
        }

        public ReactorFluidType build() {
            return new ReactorFluidType(RodType.require(fluid, "fluid"), RodType.require(maxHeat, "maxHeat"),
                    RodType.require(efficiency, "efficiency"));
        }
    }
}
