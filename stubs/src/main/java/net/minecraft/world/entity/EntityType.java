// Stand-in for Minecraft 1.21.1's EntityType (Mojang names): an entity kind by id.
package net.minecraft.world.entity;

import net.minecraft.resources.ResourceLocation;

/**
 * Only an id here; the game builds types through EntityType.Builder.
 */
public final class EntityType<T extends Entity> {
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = new EntityType<>(ResourceLocation.parse("lightning_bolt"));
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = new EntityType<>(ResourceLocation.parse("player"));
    private final ResourceLocation id;

    public EntityType(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation id() {
        return id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
