/*
 * Holds the controller's output manager, its state flags and its figures. On each server tick,
 * when ReactorTelemetry reports a sample is due, it hands a snapshot of them to ReactorTelemetry.
 */
package net.braralix.createnuclear.content.multiblock.controller;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.braralix.createnuclear.CNBlocks;
import net.braralix.createnuclear.content.multiblock.controller.manager.ReactorOutputManager;
import net.braralix.createnuclear.content.multiblock.controller.manager.ReactorOutputManagerI;
import net.braralix.createnuclear.content.multiblock.telemetry.ReactorTelemetry;

/**
 * The reactor's controller: its outputs and the state the telemetry samples. The fields hold an
 * unassembled controller's values; the reactor's own logic sets them.
 */
public class ReactorControllerBlockEntity extends BlockEntity {
    /**
     * Exposed only as ReactorOutputManagerI, so code using the getter can read outputs but not add
     * them.
     */
    private final ReactorOutputManager outputManager = new ReactorOutputManager();
    private boolean assembled;
    private boolean running;
    private boolean danger;
    private int heat;
    private int size;
    private int fuelRods;

    public ReactorControllerBlockEntity(BlockPos pos, BlockState state) {
        super(CNBlocks.REACTOR_CONTROLLER_ENTITY.get(), pos, state);
    }

    public ReactorOutputManagerI getOutputManager() {
        return outputManager;
    }

    public boolean isAssembled() {
        return assembled;
    }

    /**
     * Called from the controller block's server ticker; the sample is built only when due, so the
     * ticks in between allocate nothing.
     */
    void tick() {
        if (ReactorTelemetry.isDue()) {
            ReactorTelemetry.afterControllerTick(level, worldPosition,
                    new ReactorTelemetry.ControllerSample(assembled, running, danger, heat, size, fuelRods), outputManager);
        }
    }
}
