/*
 * Wraps a rod type builder that is already bound to one item and one rod type, so scripts can
 * chain base heat, proximity heat, timer and ratio values. The event uses id and item for its
 * existing-entry check and its logs, and calls build at registration.
 */
package net.braralix.createnuclear.compat.kubejs;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.braralix.createnuclear.api.multiblock.rods.RodType;

public class RodStatsBuilder {
    private final ResourceLocation id;
    private final Item item;
    private final RodType.Builder builder;

    RodStatsBuilder(ResourceLocation id, Item item, RodType.TypeRod type) {
        this.id = id;
        this.item = item;
        this.builder = new RodType.Builder().item(item).type(type);
    }

    public RodStatsBuilder baseRodHeat(int baseRodHeat) {
        this.builder.baseRodHeat(baseRodHeat);
        return this;
    }

    public RodStatsBuilder proximityRodHeat(float proximityRodHeat) {
        this.builder.proximityRodHeat(proximityRodHeat);
        return this;
    }

    public RodStatsBuilder rodTimer(int rodTimer) {
        this.builder.rodTimer(rodTimer);
        return this;
    }

    public RodStatsBuilder ratio(int ratio) {
        this.builder.ratio(ratio);
        return this;
    }

    ResourceLocation id() {
        return id;
    }

    Item item() {
        return item;
    }

    /**
     * Any IllegalStateException thrown by RodType.Builder.build is caught and logged by the
     * event's register, which skips only this rod.
     */
    RodType build() {
        return builder.build();
    }
}
