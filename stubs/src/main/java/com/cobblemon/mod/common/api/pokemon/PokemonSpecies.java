// Stand-in for Cobblemon's PokemonSpecies registry: the small species table read from cobblemon/species.json in the stubs' resources.
package com.cobblemon.mod.common.api.pokemon;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Species;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceLocation;

public final class PokemonSpecies {
    private static final Map<ResourceLocation, Species> BY_ID = load();

    private PokemonSpecies() {
    }

    /** By id path ("mr_mime", "cobblemon:pikachu") or by display name ("Mr. Mime"), ignoring case. */
    public static Species getByName(String name) {
        if (name == null) {
            return null;
        }
        String lower = name.trim().toLowerCase(Locale.ROOT);
        ResourceLocation id = ResourceLocation.tryParse(lower.contains(":") ? lower : "cobblemon:" + lower);
        Species species = id == null ? null : BY_ID.get(id);
        if (species != null) {
            return species;
        }
        // This display-name fallback is the stub's own behavior; Cobblemon's getByName only builds
        // a cobblemon: identifier from the name and looks that up.
        return BY_ID.values().stream().filter(s -> s.getName().equalsIgnoreCase(name.trim())).findFirst().orElse(null);
    }

    public static Species getByIdentifier(ResourceLocation identifier) {
        return identifier == null ? null : BY_ID.get(identifier);
    }

    /** Each entry: name, optional id (default: the lower-case name), height in dm, optional baseScale, optional forms. */
    private static Map<ResourceLocation, Species> load() {
        Map<ResourceLocation, Species> table = new LinkedHashMap<>();
        try (Reader reader = new InputStreamReader(PokemonSpecies.class.getResourceAsStream("/cobblemon/species.json"), StandardCharsets.UTF_8)) {
            for (JsonElement element : JsonParser.parseReader(reader).getAsJsonArray()) {
                JsonObject entry = element.getAsJsonObject();
                String name = entry.get("name").getAsString();
                String path = entry.has("id") ? entry.get("id").getAsString() : name.toLowerCase(Locale.ROOT);
                float height = entry.get("height").getAsFloat();
                float baseScale = entry.has("baseScale") ? entry.get("baseScale").getAsFloat() : 1.0F;
                List<FormData> forms = new ArrayList<>();
                if (entry.has("forms")) {
                    for (JsonElement formElement : entry.getAsJsonArray("forms")) {
                        JsonObject form = formElement.getAsJsonObject();
                        List<String> aspects = new ArrayList<>();
                        form.getAsJsonArray("aspects").forEach(aspect -> aspects.add(aspect.getAsString()));
                        forms.add(new FormData(form.get("name").getAsString(),
                                form.has("height") ? form.get("height").getAsFloat() : height,
                                form.has("baseScale") ? form.get("baseScale").getAsFloat() : baseScale,
                                aspects));
                    }
                }
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath("cobblemon", path);
                table.put(id, new Species(id, name, height, baseScale, forms));
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot read the stand-in species table cobblemon/species.json", exception);
        }
        return table;
    }
}
