/*
 * Registers the reactor controller and output blocks, and a block entity type for each, through
 * two deferred registers in the mod's namespace. The holders fill in only after
 * register(IEventBus) has attached both registers to the mod bus and the game's registry events
 * have run. Each block entity type's supplier reads its block holder, so the block registry must
 * be populated first.
 */
package net.braralix.createnuclear;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.braralix.createnuclear.content.multiblock.controller.ReactorControllerBlock;
import net.braralix.createnuclear.content.multiblock.controller.ReactorControllerBlockEntity;
import net.braralix.createnuclear.content.multiblock.output.ReactorOutputBlock;
import net.braralix.createnuclear.content.multiblock.output.ReactorOutputEntity;

/** The reactor blocks and their block entity types. */
public class CNBlocks {
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(BuiltInRegistries.BLOCK, CreateNuclear.MOD_ID);
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, CreateNuclear.MOD_ID);

    /**
     * Both blocks use default Block.Properties, and each path names both a block and a block
     * entity type, which live in separate registries.
     */
    public static final DeferredHolder<Block, ReactorControllerBlock> REACTOR_CONTROLLER =
            BLOCKS.register("reactor_controller", () -> new ReactorControllerBlock(Block.Properties.of()));
    public static final DeferredHolder<Block, ReactorOutputBlock> REACTOR_OUTPUT =
            BLOCKS.register("reactor_output", () -> new ReactorOutputBlock(Block.Properties.of()));

    /**
     * build(null) passes no data-fixer type, and the type is valid only on REACTOR_CONTROLLER.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ReactorControllerBlockEntity>> REACTOR_CONTROLLER_ENTITY =
            BLOCK_ENTITY_TYPES.register("reactor_controller", () -> BlockEntityType.Builder
                    .of(ReactorControllerBlockEntity::new, REACTOR_CONTROLLER.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ReactorOutputEntity>> REACTOR_OUTPUT_ENTITY =
            BLOCK_ENTITY_TYPES.register("reactor_output", () -> BlockEntityType.Builder
                    .of(ReactorOutputEntity::new, REACTOR_OUTPUT.get()).build(null));

    /**
     * Called from the mod constructor, before the registry events fire.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        BLOCK_ENTITY_TYPES.register(modEventBus);
    }
}
