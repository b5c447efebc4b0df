// Stand-in for Polymer's HolderAttachment: where a holder is shown.
package eu.pb4.polymer.virtualentity.api.attachment;

import eu.pb4.polymer.virtualentity.api.ElementHolder;

import net.minecraft.world.phys.Vec3;

public interface HolderAttachment {
    ElementHolder holder();

    Vec3 getPos();

    void destroy();
}
