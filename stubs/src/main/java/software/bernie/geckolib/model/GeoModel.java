// Stand-in for GeckoLib's GeoModel: names an animatable's model, texture and animation files and bakes the model.
package software.bernie.geckolib.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

public abstract class GeoModel<T extends GeoAnimatable> {
    private final Map<ResourceLocation, BakedGeoModel> baked = new HashMap<>();

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    public RenderType getRenderType(T animatable, ResourceLocation texture) {
        return RenderType.entityCutoutNoCull(texture);
    }

    /** Reads assets/<namespace>/<path> from the classpath once: the bones of the first geometry, linked by "parent". */
    public BakedGeoModel getBakedModel(ResourceLocation location) {
        // Cached for the whole process; GeckoLib loads baked models during a resource reload and
        // replaces them on each reload.
        return baked.computeIfAbsent(location, this::bake);
    }

    private BakedGeoModel bake(ResourceLocation location) {
        String path = "assets/" + location.getNamespace() + "/" + location.getPath();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalStateException("Missing geo model " + path);
            }
            JsonObject geometry = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
            Map<String, GeoBone> bones = new LinkedHashMap<>();
            Map<String, String> parents = new HashMap<>();
            for (JsonElement element : geometry.getAsJsonArray("bones")) {
                JsonObject bone = element.getAsJsonObject();
                // Only names and parents are read; cubes, pivots and rotations are ignored, where
                // GeckoLib bakes them into each bone.
                String name = bone.get("name").getAsString();
                bones.put(name, new GeoBone(name));
                if (bone.has("parent")) {
                    parents.put(name, bone.get("parent").getAsString());
                }
            }
            List<GeoBone> top = new ArrayList<>();
            for (GeoBone bone : bones.values()) {
                GeoBone parent = bones.get(parents.get(bone.getName()));
                (parent == null ? top : parent.getChildBones()).add(bone);
            }
            return new BakedGeoModel(top);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
