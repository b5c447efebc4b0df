// Stand-in for Minecraft 1.21.1's ParticleTypes (Mojang names): the particle kinds the mod sends.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final ParticleOptions HAPPY_VILLAGER = new ParticleOptions("minecraft:happy_villager");

    private ParticleTypes() {
    }
}
