/*
 * Process-wide registry mapping items to rod stats, reached through the single ROD_TYPE instance.
 */
package net.braralix.createnuclear.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.item.Item;
import net.braralix.createnuclear.api.multiblock.rods.RodType;

/** The rod stats of each item, in registration order. */
public final class ItemRodTypesValue {
    public static final ItemRodTypesValue ROD_TYPE = new ItemRodTypesValue();

    private final Map<Item, RodType> types = new LinkedHashMap<>();

    private ItemRodTypesValue() {
    }

    @Nullable
    public RodType get(Item item) {
        return types.get(item);
    }

    public void register(Item item, RodType type) {
        // Registering an item again replaces its stats but keeps its first position in the
        // iteration order.
        types.put(item, type);
    }

    public Map<Item, RodType> all() {
        // A read-only live view, so later registrations show through it.
        return Collections.unmodifiableMap(types);
    }
}
