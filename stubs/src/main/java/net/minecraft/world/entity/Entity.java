// Stand-in for Minecraft 1.21.1's Entity (Mojang names): position, rotation, flags, and the look ray of pick.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final EntityType<?> type;
    protected Level level;
    protected UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private boolean removed;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean silent;
    private boolean shiftKeyDown;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public MinecraftServer getServer() {
        return level == null ? null : level.getServer();
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    public void moveTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public void setYHeadRot(float yaw) {
    }

    /** The horizontal direction the entity looks in. */
    public Direction getDirection() {
        return Direction.fromYRot(yRot);
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** Removes the entity from its level. */
    public void discard() {
        removed = true;
        if (level != null) {
            level.removeEntity(this);
        }
    }

    /**
     * Does nothing here; the game's tick runs baseTick, which handles fire, portals and fluids.
     */
    public void tick() {
    }

    /**
     * Zero unless a subclass overrides it; the game takes it from the entity's size in its current
     * pose.
     */
    public float getEyeHeight() {
        return 0.0F;
    }

    public Vec3 getEyePosition() {
        return position.add(0.0D, getEyeHeight(), 0.0D);
    }

    /** The unit look vector for the yaw (0 = south) and pitch (positive = down) in degrees. */
    public Vec3 getLookAngle() {
        double yaw = Math.toRadians(yRot);
        double pitch = Math.toRadians(xRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /**
     * Walks the look ray cell by cell (Amanatides-Woo) and returns the first non-air block with
     * the face it entered through, or a miss at the ray's end.
     */
    public HitResult pick(double distance, float partialTick, boolean fluids) {
        // Unlike the game's clip, this ignores fluids and partialTick and treats each non-air
        // block as a full cube instead of using its shape.
        Vec3 start = getEyePosition();
        Vec3 look = getLookAngle();
        Vec3 end = start.add(look.scale(distance));
        int x = (int) Math.floor(start.x);
        int y = (int) Math.floor(start.y);
        int z = (int) Math.floor(start.z);
        double[] direction = {look.x, look.y, look.z};
        double[] origin = {start.x, start.y, start.z};
        int[] cell = {x, y, z};
        int[] step = new int[3];
        double[] next = new double[3];
        double[] delta = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            step[axis] = direction[axis] > 0 ? 1 : -1;
            delta[axis] = direction[axis] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0D / direction[axis]);
            double boundary = direction[axis] > 0 ? cell[axis] + 1 - origin[axis] : origin[axis] - cell[axis];
            next[axis] = direction[axis] == 0 ? Double.POSITIVE_INFINITY : boundary * delta[axis];
        }
        double travelled = 0.0D;
        int enteredAxis = -1;
        while (travelled <= distance) {
            BlockPos pos = new BlockPos(cell[0], cell[1], cell[2]);
            if (enteredAxis >= 0 && !level.getBlockState(pos).isAir()) {
                Direction face = switch (enteredAxis) {
                    case 0 -> step[0] > 0 ? Direction.WEST : Direction.EAST;
                    case 1 -> step[1] > 0 ? Direction.DOWN : Direction.UP;
                    default -> step[2] > 0 ? Direction.NORTH : Direction.SOUTH;
                };
                return new BlockHitResult(start.add(look.scale(travelled)), face, pos, false);
            }
            enteredAxis = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            travelled = next[enteredAxis];
            next[enteredAxis] += delta[enteredAxis];
            cell[enteredAxis] += step[enteredAxis];
        }
        return BlockHitResult.miss(end, Direction.getNearest(look), BlockPos.containing(end.x, end.y, end.z));
    }
}
