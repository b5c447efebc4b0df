// Stand-in for Minecraft 1.21.1's ChatFormatting (Mojang names): chat colours with their RGB values.
package net.minecraft;

public enum ChatFormatting {
    AQUA(0x55FFFF),
    GREEN(0x55FF55),
    RED(0xFF5555),
    WHITE(0xFFFFFF);

    private final int color;

    ChatFormatting(int color) {
        this.color = color;
    }

    public Integer getColor() {
        return color;
    }
}
