// Stand-in for Minecraft's Player.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Player extends Entity {
    /**
     * The game profile is ignored in this stub.
     */
    public Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
    }
}
