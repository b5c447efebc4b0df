// Stand-in for Minecraft 1.21.1's ChunkAccess (Mojang names): what chunk events hand out.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public abstract class ChunkAccess {
    public abstract ChunkPos getPos();
}
