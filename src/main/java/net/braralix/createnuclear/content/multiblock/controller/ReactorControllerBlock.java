/*
 * Block for the reactor controller. It creates the controller block entity, ticks it on the server
 * only, and sends an assembly telemetry event when the block is replaced by another block.
 */
package net.braralix.createnuclear.content.multiblock.controller;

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
import net.braralix.createnuclear.content.multiblock.telemetry.ReactorCategory;
import net.braralix.createnuclear.content.multiblock.telemetry.ReactorTelemetry;
import net.braralix.createnuclear.foundation.telemetry.Telemetry;

public class ReactorControllerBlock extends Block implements EntityBlock {
    public ReactorControllerBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Creates the entity through the registered type, so CNBlocks' holders must already be
        // filled.
        return CNBlocks.REACTOR_CONTROLLER_ENTITY.get().create(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker; on the server the lambda checks the block entity's class itself,
        // since the type argument is not compared.
        return level.isClientSide() ? null : (l, pos, s, blockEntity) -> {
            if (blockEntity instanceof ReactorControllerBlockEntity controller) {
                controller.tick();
            }
        };
    }

    /** Reports a controller whose block is replaced; a chunk unload does not come here. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A change to another state of the same block is ignored, and the block entity is read
        // before super.onRemove, which removes it.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof ReactorControllerBlockEntity controller) {
            // The outputs attribute counts the positions the controller tracks, made absolute from
            // this position.
            Telemetry.info(ReactorCategory.ASSEMBLY)
                    .atBlock(ReactorTelemetry.REACTOR, level, pos)
                    .msg("controller removed")
                    .attr("assembled", controller.isAssembled())
                    .attr("outputs", controller.getOutputManager().getAbsolutePositions(pos).size())
                    .emit();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
