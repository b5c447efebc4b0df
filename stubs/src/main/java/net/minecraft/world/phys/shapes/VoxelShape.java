// Stand-in for Minecraft 1.21.1's VoxelShape (Mojang names): a block's outline box.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public record VoxelShape(AABB bounds) {
}
