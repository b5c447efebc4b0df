// Stand-in for Minecraft 1.21.1's NBT Tag (Mojang names): a value that prints itself as SNBT.
package net.minecraft.nbt;

public interface Tag {
    byte TAG_BYTE = 1;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;

    byte getId();

    Tag copy();

    /** SNBT text that TagParser reads back to an equal tag. */
    @Override
    String toString();
}
