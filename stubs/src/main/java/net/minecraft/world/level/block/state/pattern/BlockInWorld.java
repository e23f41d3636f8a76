// Stand-in for Minecraft's BlockInWorld: a block of a level seen by a pattern check (type only).
package net.minecraft.world.level.block.state.pattern;

public class BlockInWorld {
}
