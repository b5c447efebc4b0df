// Stand-in for Minecraft 1.21.1's ChatFormatting (Mojang names): the chat colours the mod uses.
package net.minecraft;

public enum ChatFormatting {
    AQUA,
    GREEN,
    RED,
    WHITE;
}
