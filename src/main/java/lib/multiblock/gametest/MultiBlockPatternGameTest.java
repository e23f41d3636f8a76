/*
 * Game test checking that a multiblock pattern builder's no-argument build() yields a
 * SimpleMultiBlockPattern carrying the exact cells, check map and corner map the builder supplies.
 * The anonymous builder implements only the generic build(IPatternBuilder), passing its three
 * fixed parts to the given pattern builder's make. The test therefore goes through whichever
 * pattern builder the no-argument build() picks.
 */
package lib.multiblock.gametest;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import lib.multiblock.SimpleMultiBlockPattern;
import lib.multiblock.impl.IMultiBlockPattern;
import lib.multiblock.impl.IMultiBlockPatternBuilder;
import lib.multiblock.impl.IPatternBuilder;
import lib.multiblock.misc.MultiBlockOffsetPos;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.pattern.BlockInWorld;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("createnuclear")
@PrefixGameTestTemplate(false)
public class MultiBlockPatternGameTest {
    private static final String STRUCTURE = "empty_platform";

    // build() hands the builder's cells, checks and corner states to the standard pattern.
    @GameTest(template = STRUCTURE)
    public static void buildMakesTheStandardPattern(GameTestHelper helper) {
        // Two cells one block apart, tagged 'A' and 'B', so each character in the maps has a cell.
        List<MultiBlockOffsetPos> cells = List.of(new MultiBlockOffsetPos('A', new BlockPos(0, 0, 0)),
                new MultiBlockOffsetPos('B', new BlockPos(1, 0, 0)));
        // One check always passes and the other always fails, and only 'A' gets a corner state, so
        // the maps need not share keys.
        Map<Character, Predicate<BlockInWorld>> checks = Map.of('A', block -> true, 'B', block -> false);
        Map<Character, Supplier<BlockState>> corners = Map.of('A', Blocks.STONE::defaultBlockState);
        IMultiBlockPatternBuilder builder = new IMultiBlockPatternBuilder() {
            @Override
            public <T extends IMultiBlockPattern> T build(IPatternBuilder<T> patternBuilder) {
                return patternBuilder.make(cells, checks, corners);
            }
        };

        SimpleMultiBlockPattern pattern = builder.build();
        // Compares by reference, not equals: the record must hold the very instances passed to
        // make, so copying the list or a map on the way would fail here.
        if (pattern.posList() != cells || pattern.blockPredicateMap() != checks || pattern.cornerBlockMap() != corners) {
            throw new GameTestAssertException("the pattern does not hold the builder's parts: " + pattern);
        }
        helper.succeed();
    }
}
