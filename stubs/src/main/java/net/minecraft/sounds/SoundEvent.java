// Stand-in for Minecraft 1.21.1's SoundEvent (Mojang names): a sound by id.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public record SoundEvent(ResourceLocation location) {
}
