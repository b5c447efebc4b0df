// Stand-in for Minecraft 1.21.1's DataFixTypes (Mojang names): which data fixer a save passes through (none run here).
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL,
    SAVED_DATA_COMMAND_STORAGE
}
