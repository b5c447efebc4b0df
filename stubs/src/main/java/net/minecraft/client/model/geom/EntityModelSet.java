// Stand-in for Minecraft 1.21.1's EntityModelSet (Mojang names): the baked entity model layers; none are needed here.
package net.minecraft.client.model.geom;

public class EntityModelSet {
}
