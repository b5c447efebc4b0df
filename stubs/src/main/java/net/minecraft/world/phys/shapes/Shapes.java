// Stand-in for Minecraft 1.21.1's Shapes (Mojang names): the full-cube shape.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape BLOCK = new VoxelShape(new AABB(0, 0, 0, 1, 1, 1));

    private Shapes() {
    }

    public static VoxelShape block() {
        return BLOCK;
    }
}
