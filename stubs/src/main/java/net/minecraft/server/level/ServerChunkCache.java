// Stand-in for Minecraft's ServerChunkCache: the square of chunks kept loaded around spawn.
package net.minecraft.server.level;

public class ServerChunkCache {
    private final int radius;

    public ServerChunkCache(int radius) {
        this.radius = radius;
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return chunkX >= -radius && chunkX < radius && chunkZ >= -radius && chunkZ < radius;
    }

    public int getLoadedChunksCount() {
        return 4 * radius * radius;
    }
}
