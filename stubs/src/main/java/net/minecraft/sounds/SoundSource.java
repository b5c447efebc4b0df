// Stand-in for Minecraft 1.21.1's SoundSource (Mojang names): the volume category of a sound.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER,
    HOSTILE,
    BLOCKS,
    PLAYERS
}
