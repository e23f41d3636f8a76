package net.braralix.createnuclear.content.multiblock.controller.manager;

import java.util.List;

import net.minecraft.core.BlockPos;

/** The outputs a reactor controller tracks, kept relative to the controller. */
public interface ReactorOutputManagerI {
    /** Every tracked output, made absolute from the controller position. */
    List<BlockPos> getAbsolutePositions(BlockPos controller);

    boolean contains(BlockPos relative);
}
