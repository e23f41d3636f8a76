/*
 * Pairs a pattern key character with a block position.
 */
package lib.multiblock.misc;

import net.minecraft.core.BlockPos;

public record MultiBlockOffsetPos(char character, BlockPos pos) {
}
