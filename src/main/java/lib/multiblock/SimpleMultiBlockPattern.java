package lib.multiblock;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import lib.multiblock.impl.IMultiBlockPattern;
import lib.multiblock.misc.MultiBlockOffsetPos;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.pattern.BlockInWorld;

/**
 * Le motif standard : les cellules, le contrôle de bloc et l'état de coin de chaque caractère.
 */
public record SimpleMultiBlockPattern(List<MultiBlockOffsetPos> posList,
                                      Map<Character, Predicate<BlockInWorld>> blockPredicateMap,
                                      Map<Character, Supplier<BlockState>> cornerBlockMap) implements IMultiBlockPattern {
}
