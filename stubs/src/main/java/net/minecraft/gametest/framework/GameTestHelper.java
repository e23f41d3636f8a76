// Stand-in for Minecraft's GameTestHelper: a test's view of its place in the level.
package net.minecraft.gametest.framework;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;

public class GameTestHelper {
    private final GameTestInfo testInfo;
    private final ServerLevel level;
    private final BlockPos origin;

    GameTestHelper(GameTestInfo testInfo, ServerLevel level, BlockPos origin) {
        this.testInfo = testInfo;
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public BlockPos absolutePos(BlockPos relative) {
        return origin.offset(relative);
    }

    public void setBlock(BlockPos relative, Block block) {
        level.setBlock(absolutePos(relative), block.defaultBlockState(), 3);
    }

    public void destroyBlock(BlockPos relative) {
        level.destroyBlock(absolutePos(relative), false);
    }

    public void runAfterDelay(long ticks, Runnable action) {
        testInfo.schedule(ticks, action);
    }

    public void succeed() {
        testInfo.succeed();
    }

    /** A player that is not in the server's player list. */
    public Player makeMockPlayer(GameType gameType) {
        // gameType is ignored in this stub; Minecraft's mock player reports creative or spectator
        // as that argument says.
        return new Player(level, new GameProfile(UUID.randomUUID(), "test-mock-player"));
    }
}
