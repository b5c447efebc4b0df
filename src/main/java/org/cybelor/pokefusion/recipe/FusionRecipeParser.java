/*
 * Turns one JSON fusion resource into a list of FusionRecipe objects, either from a top-level
 * "recipes" array or from the root object treated as a single recipe. Each recipe's "inputs" and
 * "results" arrays are read entry by entry, with most fields looked up under several alias keys,
 * and bad entries are dropped rather than failing the recipe. A recipe is kept only with two or
 * three usable inputs, at least one usable result, and at least one input that is not a bare
 * wildcard. Result specs are built by layering form, level and IV tokens onto a base spec string.
 * The parser keeps no state besides the constant key tables; its field readers turn unusable
 * values into null or a fallback.
 */
package org.cybelor.pokefusion.recipe;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

public final class FusionRecipeParser {
    /**
     * Each alias array is searched in order and the first key holding a non-null value wins, even
     * if that value is blank, so a blank "speciesId" hides a filled "name".
     */
    private static final String[] SPECIES_KEYS = {"speciesId", "species", "name", "pokemon"};
    private static final String[] ASPECT_KEYS = {"aspects", "aspect", "requiredAspects", "required_aspects"};
    private static final String[] RESULT_SPEC_KEYS = {"spec", "pokemonSpec"};
    private static final String[] FORM_KEYS = {"form", "forme"};
    private static final String[] LEVEL_KEYS = {"level", "lvl"};
    /**
     * Shares "level" and "lvl" with LEVEL_KEYS, but these are read only from input objects, where
     * an exact level pins both level bounds.
     */
    private static final String[] INPUT_LEVEL_KEYS = {"level", "lvl", "inputLevel", "input_level"};
    private static final String[] INPUT_MIN_LEVEL_KEYS = {"minLevel", "min_level", "minimumLevel", "minimum_level", "minLvl", "min_lvl"};
    private static final String[] INPUT_MAX_LEVEL_KEYS = {"maxLevel", "max_level", "maximumLevel", "maximum_level", "maxLvl", "max_lvl"};
    private static final String[] HP_IV_KEYS = {"hp", "hp_iv", "hpIv"};
    private static final String[] ATTACK_IV_KEYS = {"atk", "attack", "at", "atk_iv", "attack_iv", "at_iv", "atkIv", "attackIv", "atIv"};
    private static final String[] DEFENCE_IV_KEYS = {"def", "defense", "defence", "def_iv", "defense_iv", "defence_iv", "defIv", "defenseIv", "defenceIv"};
    private static final String[] SPECIAL_ATTACK_IV_KEYS = {"spa", "special_attack", "specialAttack", "spa_iv", "special_attack_iv", "specialAttackIv"};
    private static final String[] SPECIAL_DEFENCE_IV_KEYS = {
            "spd",
            "special_defense",
            "special_defence",
            "specialDefense",
            "specialDefence",
            "spd_iv",
            "special_defense_iv",
            "special_defence_iv",
            "specialDefenseIv",
            "specialDefenceIv"
    };
    private static final String[] SPEED_IV_KEYS = {"spe", "speed", "spe_iv", "speed_iv", "speIv", "speedIv"};

    /**
     * Returns an empty list for null arguments or a non-object root; malformed JSON is not caught
     * here, so Gson's parse exception reaches the caller.
     */
    public List<FusionRecipe> parse(ResourceLocation resourceId, Reader reader) {
        if (resourceId == null || reader == null) {
            return List.of();
        }

        JsonElement rootElement = JsonParser.parseReader(reader);
        if (!rootElement.isJsonObject()) {
            return List.of();
        }

        JsonObject rootObject = rootElement.getAsJsonObject();
        // Example: namespace "pokefusion" with path "fusions/pika.json" gives "pokefusion:pika",
        // used when a recipe has no usable "id".
        String fallbackId = fallbackId(resourceId);
        JsonArray recipesArray = rootObject.has("recipes") && rootObject.get("recipes").isJsonArray()
                ? rootObject.getAsJsonArray("recipes")
                : null;
        // When a "recipes" array is present, any recipe fields on the root object itself are
        // ignored.
        if (recipesArray != null) {
            return parseRecipeArray(recipesArray, fallbackId);
        }

        FusionRecipe recipe = parseRecipe(rootObject, fallbackId);
        if (recipe == null) {
            return List.of();
        }
        return List.of(recipe);
    }

