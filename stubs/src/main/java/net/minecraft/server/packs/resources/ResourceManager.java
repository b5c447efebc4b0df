// Stand-in for Minecraft 1.21.1's ResourceManager (Mojang names): lists the files of the loaded data packs.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /** Every file under data/<namespace>/<path>/ whose location passes the filter. */
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);
}
