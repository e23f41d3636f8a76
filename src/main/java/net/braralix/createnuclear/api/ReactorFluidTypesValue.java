/*
 * Process-wide registry mapping fluids to reactor stats, reached through the single
 * REACTOR_FLUID_TYPE instance.
 */
package net.braralix.createnuclear.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.level.material.Fluid;
import net.braralix.createnuclear.api.multiblock.fluid.ReactorFluidType;

/** The reactor stats of each fluid, in registration order. */
public final class ReactorFluidTypesValue {
    public static final ReactorFluidTypesValue REACTOR_FLUID_TYPE = new ReactorFluidTypesValue();

    private final Map<Fluid, ReactorFluidType> types = new LinkedHashMap<>();

    private ReactorFluidTypesValue() {
    }

    @Nullable
    public ReactorFluidType get(Fluid fluid) {
        // Null for a fluid that was never registered.
        return types.get(fluid);
    }

    public void register(Fluid fluid, ReactorFluidType type) {
        // A second registration for the same fluid replaces the stats but keeps the fluid's first
        // position in the order.
        types.put(fluid, type);
    }

    public Map<Fluid, ReactorFluidType> all() {
        return Collections.unmodifiableMap(types);
    }
}
