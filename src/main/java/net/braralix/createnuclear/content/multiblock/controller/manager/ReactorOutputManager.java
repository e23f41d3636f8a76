/*
 * Keeps output positions relative to the controller, without duplicates, in first-added order.
 */
package net.braralix.createnuclear.content.multiblock.controller.manager;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;

public class ReactorOutputManager implements ReactorOutputManagerI {
    private final Set<BlockPos> outputs = new LinkedHashSet<>();

    public void addBlock(BlockPos relative) {
        // immutable() keeps a mutable position from changing the stored entry later.
        outputs.add(relative.immutable());
    }

    @Override
    public List<BlockPos> getAbsolutePositions(BlockPos controller) {
        // For example, relative (1, 0, -2) with controller (10, 64, 5) gives (11, 64, 3).
        return outputs.stream().map(controller::offset).toList();
    }

    @Override
    public boolean contains(BlockPos relative) {
        return outputs.contains(relative);
    }
}
