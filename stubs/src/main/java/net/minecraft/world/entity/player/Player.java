// Stand-in for Minecraft 1.21.1's Player (Mojang names): a named player with an inventory, a game mode and an eye height.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory();
    private boolean creative;

    protected Player(Level level, String name, UUID uuid) {
        super(EntityType.PLAYER, level);
        this.name = name;
        this.uuid = uuid;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public boolean isCreative() {
        return creative;
    }

    public void setCreative(boolean creative) {
        this.creative = creative;
    }

    @Override
    public float getEyeHeight() {
        // Fixed here; the game lowers it by pose, to 1.27 when crouching and 0.4 when swimming or
        // gliding.
        return 1.62F;
    }

    public void displayClientMessage(Component message, boolean overlay) {
    }
}
