// Stand-in for Minecraft 1.21.1's EntityRenderDispatcher (Mojang names): here only the camera's orientation.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    /** The camera sits at the local player's eyes: turned by its yaw, then tilted by its pitch; none without a player. */
    public Quaternionf cameraOrientation() {
        var player = Minecraft.getInstance().player;
        if (player == null) {
            return new Quaternionf();
        }
        return new Quaternionf().rotationYXZ((float) Math.toRadians(-player.getYRot()), (float) Math.toRadians(player.getXRot()), 0.0F);
    }
}
