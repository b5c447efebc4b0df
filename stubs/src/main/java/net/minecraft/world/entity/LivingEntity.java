// Stand-in for Minecraft 1.21.1's LivingEntity (Mojang names): adds the body yaw, which nothing draws here.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public void setYBodyRot(float yaw) {
    }
}
