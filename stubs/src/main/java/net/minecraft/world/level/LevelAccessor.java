// Stand-in for Minecraft 1.21.1's LevelAccessor (Mojang names): what events hand out as their level.
package net.minecraft.world.level;

public interface LevelAccessor extends BlockGetter {
    boolean isClientSide();
}
