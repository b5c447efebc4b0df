// Stand-in for Minecraft 1.21.1's numeric NBT tags (Mojang names): byte, int, long, float and double, told apart by their SNBT suffix.
package net.minecraft.nbt;

public record NumericTag(byte getId, Number value) implements Tag {
    public int getAsInt() {
        return value.intValue();
    }

    public long getAsLong() {
        return value.longValue();
    }

    public double getAsDouble() {
        return value.doubleValue();
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public String toString() {
        return switch (getId) {
            case TAG_BYTE -> value.byteValue() + "b";
            case TAG_LONG -> value.longValue() + "L";
            case TAG_FLOAT -> value.floatValue() + "f";
            case TAG_DOUBLE -> value.doubleValue() + "d";
            default -> Integer.toString(value.intValue());
        };
    }
}
