// Stand-in for Minecraft 1.21.1's SoundEvents (Mojang names): the sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent ENDER_DRAGON_GROWL = new SoundEvent(ResourceLocation.parse("entity.ender_dragon.growl"));

    private SoundEvents() {
    }
}
