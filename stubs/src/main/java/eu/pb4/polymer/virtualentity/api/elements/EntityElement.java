// Stand-in for Polymer's EntityElement: shows an entity that is never added to the level.
package eu.pb4.polymer.virtualentity.api.elements;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public class EntityElement {
    private final Entity entity;

    /** The level is where the holder will be shown; the attachment names it again. */
    public EntityElement(Entity entity, ServerLevel level) {
        this.entity = entity;
    }

    public Entity entity() {
        return entity;
    }
}
