// Stand-in for Minecraft 1.21.1's Direction (Mojang names): the six block faces.
package net.minecraft.core;

import java.util.Locale;

public enum Direction {
    DOWN(0, -1, 0),
    UP(0, 1, 0),
    NORTH(0, 0, -1),
    SOUTH(0, 0, 1),
    WEST(-1, 0, 0),
    EAST(1, 0, 0);

    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(int stepX, int stepY, int stepZ) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    public int getStepX() {
        return stepX;
    }

    public int getStepY() {
        return stepY;
    }

    public int getStepZ() {
        return stepZ;
    }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static Direction getNearest(net.minecraft.world.phys.Vec3 vector) {
        Direction best = NORTH;
        double bestDot = Double.NEGATIVE_INFINITY;
        for (Direction direction : values()) {
            double dot = direction.stepX * vector.x + direction.stepY * vector.y + direction.stepZ * vector.z;
            if (dot > bestDot) {
                bestDot = dot;
                best = direction;
            }
        }
        return best;
    }

    /** Null for an unknown or null name. */
    public static Direction byName(String name) {
        if (name == null) {
            return null;
        }
        for (Direction direction : values()) {
            // Any letter case matches here, so "North" gives NORTH; the game's lookup takes only
            // the lower-case serialized names.
            if (direction.getSerializedName().equals(name.toLowerCase(Locale.ROOT))) {
                return direction;
            }
        }
        return null;
    }

    /** Yaw 0 looks south, 90 west, 180 north and 270 east. */
    public static Direction fromYRot(double yaw) {
        int quarter = (int) Math.floor(yaw / 90.0D + 0.5D) & 3;
        return switch (quarter) {
            case 0 -> SOUTH;
            case 1 -> WEST;
            case 2 -> NORTH;
            default -> EAST;
        };
    }

    public float toYRot() {
        return switch (this) {
            case WEST -> 90.0F;
            case NORTH -> 180.0F;
            case EAST -> 270.0F;
            default -> 0.0F;
        };
    }
}
