/*
 * Defines the factory shape that turns collected pattern data into a pattern of type T: positions
 * tagged by character, a world-block predicate per character, and a block-state supplier per
 * character.
 */
package lib.multiblock.impl;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import lib.multiblock.misc.MultiBlockOffsetPos;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.pattern.BlockInWorld;

public interface IPatternBuilder<T extends IMultiBlockPattern> {
    T make(List<MultiBlockOffsetPos> posList, Map<Character, Predicate<BlockInWorld>> blockPredicateMap, Map<Character, Supplier<BlockState>> cornerBlockMap);
}