    private List<FusionRecipe> parseRecipeArray(JsonArray recipesArray, String fallbackId) {
        List<FusionRecipe> recipes = new ArrayList<>();
        // The index counts every array element, skipped ones included, so the third element gets
        // "pokefusion:pika_3" even if the first was not an object.
        int index = 0;
        for (JsonElement recipeElement : recipesArray) {
            index++;
            if (!recipeElement.isJsonObject()) {
                continue;
            }
            FusionRecipe recipe = parseRecipe(recipeElement.getAsJsonObject(), fallbackId + "_" + index);
            if (recipe != null) {
                recipes.add(recipe);
            }
        }
        return recipes;
    }

    private FusionRecipe parseRecipe(JsonObject recipeObject, String fallbackId) {
        // An explicit id is kept as written after trimming, with no namespace added; a missing,
        // null, blank or unreadable id falls back to the derived one.
        String id = sanitizeText(readString(recipeObject, "id", fallbackId), fallbackId);
        List<FusionRecipeInput> inputs = new ArrayList<>();
        JsonArray inputsArray = recipeObject.has("inputs") && recipeObject.get("inputs").isJsonArray()
                ? recipeObject.getAsJsonArray("inputs")
                : null;
        if (inputsArray != null) {
            for (JsonElement inputElement : inputsArray) {
                if (!inputElement.isJsonObject()) {
                    continue;
                }
                FusionRecipeInput parsedInput = parseInput(inputElement.getAsJsonObject());
                if (parsedInput != null) {
                    inputs.add(parsedInput);
                }
            }
        }

        List<FusionRecipeResult> results = new ArrayList<>();
        JsonArray resultsArray = recipeObject.has("results") && recipeObject.get("results").isJsonArray()
                ? recipeObject.getAsJsonArray("results")
                : null;
        if (resultsArray != null) {
            for (JsonElement resultElement : resultsArray) {
                if (!resultElement.isJsonObject()) {
                    continue;
                }
                FusionRecipeResult parsedResult = parseResult(resultElement.getAsJsonObject());
                if (parsedResult != null) {
                    results.add(parsedResult);
                }
            }
        }

        // The count is taken after invalid inputs are dropped, and four valid inputs reject the
        // whole recipe rather than being cut down to three.
        if (inputs.size() < 2 || inputs.size() > 3 || results.isEmpty()) {
            return null;
        }
        // A recipe that would match any combination of Pokémon is discarded.
        if (isUnrestrictedFallbackRecipe(inputs)) {
            return null;
        }
        return new FusionRecipe(id, inputs, results);
    }

    private FusionRecipeInput parseInput(JsonObject inputObject) {
        // An input without a species under any alias key is dropped silently.
        String speciesId = sanitizeText(firstNonBlankString(inputObject, SPECIES_KEYS), "");
        if (speciesId.isEmpty()) {
            return null;
        }

        // Side is optional; blank means no side (null), otherwise the registry's normalized form
        // is stored.
        String side = sanitizeText(readString(inputObject, "side", ""), "");
        if (side.isEmpty()) {
            side = null;
        } else {
            side = FusionRecipeRegistry.normalizeSide(side);
        }
        // A missing or blank inputSpec becomes "*", the wildcard that isUnrestrictedFallbackRecipe
        // checks for.
        String inputSpec = readString(inputObject, "inputSpec", "*").trim();
        if (inputSpec.isEmpty()) {
            inputSpec = "*";
        }
        // An exact level pins both bounds; otherwise min/max are read separately.
        Integer exactLevel = readBoundedInteger(inputObject, INPUT_LEVEL_KEYS, 1, 100);
        // An exact level outside 1..100 reads as null, so "level": 150 is ignored and the separate
        // min/max keys are consulted instead.
        Integer minLevel = exactLevel == null ? readBoundedInteger(inputObject, INPUT_MIN_LEVEL_KEYS, 1, 100) : exactLevel;
        Integer maxLevel = exactLevel == null ? readBoundedInteger(inputObject, INPUT_MAX_LEVEL_KEYS, 1, 100) : exactLevel;
        return new FusionRecipeInput(
                side,
                FusionRecipeRegistry.normalizeSpecies(speciesId),
                inputSpec,
                readStringList(inputObject, ASPECT_KEYS),
                minLevel,
                maxLevel
        );
    }

