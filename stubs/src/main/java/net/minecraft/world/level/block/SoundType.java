// Stand-in for Minecraft 1.21.1's SoundType (Mojang names): the sound set a block makes.
package net.minecraft.world.level.block;

public record SoundType(String name) {
    public static final SoundType STONE = new SoundType("stone");
}
