// Stand-in for Minecraft 1.21.1's LivingEntity (Mojang names): adds the head and body yaw.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float yHeadRot;
    private float yBodyRot;

    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    public void setYHeadRot(float yaw) {
        this.yHeadRot = yaw;
    }

    public void setYBodyRot(float yaw) {
        this.yBodyRot = yaw;
    }
}
