/*
 * Output block entity that counts its ticks since creation. Every server tick it reports its
 * position, its known controller and its generated speed to ReactorTelemetry.
 */
package net.braralix.createnuclear.content.multiblock.output;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.braralix.createnuclear.CNBlocks;
import net.braralix.createnuclear.content.multiblock.telemetry.ReactorTelemetry;

/** A reactor output: the speed it generates and the controller it knows, if any. */
public class ReactorOutputEntity extends BlockEntity {
    private float speed;
    @Nullable
    private BlockPos controllerPos;
    /**
     * Starts at 0 in each new instance, so the first reported tick is 1.
     */
    private int ticksSinceLoad;

    public ReactorOutputEntity(BlockPos pos, BlockState state) {
        super(CNBlocks.REACTOR_OUTPUT_ENTITY.get(), pos, state);
    }

    public float getGeneratedSpeed() {
        return speed;
    }

    public void setSpeedAndUpdate(int speed) {
        this.speed = speed;
    }

    void tick() {
        ticksSinceLoad++;
        // controllerPos is passed as it is, null when no controller is known.
        ReactorTelemetry.afterOutputTick(level, worldPosition, controllerPos, getGeneratedSpeed(), ticksSinceLoad);
    }
}
