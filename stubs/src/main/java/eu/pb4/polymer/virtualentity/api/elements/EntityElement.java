// Stand-in for Polymer's EntityElement: shows an entity that is never added to the level.
package eu.pb4.polymer.virtualentity.api.elements;

import eu.pb4.polymer.virtualentity.api.ElementHolder;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public class EntityElement implements VirtualElement {
    private final Entity entity;
    private ElementHolder holder;

    /** The level is where the holder will be shown; the attachment names it again. */
    public EntityElement(Entity entity, ServerLevel level) {
        this.entity = entity;
    }

    public Entity entity() {
        return entity;
    }

    @Override
    public ElementHolder getHolder() {
        return holder;
    }

    @Override
    public void setHolder(ElementHolder holder) {
        this.holder = holder;
    }
}
