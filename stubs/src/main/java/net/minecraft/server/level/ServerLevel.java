// Stand-in for Minecraft's ServerLevel: a server-side level within the build height and its
// loaded chunks.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 320;

    private final MinecraftServer server;
    /**
     * Only chunks -8 to 7 on each axis count as loaded, unlike the game, which loads chunks around
     * spawn and players.
     */
    private final ServerChunkCache chunkSource = new ServerChunkCache(8);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public boolean isLoaded(BlockPos pos) {
        return pos.getY() >= MIN_Y && pos.getY() < MAX_Y && chunkSource.hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public void tick() {
        tickBlockEntities();
    }
}
