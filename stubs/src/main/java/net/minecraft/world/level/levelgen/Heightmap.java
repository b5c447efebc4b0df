// Stand-in for Minecraft 1.21.1's Heightmap (Mojang names): only the kinds of height a column is asked for.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    private Heightmap() {
    }

    public enum Types {
        WORLD_SURFACE,
        MOTION_BLOCKING,
        MOTION_BLOCKING_NO_LEAVES
    }
}
