// Stand-in for Minecraft's Bootstrap: fills the built-in registries with the vanilla data.
package net.minecraft.server;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

public class Bootstrap {
    private static boolean isBootstrapped;

    public static synchronized void bootStrap() {
        if (!isBootstrapped) {
            isBootstrapped = true;
            // Touching each class registers its constants.
            for (Object data : new Object[] {Blocks.AIR, Items.AIR, Fluids.EMPTY, EntityType.PIG}) {
                data.hashCode();
            }
        }
    }
}
