/*
 * Block for a reactor output: it creates the output block entity and ticks it on the server only.
 */
package net.braralix.createnuclear.content.multiblock.output;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.braralix.createnuclear.CNBlocks;

public class ReactorOutputBlock extends Block implements EntityBlock {
    public ReactorOutputBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The type comes from CNBlocks, so its holders must be filled when the game asks for an
        // entity.
        return CNBlocks.REACTOR_OUTPUT_ENTITY.get().create(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker; the lambda checks the entity's class, since the type argument is
        // not compared.
        return level.isClientSide() ? null : (l, pos, s, blockEntity) -> {
            if (blockEntity instanceof ReactorOutputEntity output) {
                output.tick();
            }
        };
    }
}
