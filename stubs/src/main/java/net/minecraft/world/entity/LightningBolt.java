// Stand-in for Minecraft 1.21.1's LightningBolt (Mojang names): a bolt that lasts a few ticks; visual-only bolts do no harm.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public final class LightningBolt extends Entity {
    private static final int LIFETIME_TICKS = 2;
    private boolean visualOnly;
    private int age;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    public void setVisualOnly(boolean visualOnly) {
        this.visualOnly = visualOnly;
    }

    public boolean isVisualOnly() {
        return visualOnly;
    }

    @Override
    public void tick() {
        if (++age >= LIFETIME_TICKS) {
            discard();
        }
    }
}
