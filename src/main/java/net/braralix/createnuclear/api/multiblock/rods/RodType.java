package net.braralix.createnuclear.api.multiblock.rods;

import net.minecraft.world.item.Item;

/**
 * The stats of an item used as a reactor rod.
 *
 * @param baseRodHeat      heat the rod gives on its own
 * @param proximityRodHeat heat added per neighbouring rod
 * @param rodTimer         ticks the rod lasts
 * @param ratio            the rod's share in the reactor's balance
 */
public record RodType(Item item, TypeRod type, int baseRodHeat, float proximityRodHeat, int rodTimer, int ratio) {

    public enum TypeRod {
        FUEL,
        COOLER
    }

    /** Every stat must be set; build() names the first one that is not. */
    public static class Builder {
        private Item item;
        private TypeRod type;
        private Integer baseRodHeat;
        private Float proximityRodHeat;
        private Integer rodTimer;
        private Integer ratio;

        public Builder item(Item item) {
            this.item = item;
            return this;
        }

        public Builder type(TypeRod type) {
            this.type = type;
            return this;
        }

        public Builder baseRodHeat(int baseRodHeat) {
            this.baseRodHeat = baseRodHeat;
            return this;
        }

        public Builder proximityRodHeat(float proximityRodHeat) {
            this.proximityRodHeat = proximityRodHeat;
            return this;
        }

        public Builder rodTimer(int rodTimer) {
            this.rodTimer = rodTimer;
            return this;
        }

        public Builder ratio(int ratio) {
            this.ratio = ratio;
            return this;
        }

        public RodType build() {
            return new RodType(require(item, "item"), require(type, "type"), require(baseRodHeat, "baseRodHeat"),
                    require(proximityRodHeat, "proximityRodHeat"), require(rodTimer, "rodTimer"), require(ratio, "ratio"));
        }
    }

    /** Shared with {@link net.braralix.createnuclear.api.multiblock.fluid.ReactorFluidType.Builder}. */
    public static <T> T require(T value, String stat) {
        if (value == null) {
            throw new IllegalStateException("Missing stat: " + stat);
        }
        return value;
    }
}
