// Stand-in for Minecraft 1.21.1's ParticleOptions (Mojang names): a particle kind with its id.
package net.minecraft.core.particles;

public record ParticleOptions(String id) {
}
