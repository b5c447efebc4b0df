// Stand-in for Minecraft 1.21.1's ServerChunkCache (Mojang names): the loaded chunks of a level.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

public final class ServerChunkCache {
    private final ServerLevel level;

    ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** Never loads: an unloaded chunk is null, whatever load says. */
    public LevelChunk getChunk(int chunkX, int chunkZ, boolean load) {
        LevelChunk chunk = level.chunkAt(chunkX, chunkZ);
        return chunk.isLoaded() ? chunk : null;
    }
}