    // True when every input is a bare wildcard with no spec, aspect or level restriction.
    private boolean isUnrestrictedFallbackRecipe(List<FusionRecipeInput> inputs) {
        // Null entries are skipped, so a list holding only nulls counts as unrestricted.
        if (inputs == null || inputs.isEmpty()) {
            return false;
        }

        for (FusionRecipeInput input : inputs) {
            if (input == null) {
                continue;
            }
            // Both values are compared after registry normalization, so any form that
            // normalizeSpecies or normalizeSpec maps to "*" counts as a wildcard.
            String species = FusionRecipeRegistry.normalizeSpecies(input.speciesId());
            String spec = FusionRecipeRegistry.normalizeSpec(input.inputSpec());
            if (!"*".equals(species) || !"*".equals(spec) || !input.aspects().isEmpty()
                    || input.minLevel() != null || input.maxLevel() != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts either an array or a single value; non-primitive array items read as null and add
     * nothing. Example: ["shiny, galarian", "alpha"] gives [shiny, galarian, alpha].
     */
    private List<String> readStringList(JsonObject object, String[] keys) {
        JsonElement element = firstPresent(object, keys);
        if (element == null || element.isJsonNull()) {
            return List.of();
        }
        List<String> values = new ArrayList<>();
        if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                appendStringListValue(values, asString(item));
            }
            return values;
        }

        appendStringListValue(values, asString(element));
        return values;
    }

    private void appendStringListValue(List<String> values, String rawValue) {
        String sanitized = sanitizeText(rawValue, "");
        if (sanitized.isEmpty()) {
            return;
        }
        // Splitting on runs of commas and whitespace can yield an empty leading part, which the
        // emptiness check discards.
        for (String part : sanitized.split("[,\\s]+")) {
            String value = sanitizeText(part, "");
            if (!value.isEmpty()) {
                values.add(value);
            }
        }
    }

    /**
     * A result needs a species or a spec; weight defaults to 1 when missing or unreadable, and a
     * weight of zero or below drops the result.
     */
    private FusionRecipeResult parseResult(JsonObject resultObject) {
        String speciesId = sanitizeText(firstNonBlankString(resultObject, SPECIES_KEYS), "");
        String configuredSpec = sanitizeText(firstNonBlankString(resultObject, RESULT_SPEC_KEYS), "");
        if (speciesId.isEmpty() && configuredSpec.isEmpty()) {
            return null;
        }
        int weight = readInt(resultObject, "weight", 1);
        if (weight <= 0) {
            return null;
        }
        // A level outside 1..100 reads as null and leaves any level already in the spec untouched.
        Integer level = readBoundedInteger(resultObject, LEVEL_KEYS, 1, 100);

        // Without an explicit spec, the species id seeds the spec, minus a "cobblemon:" prefix.
        String baseSpec = configuredSpec.isEmpty() ? specSeedFromSpeciesId(speciesId) : configuredSpec;
        String resolvedSpec = resolveResultSpec(resultObject, baseSpec, level);
        if (resolvedSpec.isBlank()) {
            return null;
        }

        // With only a spec given, the species comes from its first token unless that token is
        // key=value: "charizard shiny" gives "charizard", while "level=5 shiny" gives "" and the
        // result is dropped.
        String resolvedSpeciesId = speciesId.isBlank() ? inferSpeciesIdFromSpec(resolvedSpec) : speciesId;
        resolvedSpeciesId = FusionRecipeRegistry.normalizeSpecies(resolvedSpeciesId);
        if (resolvedSpeciesId.isBlank()) {
            return null;
        }
        return new FusionRecipeResult(resolvedSpeciesId, weight, level, resolvedSpec);
    }

    private String resolveResultSpec(JsonObject resultObject, String baseSpec, Integer level) {
        String spec = sanitizeText(baseSpec, "");
        if (spec.isEmpty()) {
            return "";
        }

        String form = sanitizeText(firstNonBlankString(resultObject, FORM_KEYS), "");
        // A blank form leaves the spec unchanged, since applySpecOverride ignores empty values.
        spec = applySpecOverride(spec, "form", form);

        if (level != null) {
            spec = applySpecOverride(spec, "level", Integer.toString(level));
        }

        // The six stats are applied in sequence, each replacing or appending its own "<stat>_iv="
        // token.
        spec = applyIvOverride(resultObject, spec, "hp_iv", HP_IV_KEYS, "minHp", "maxHp");
        spec = applyIvOverride(resultObject, spec, "attack_iv", ATTACK_IV_KEYS, "minAt", "maxAt");
        spec = applyIvOverride(resultObject, spec, "defence_iv", DEFENCE_IV_KEYS, "minDf", "maxDf");
        spec = applyIvOverride(resultObject, spec, "special_attack_iv", SPECIAL_ATTACK_IV_KEYS, "minSpa", "maxSpa");
        spec = applyIvOverride(resultObject, spec, "special_defence_iv", SPECIAL_DEFENCE_IV_KEYS, "minSpd", "maxSpd");
        spec = applyIvOverride(resultObject, spec, "speed_iv", SPEED_IV_KEYS, "minSp", "maxSp");
        return sanitizeText(spec, "");
    }

    private String applyIvOverride(
            JsonObject resultObject,
            String spec,
            String specKey,
            String[] directKeys,
            String minKey,
            String maxKey
    ) {
        Integer ivValue = resolveIvValue(resultObject, directKeys, minKey, maxKey);
        if (ivValue == null) {
            return spec;
        }
        return applySpecOverride(spec, specKey, Integer.toString(ivValue));
    }

    // A direct value wins; otherwise the larger of the min/max bounds is used.
    private Integer resolveIvValue(JsonObject resultObject, String[] directKeys, String minKey, String maxKey) {
        // A nested "ivs" object is searched before the result object itself; a non-object "ivs" is
        // treated as absent.
        JsonObject ivsObject = asObject(resultObject.get("ivs"));
        JsonElement directElement = firstNonNull(
                firstPresent(ivsObject, directKeys),
                firstPresent(resultObject, directKeys)
        );
        // A direct key wins even when its value is unusable: "hp": 40 yields null here, and
        // minHp/maxHp are never consulted.
        if (directElement != null) {
            return parseBoundedInteger(directElement, 0, 31);
        }

        // Min and max are looked up only under these exact names, with no aliases, again
        // preferring the "ivs" object.
        JsonElement minElement = firstNonNull(valueFromKey(ivsObject, minKey), valueFromKey(resultObject, minKey));
        JsonElement maxElement = firstNonNull(valueFromKey(ivsObject, maxKey), valueFromKey(resultObject, maxKey));
        if (minElement == null && maxElement == null) {
            return null;
        }

        Integer minValue = parseBoundedInteger(minElement, 0, 31);
        Integer maxValue = parseBoundedInteger(maxElement, 0, 31);
        if (minValue == null && maxValue == null) {
            return null;
        }
        if (minValue != null && maxValue != null) {
            // Both bounds valid: min 10, max 25 gives 25; min 30, max 5 gives 30, because the
            // larger value is taken without checking order.
            return Math.max(minValue, maxValue);
        }
        // With one bound out of 0..31 or unreadable, the other valid bound is used alone.
        return maxValue != null ? maxValue : minValue;
    }

    // Replaces the first "key=..." token (case-insensitive), drops any duplicates, or appends it.
    private String applySpecOverride(String spec, String key, String rawValue) {
        String value = sanitizeText(rawValue, "");
        if (value.isEmpty()) {
            return spec;
        }

        // The new token uses the key's given casing, so spec "pikachu Level=5" with level 20
        // becomes "pikachu level=20".
        String token = key + "=" + value;
        String sanitizedSpec = sanitizeText(spec, "");
        if (sanitizedSpec.isEmpty()) {
            return token;
        }

        String prefix = key + "=";
        StringBuilder rebuilt = new StringBuilder();
        boolean replaced = false;
        for (String part : sanitizedSpec.split("\\s+")) {
            if (part.isBlank()) {
                continue;
            }
            // The prefix includes "=", so "form=" does not match a token such as "forms=x".
            if (part.regionMatches(true, 0, prefix, 0, prefix.length())) {
                if (!replaced) {
                    appendSpecPart(rebuilt, token);
                    replaced = true;
                }
                continue;
            }
            appendSpecPart(rebuilt, part);
        }

        // When no token matched, the override goes at the end: "pikachu" with form "alola" becomes
        // "pikachu form=alola".
        if (!replaced) {
            appendSpecPart(rebuilt, token);
        }
        return rebuilt.toString();
    }

    private void appendSpecPart(StringBuilder builder, String part) {
        if (builder.length() > 0) {
            builder.append(' ');
        }
        builder.append(part);
    }

    /**
     * Returns "" rather than null when the first present alias holds a blank or non-primitive
     * value.
     */
    private String firstNonBlankString(JsonObject object, String[] keys) {
        return sanitizeText(asString(firstPresent(object, keys)), "");
    }

    private JsonObject asObject(JsonElement element) {
        if (element == null || element.isJsonNull() || !element.isJsonObject()) {
            return null;
        }
        return element.getAsJsonObject();
    }

    /**
     * The order of the keys array sets priority; a null object or keys array yields null.
     */
    private JsonElement firstPresent(JsonObject object, String[] keys) {
        if (object == null || keys == null) {
            return null;
        }
        for (String key : keys) {
            JsonElement element = valueFromKey(object, key);
            if (element != null) {
                return element;
            }
        }
        return null;
    }

    private JsonElement valueFromKey(JsonObject object, String key) {
        if (object == null || key == null) {
            return null;
        }
        JsonElement element = object.get(key);
        // JSON null is treated like a missing key, so the next alias is tried.
        return element == null || element.isJsonNull() ? null : element;
    }

    private JsonElement firstNonNull(JsonElement first, JsonElement second) {
        return first != null ? first : second;
    }

    private Integer readBoundedInteger(JsonObject object, String[] keys, int min, int max) {
        return parseBoundedInteger(firstPresent(object, keys), min, max);
    }

    /**
     * Primitives are read through their string form, so 12 and "12" both work, while 12.0 and true
     * fail parseInt and give null.
     */
    private Integer parseBoundedInteger(JsonElement element, int min, int max) {
        if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) {
            return null;
        }
        String raw = sanitizeText(element.getAsString(), "");
        if (raw.isEmpty()) {
            return null;
        }
        try {
            int value = Integer.parseInt(raw);
            // Both bounds are inclusive, and an out-of-range value becomes null, not a clamped
            // value.
            return value < min || value > max ? null : value;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private String asString(JsonElement element) {
        if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) {
            return null;
        }
        try {
            return element.getAsString();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Trims the value, then substitutes the fallback for null or all-whitespace input.
     */
    private String sanitizeText(String value, String fallback) {
        if (value == null) {
            return fallback;
        }
        String sanitized = value.trim();
        return sanitized.isEmpty() ? fallback : sanitized;
    }

    /**
     * Example: "cobblemon:pikachu" becomes "pikachu"; other namespaces, and a bare "cobblemon:",
     * are returned unchanged.
     */
    private String specSeedFromSpeciesId(String speciesId) {
        String normalized = FusionRecipeRegistry.normalizeSpecies(speciesId);
        if (normalized.startsWith("cobblemon:") && normalized.length() > "cobblemon:".length()) {
            return normalized.substring("cobblemon:".length());
        }
        return normalized;
    }

    private String inferSpeciesIdFromSpec(String spec) {
        String sanitized = sanitizeText(spec, "");
        if (sanitized.isEmpty()) {
            return "";
        }
        String[] parts = sanitized.split("\\s+");
        if (parts.length == 0) {
            return "";
        }
        String head = sanitizeText(parts[0], "");
        if (head.isEmpty() || head.contains("=")) {
            return "";
        }
        return FusionRecipeRegistry.normalizeSpecies(head);
    }

    /**
     * Only a leading "fusions/" and a trailing ".json" are stripped; a path left blank becomes
     * "recipe", as in "fusions/.json" giving "<namespace>:recipe".
     */
    private String fallbackId(ResourceLocation resourceId) {
        String path = sanitizeText(resourceId.getPath(), "");
        if (path.startsWith("fusions/")) {
            path = path.substring("fusions/".length());
        }
        if (path.endsWith(".json")) {
            path = path.substring(0, path.length() - ".json".length());
        }
        path = sanitizeText(path, "recipe");
        return resourceId.getNamespace() + ":" + path;
    }

    /**
     * A value that getAsString cannot read, such as an object, gives the fallback instead of an
     * exception.
     */
    private String readString(JsonObject object, String key, String fallback) {
        if (object == null || key == null || !object.has(key) || object.get(key).isJsonNull()) {
            return fallback;
        }
        try {
            return object.get(key).getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Non-numeric text and non-primitive values both fall back, so "weight": "abc" counts as the
     * default weight.
     */
    private int readInt(JsonObject object, String key, int fallback) {
        if (object == null || key == null || !object.has(key) || object.get(key).isJsonNull()) {
            return fallback;
        }
        try {
            return object.get(key).getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
