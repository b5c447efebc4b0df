/*
 * Loads fusion recipes from a JSON file, matches a snapshot of placed inputs against them, and
 * writes a normalized copy of the recipes back to disk. Loading starts from the defaults, copies a
 * legacy file into the primary directory when only the legacy one exists, then reads and filters
 * recipes so that only usable ones are kept. A file that is missing or yields no recipes is
 * written out from the defaults. Matching walks the recipes in file order: inputs with a side are
 * paired by side, and the rest are paired by a bipartite search so that the order of entries does
 * not matter. Any read or parse failure leaves the defaults in place.
 */
package org.cybelor.pokefusion.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.cybelor.pokefusion.db.model.FusionInputRecord;
import org.cybelor.pokefusion.logic.FusionInputSnapshot;

/**
 * Holds one loaded recipe set and the path it came from; these two fields are the only state
 * shared between loading, matching and writing.
 */
public final class FusionConfigManager {
    /**
     * HTML escaping is off so that the '=' in spec strings is written literally instead of as a
     * Unicode escape.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    private static final String FUSIONS_FILE_NAME = "fusions.json";
    private static final String DEFAULT_FUSIONS_RESOURCE_PATH = "/defaults/fusions.json";
    /**
     * Each alias array is searched in order and the first key with a non-null value wins, even if
     * that value is blank.
     */
    private static final String[] SPECIES_KEYS = {"speciesId", "species", "name", "pokemon"};
    private static final String[] RESULT_SPEC_KEYS = {"spec", "pokemonSpec"};
    private static final String[] FORM_KEYS = {"form", "forme"};
    private static final String[] LEVEL_KEYS = {"level", "lvl"};
    private static final String[] HP_IV_KEYS = {"hp", "hp_iv", "hpIv"};
    /**
     * Alias keys for each IV may appear inside an "ivs" object or directly on the result; see
     * resolveIvValue for which one takes precedence.
     */
    private static final String[] ATTACK_IV_KEYS = {"atk", "attack", "at", "atk_iv", "attack_iv", "at_iv", "atkIv", "attackIv", "atIv"};
    private static final String[] DEFENCE_IV_KEYS = {"def", "defense", "defence", "def_iv", "defense_iv", "defence_iv", "defIv", "defenseIv", "defenceIv"};
    private static final String[] SPECIAL_ATTACK_IV_KEYS = {"spa", "special_attack", "specialAttack", "spa_iv", "special_attack_iv", "specialAttackIv"};
    private static final String[] SPECIAL_DEFENCE_IV_KEYS = {"spd", "special_defense", "special_defence", "specialDefense", "specialDefence", "spd_iv", "special_defense_iv", "special_defence_iv", "specialDefenseIv", "specialDefenceIv"};
    private static final String[] SPEED_IV_KEYS = {"spe", "speed", "spe_iv", "speed_iv", "speIv", "speedIv"};

    /**
     * Stays null until a load method runs; config() fills it with the defaults on first use.
     */
    private FusionConfig config;
    /**
     * Null when only defaults are in use; otherwise points at the fusions.json that was last
     * written or read.
     */
    private Path configFilePath;

    public void loadDefaults() {
        this.config = defaultConfig();
        this.configFilePath = null;
    }

    /**
     * Same as passing no legacy directory, so no migration is attempted.
     */
    public void loadOrCreate(Path modDirectory) {
        loadOrCreate(modDirectory, null);
    }

    /**
     * Resets to the defaults first, so a failure anywhere below still leaves a usable config.
     */
    public void loadOrCreate(Path modDirectory, Path legacyModDirectory) {
        FusionConfig defaults = defaultConfig();
        this.config = defaults;
        this.configFilePath = null;

        if (modDirectory == null && legacyModDirectory == null) {
            return;
        }
        // Prefers the current directory and falls back to the legacy one when only the legacy one
        // is given.
        Path primaryDirectory = modDirectory != null ? modDirectory : legacyModDirectory;

        try {
            // Migration must run before loading, so that the primary directory sees the copied
            // file instead of writing fresh defaults over the slot.
            migrateLegacyIfNeeded(primaryDirectory, legacyModDirectory);
            if (loadConfigFromDirectory(primaryDirectory, defaults)) {
                return;
            }
            if (legacyModDirectory != null && !legacyModDirectory.equals(primaryDirectory)) {
                loadConfigFromDirectory(legacyModDirectory, defaults);
            }
        } catch (IOException | RuntimeException ignored) {
            // Parse errors from Gson are RuntimeExceptions and land here too; configFilePath keeps
            // whatever value it had before the failure.
            this.config = defaults;
        }
    }

    /**
     * Copies the legacy file only when both directories are given, they differ, the primary file
     * is absent and the legacy file exists; an existing primary file is never overwritten.
     */
    private void migrateLegacyIfNeeded(Path primaryDirectory, Path legacyModDirectory) throws IOException {
        if (primaryDirectory == null || legacyModDirectory == null) {
            return;
        }
        if (primaryDirectory.equals(legacyModDirectory)) {
            return;
        }

        Path primaryFile = primaryDirectory.resolve(FUSIONS_FILE_NAME);
        Path legacyFile = legacyModDirectory.resolve(FUSIONS_FILE_NAME);
        if (Files.exists(primaryFile) || Files.notExists(legacyFile)) {
            return;
        }

        Files.createDirectories(primaryDirectory);
        Files.copy(legacyFile, primaryFile);
    }

    /**
     * Returns true whenever a directory is given, and records the file path before reading so that
     * callers can locate the file even if reading fails.
     */
    private boolean loadConfigFromDirectory(Path directory, FusionConfig defaults) throws IOException {
        if (directory == null) {
            return false;
        }

        Files.createDirectories(directory);
        Path file = directory.resolve(FUSIONS_FILE_NAME);
        configFilePath = file;

        // A missing file is created from the defaults, and the defaults already in this.config
        // stay active.
        if (Files.notExists(file)) {
            writeConfig(file, defaults);
            return true;
        }

        FusionConfig loaded = readConfig(file);
        // Recipes are filtered while parsing, so a file whose entries are all invalid counts as
        // empty and is replaced with the defaults.
        if (loaded.recipes().isEmpty()) {
            writeConfig(file, defaults);
            return true;
        }

        this.config = loaded;
        return true;
    }

    public FusionConfig config() {
        if (this.config == null) {
            loadDefaults();
        }
        return this.config;
    }

    public Path configFilePath() {
        return this.configFilePath;
    }

    public Optional<FusionConfig.FusionRecipe> match(FusionInputSnapshot inputSnapshot) {
        return matchResult(inputSnapshot).recipe();
    }

    public FusionMatchState classify(FusionInputSnapshot inputSnapshot) {
        return matchResult(inputSnapshot).state();
    }

    /**
     * Tries the recipes in order; the first complete match returns at once. Otherwise any recipe
     * the inputs could still grow into yields PARTIAL. A partial match on an earlier recipe does
     * not stop a later one from matching exactly.
     */
    public FusionMatchResult matchResult(FusionInputSnapshot inputSnapshot) {
        // No inputs counts as NONE, never PARTIAL, even though every recipe could be started from
        // nothing.
        if (inputSnapshot == null || inputSnapshot.inputCount() == 0) {
            return FusionMatchResult.none();
        }

        List<FusionInputRecord> inputs = inputSnapshot.inputs();
        boolean hasPartial = false;
        for (FusionConfig.FusionRecipe recipe : config().recipes()) {
            if (matchesRecipe(inputs, recipe)) {
                return FusionMatchResult.exact(recipe);
            }
            if (canMatchRecipeSubset(inputs, recipe)) {
                hasPartial = true;
            }
        }

        if (hasPartial) {
            return FusionMatchResult.partial();
        }
        return FusionMatchResult.none();
    }

    private boolean matchesRecipe(List<FusionInputRecord> inputs, FusionConfig.FusionRecipe recipe) {
        return matchRecipe(inputs, recipe, true);
    }

    private boolean canMatchRecipeSubset(List<FusionInputRecord> inputs, FusionConfig.FusionRecipe recipe) {
        return matchRecipe(inputs, recipe, false);
    }

    /**
     * Shared by the exact and subset checks. In exact mode every recipe input must be filled and
     * every placed input used. In subset mode every placed input must fit some recipe input, but
     * recipe inputs may stay empty.
     */
    private boolean matchRecipe(List<FusionInputRecord> inputs, FusionConfig.FusionRecipe recipe, boolean requireCompleteMatch) {
        if (inputs == null || recipe == null || recipe.inputs() == null || recipe.results() == null) {
            return false;
        }
        int recipeInputCount = recipe.inputs().size();
        // Recipes need two or three inputs and at least one result; parseRecipe enforces the same
        // bounds, so this mainly guards recipes built in code.
        if (recipeInputCount < 2 || recipeInputCount > 3 || recipe.results().isEmpty()) {
            return false;
        }

        if (requireCompleteMatch) {
            if (inputs.size() != recipeInputCount) {
                return false;
            }
        } else if (inputs.isEmpty() || inputs.size() > recipeInputCount) {
            return false;
        }

        // Two placed inputs that normalize to the same side make the set invalid for every recipe.
        // Inputs without a side are left out of this map and can only fill sideless recipe inputs.
        Map<String, FusionInputRecord> inputsBySide = new HashMap<>();
        for (FusionInputRecord input : inputs) {
            String side = normalizeSide(input.side());
            if (!side.isEmpty()) {
                if (inputsBySide.containsKey(side)) {
                    return false;
                }
                inputsBySide.put(side, input);
            }
        }

        // Starts as a copy of all inputs; inputs consumed by sided recipe inputs are removed, and
        // whatever is left must be covered by the sideless recipe inputs.
        List<FusionInputRecord> remaining = new ArrayList<>(inputs);
        List<FusionConfig.FusionRecipeInput> withoutSide = new ArrayList<>();

        for (FusionConfig.FusionRecipeInput recipeInput : recipe.inputs()) {
            String side = normalizeSide(recipeInput.side());
            if (side.isEmpty()) {
                withoutSide.add(recipeInput);
                continue;
            }
            FusionInputRecord sideInput = inputsBySide.get(side);
            // A sided slot that is still empty is allowed only in subset mode.
            if (sideInput == null) {
                if (requireCompleteMatch) {
                    return false;
                }
                continue;
            }
            if (!matchesInput(sideInput, recipeInput)) {
                return false;
            }
            // A placed input whose side names no sided recipe input is not removed here, so it
            // must be claimed by a sideless recipe input.
            remaining.remove(sideInput);
        }

        // With equal counts, the pairing below has to cover both lists completely. Example: a
        // recipe with one sided and two sideless inputs, fed three inputs where one matches the
        // side, leaves 2 remaining for 2 sideless entries.
        if (requireCompleteMatch && remaining.size() != withoutSide.size()) {
            return false;
        }
        if (!requireCompleteMatch && remaining.size() > withoutSide.size()) {
            return false;
        }

        // Each sideless recipe input claims an input. An input already claimed moves to another
        // input that its recipe input also fits when that frees it, so the order does not matter.
        int[] claimedBy = new int[remaining.size()];
        // -1 marks an input that no recipe entry has claimed yet.
        Arrays.fill(claimedBy, -1);
        int matchedCount = 0;
        for (int entry = 0; entry < withoutSide.size(); entry++) {
            // A fresh visited array for each entry limits every augmenting search to touching each
            // input at most once.
            if (!claimInput(entry, withoutSide, remaining, claimedBy, new boolean[remaining.size()])) {
                if (requireCompleteMatch) {
                    return false;
                }
                continue;
            }
            matchedCount++;
        }

        if (requireCompleteMatch) {
            return matchedCount == withoutSide.size();
        }
        // In subset mode each successful claim takes a distinct input, so equality means every
        // remaining placed input fits some recipe input.
        return matchedCount == remaining.size();
    }

    /**
     * Finds an input for one sideless recipe input, moving an earlier claim to another input its
     * recipe input also fits when that frees the only input this one fits.
     */
    private boolean claimInput(int entry, List<FusionConfig.FusionRecipeInput> entries, List<FusionInputRecord> inputs, int[] claimedBy, boolean[] visited) {
        // Example: entry 0 is "*" and entry 1 is charmander, with inputs [charmander, squirtle].
        // Entry 0 first takes index 0. Entry 1 then finds index 0 taken, re-runs entry 0, which
        // moves to index 1, and entry 1 takes index 0.
        for (int index = 0; index < inputs.size(); index++) {
            if (visited[index] || !matchesInput(inputs.get(index), entries.get(entry))) {
                continue;
            }
            // Marked before the recursion so that the displaced entry cannot try to reclaim this
            // same input.
            visited[index] = true;
            if (claimedBy[index] < 0 || claimInput(claimedBy[index], entries, inputs, claimedBy, visited)) {
                claimedBy[index] = entry;
                return true;
            }
        }
        return false;
    }

    /**
     * A species of "*" matches any species, and an inputSpec of "*" matches any spec. Otherwise
     * both compare after normalization, where a null or blank spec on either side becomes
     * "default".
     */
    private boolean matchesInput(FusionInputRecord input, FusionConfig.FusionRecipeInput recipeInput) {
        String expectedSpecies = normalizeSpecies(recipeInput.speciesId());
        String actualSpecies = normalizeSpecies(input.speciesId());
        if (!"*".equals(expectedSpecies) && !expectedSpecies.equals(actualSpecies)) {
            return false;
        }

        String expectedInputSpec = normalizeSpec(recipeInput.inputSpec());
        if ("*".equals(expectedInputSpec)) {
            return true;
        }

        // Example: a recipe spec of "Shiny " and an input spec of "shiny" both normalize to
        // "shiny" and match.
        String actualInputSpec = normalizeSpec(input.inputSpec());
        return expectedInputSpec.equals(actualInputSpec);
    }

    private String normalizeSide(String side) {
        if (side == null) {
            return "";
        }
        return side.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Lowercases, trims and adds the "cobblemon:" namespace when no colon is present. For example,
     * " Pikachu" becomes "cobblemon:pikachu", while "*" and "" are returned as they are.
     */
    private String normalizeSpecies(String speciesId) {
        if (speciesId == null) {
            return "";
        }
        String normalized = speciesId.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty() || "*".equals(normalized)) {
            return normalized;
        }
        if (normalized.indexOf(':') < 0) {
            return "cobblemon:" + normalized;
        }
        return normalized;
    }

    private String normalizeSpec(String inputSpec) {
        if (inputSpec == null) {
            return "default";
        }
        String normalized = inputSpec.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            return "default";
        }
        return normalized;
    }

    /**
     * Bundled defaults pass through the same recipe filtering as user files; the hard-coded
     * recipes are used only if that leaves nothing.
     */
    private FusionConfig defaultConfig() {
        FusionConfig bundledDefaults = readBundledDefaults();
        if (!bundledDefaults.recipes().isEmpty()) {
            return bundledDefaults;
        }
        return fallbackDefaultConfig();
    }

    /**
     * A missing resource, an I/O error or malformed JSON all yield an empty config, which tells
     * defaultConfig to fall back.
     */
    private FusionConfig readBundledDefaults() {
        try (InputStream stream = FusionConfigManager.class.getResourceAsStream(DEFAULT_FUSIONS_RESOURCE_PATH)) {
            if (stream == null) {
                return new FusionConfig(List.of());
            }
            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                return readConfig(reader);
            }
        } catch (IOException | RuntimeException ignored) {
            return new FusionConfig(List.of());
        }
    }
    /**
     * Example: perfectIvsSpec("wartortle", 12) gives "wartortle level=12" followed by all six IV
     * tokens set to 31.
     */
    private FusionConfig fallbackDefaultConfig() {
        return new FusionConfig(List.of(
                new FusionConfig.FusionRecipe(
                        "starter_duo_fire_water",
                        List.of(
                                new FusionConfig.FusionRecipeInput(null, "cobblemon:charmander", "*"),
                                new FusionConfig.FusionRecipeInput(null, "cobblemon:squirtle", "*")
                        ),
                        List.of(
                                new FusionConfig.FusionRecipeResult("cobblemon:wartortle", 45, 12, perfectIvsSpec("wartortle", 12)),
                                new FusionConfig.FusionRecipeResult("cobblemon:charmeleon", 45, 12, perfectIvsSpec("charmeleon", 12)),
                                new FusionConfig.FusionRecipeResult("cobblemon:charizard", 10, 16, perfectIvsSpec("charizard", 16))
                        )
                ),
                new FusionConfig.FusionRecipe(
                        "starter_trio_kanto",
                        List.of(
                                new FusionConfig.FusionRecipeInput("x1", "cobblemon:bulbasaur", "*"),
                                new FusionConfig.FusionRecipeInput("y1", "cobblemon:charmander", "*"),
                                new FusionConfig.FusionRecipeInput("z1", "cobblemon:squirtle", "*")
                        ),
                        List.of(
                                new FusionConfig.FusionRecipeResult("cobblemon:venusaur", 34, 20, perfectIvsSpec("venusaur", 20)),
                                new FusionConfig.FusionRecipeResult("cobblemon:charizard", 33, 20, perfectIvsSpec("charizard", 20)),
                                new FusionConfig.FusionRecipeResult("cobblemon:blastoise", 33, 20, perfectIvsSpec("blastoise", 20))
                        )
                )
        ));
    }






    /**
     * EXACT means a recipe can be completed now, PARTIAL means the inputs so far fit at least one
     * recipe, and NONE covers everything else.
     */
    public enum FusionMatchState {
        EXACT,
        PARTIAL,
        NONE
    }

    public record FusionMatchResult(Optional<FusionConfig.FusionRecipe> recipe, FusionMatchState state) {
        /**
         * Replaces null arguments so that callers can always unwrap recipe() and switch on state()
         * without null checks.
         */
        public FusionMatchResult {
            recipe = recipe == null ? Optional.empty() : recipe;
            state = state == null ? FusionMatchState.NONE : state;
        }

        public static FusionMatchResult exact(FusionConfig.FusionRecipe recipe) {
            return new FusionMatchResult(Optional.of(recipe), FusionMatchState.EXACT);
        }

        public static FusionMatchResult partial() {
            return new FusionMatchResult(Optional.empty(), FusionMatchState.PARTIAL);
        }

        public static FusionMatchResult none() {
            return new FusionMatchResult(Optional.empty(), FusionMatchState.NONE);
        }
    }

    private FusionConfig readConfig(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return readConfig(reader);
        }
    }

    /**
     * A root that is not an object, or that lacks a "recipes" array, yields an empty config
     * instead of an error; JSON syntax errors still throw to the caller.
     */
    private FusionConfig readConfig(Reader reader) {
        JsonElement rootElement = JsonParser.parseReader(reader);
        if (!rootElement.isJsonObject()) {
            return new FusionConfig(List.of());
        }

        JsonObject rootObject = rootElement.getAsJsonObject();
        JsonArray recipesArray = rootObject.has("recipes") && rootObject.get("recipes").isJsonArray()
                ? rootObject.getAsJsonArray("recipes")
                : null;

        if (recipesArray == null) {
            return new FusionConfig(List.of());
        }

        List<FusionConfig.FusionRecipe> recipes = new ArrayList<>();
        // Counts every array element, objects or not, so the fallback id "recipe_N" reflects the
        // 1-based position in the array.
        int index = 0;
        for (JsonElement recipeElement : recipesArray) {
            index++;
            if (!recipeElement.isJsonObject()) {
                continue;
            }
            FusionConfig.FusionRecipe recipe = parseRecipe(recipeElement.getAsJsonObject(), index);
            if (recipe != null) {
                recipes.add(recipe);
            }
        }
        return new FusionConfig(recipes);
    }

    /**
     * Returns null for recipes that must be dropped: fewer than two or more than three valid
     * inputs, no valid results, or every input a full wildcard. Inputs and results that are
     * themselves invalid are skipped silently before these counts.
     */
    private FusionConfig.FusionRecipe parseRecipe(JsonObject recipeObject, int index) {
        String id = readString(recipeObject, "id", "recipe_" + index);
        List<FusionConfig.FusionRecipeInput> inputs = new ArrayList<>();

        JsonArray inputsArray = recipeObject.has("inputs") && recipeObject.get("inputs").isJsonArray()
                ? recipeObject.getAsJsonArray("inputs")
                : null;

        if (inputsArray != null) {
            for (JsonElement inputElement : inputsArray) {
                if (!inputElement.isJsonObject()) {
                    continue;
                }
                FusionConfig.FusionRecipeInput input = parseInput(inputElement.getAsJsonObject());
                if (input != null) {
                    inputs.add(input);
                }
            }
        }

        List<FusionConfig.FusionRecipeResult> results = new ArrayList<>();
        JsonArray resultsArray = recipeObject.has("results") && recipeObject.get("results").isJsonArray()
                ? recipeObject.getAsJsonArray("results")
                : null;

        if (resultsArray != null) {
            for (JsonElement resultElement : resultsArray) {
                if (!resultElement.isJsonObject()) {
                    continue;
                }
                FusionConfig.FusionRecipeResult result = parseResult(resultElement.getAsJsonObject());
                if (result != null) {
                    results.add(result);
                }
            }
        }

        if (inputs.size() < 2 || inputs.size() > 3 || results.isEmpty()) {
            return null;
        }
        if (isUnrestrictedFallbackRecipe(inputs)) {
            return null;
        }
        return new FusionConfig.FusionRecipe(id, inputs, results);
    }

    /**
     * Only the exact key "speciesId" is read for inputs, unlike results, which accept several
     * aliases. An input without a species is dropped.
     */
    private FusionConfig.FusionRecipeInput parseInput(JsonObject inputObject) {
        String speciesId = readString(inputObject, "speciesId", "").trim();
        if (speciesId.isEmpty()) {
            return null;
        }

        String side = null;
        // A blank side becomes null, so the input is treated as sideless.
        if (inputObject.has("side") && !inputObject.get("side").isJsonNull()) {
            side = readString(inputObject, "side", "").trim();
            if (side.isEmpty()) {
                side = null;
            }
        }

        // A missing or blank inputSpec means "any spec".
        String inputSpec = readString(inputObject, "inputSpec", "*").trim();
        if (inputSpec.isEmpty()) {
            inputSpec = "*";
        }

        return new FusionConfig.FusionRecipeInput(side, speciesId, inputSpec);
    }

    /**
     * True only when every non-null input has species "*" and spec "*", which would accept any
     * combination of Pokemon; parseRecipe rejects such recipes.
     */
    private boolean isUnrestrictedFallbackRecipe(List<FusionConfig.FusionRecipeInput> inputs) {
        if (inputs == null || inputs.isEmpty()) {
            return false;
        }
        for (FusionConfig.FusionRecipeInput input : inputs) {
            if (input == null) {
                continue;
            }
            String species = normalizeSpecies(input.speciesId());
            String spec = normalizeSpec(input.inputSpec());
            if (!"*".equals(species) || !"*".equals(spec)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts either a species or a spec; when only one is given, the other is derived from it. A
     * weight of zero or less, or an unresolvable species, drops the result.
     */
    private FusionConfig.FusionRecipeResult parseResult(JsonObject resultObject) {
        String speciesId = sanitizeText(firstNonBlankString(resultObject, SPECIES_KEYS), "");
        String configuredSpec = sanitizeText(firstNonBlankString(resultObject, RESULT_SPEC_KEYS), "");
        if (speciesId.isEmpty() && configuredSpec.isEmpty()) {
            return null;
        }

        // A weight that cannot be read as an int falls back to 1.
        int weight = readInt(resultObject, "weight", 1);
        if (weight <= 0) {
            return null;
        }

        // Levels outside 1..100 or not parseable become null instead of being clamped, so no level
        // token is added to the spec.
        Integer level = readBoundedInteger(resultObject, LEVEL_KEYS, 1, 100);
        // Example: speciesId "charizard" normalizes to "cobblemon:charizard" and seeds the spec
        // "charizard"; a species in another namespace keeps its full id as the seed.
        String baseSpec = configuredSpec.isEmpty() ? specSeedFromSpeciesId(speciesId) : configuredSpec;
        String resolvedSpec = resolveResultSpec(resultObject, baseSpec, level);
        if (resolvedSpec.isBlank()) {
            return null;
        }

        // Example: with only the spec "venusaur level=20", the species becomes
        // "cobblemon:venusaur".
        String resolvedSpeciesId = speciesId.isBlank() ? inferSpeciesIdFromSpec(resolvedSpec) : speciesId;
        if (resolvedSpeciesId.isBlank()) {
            return null;
        }

        return new FusionConfig.FusionRecipeResult(
                resolvedSpeciesId,
                weight,
                level,
                resolvedSpec
        );
    }

    /**
     * Layers form, level and the six IVs onto the base spec. An existing token for a key is
     * replaced in place, and new tokens are appended in this order.
     */
    private String resolveResultSpec(JsonObject resultObject, String baseSpec, Integer level) {
        String spec = sanitizeText(baseSpec, "");
        if (spec.isEmpty()) {
            return "";
        }

        String form = sanitizeText(firstNonBlankString(resultObject, FORM_KEYS), "");
        spec = applySpecOverride(spec, "form", form);

        if (level != null) {
            spec = applySpecOverride(spec, "level", Integer.toString(level));
        }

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

    /**
     * A direct IV key, looked up in the "ivs" object before the result itself, takes precedence
     * over min/max. If it is present but invalid, the result is null and min/max are not
     * consulted.
     */
    private Integer resolveIvValue(JsonObject resultObject, String[] directKeys, String minKey, String maxKey) {
        JsonObject ivsObject = asObject(resultObject.get("ivs"));

        JsonElement directElement = firstNonNull(
                firstPresent(ivsObject, directKeys),
                firstPresent(resultObject, directKeys)
        );
        if (directElement != null) {
            return parseBoundedInteger(directElement, 0, 31);
        }

        // Without a direct value, a min/max pair yields the larger bound. Example: minHp 10 and
        // maxHp 25 give hp_iv=25, and a lone min or max is used as it is. Bounds outside 0..31
        // count as absent.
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
            return Math.max(minValue, maxValue);
        }
        return maxValue != null ? maxValue : minValue;
    }

    /**
     * Splits on whitespace and matches "key=" case-insensitively. The first match is replaced and
     * later duplicates are dropped. Example: "charizard level=5 LEVEL=7" with level 20 gives
     * "charizard level=20". Runs of whitespace collapse to single spaces.
     */
    private String applySpecOverride(String spec, String key, String rawValue) {
        String value = sanitizeText(rawValue, "");
        // A blank value leaves the spec unchanged, so an empty form never wipes an existing form
        // token.
        if (value.isEmpty()) {
            return spec;
        }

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
            if (part.regionMatches(true, 0, prefix, 0, prefix.length())) {
                if (!replaced) {
                    appendSpecPart(rebuilt, token);
                    replaced = true;
                }
                continue;
            }
            appendSpecPart(rebuilt, part);
        }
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
     * The search stops at the first non-null alias, so a blank earlier alias hides a filled later
     * one and yields "".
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
     * Returns the value of the first key that is present and not JSON null.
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
        if (element == null || element.isJsonNull()) {
            return null;
        }
        return element;
    }

    private JsonElement firstNonNull(JsonElement first, JsonElement second) {
        return first != null ? first : second;
    }

    private Integer readBoundedInteger(JsonObject object, String[] keys, int min, int max) {
        return parseBoundedInteger(firstPresent(object, keys), min, max);
    }

    /**
     * Accepts numbers or numeric strings in the inclusive range min..max; decimals such as "12.0",
     * booleans and out-of-range values all yield null.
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
            return value >= min && value <= max ? value : null;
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
     * Trims the text and returns the fallback for null or blank input; nearly every string read in
     * this class passes through here.
     */
    private String sanitizeText(String value, String fallback) {
        if (value == null) {
            return fallback;
        }
        String sanitized = value.trim();
        return sanitized.isEmpty() ? fallback : sanitized;
    }

    /**
     * Strips the default namespace for use as a spec head. Other namespaces are kept, and a bare
     * "cobblemon:" is returned as it is because nothing follows the colon.
     */
    private String specSeedFromSpeciesId(String speciesId) {
        String normalized = normalizeSpecies(speciesId);
        if (normalized.startsWith("cobblemon:") && normalized.length() > "cobblemon:".length()) {
            return normalized.substring("cobblemon:".length());
        }
        return normalized;
    }

    /**
     * Only a first token without '=' counts as a species. A spec that starts with "level=5" yields
     * "", which makes parseResult drop the result.
     */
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
        return normalizeSpecies(head);
    }

    /**
     * Clamps the level to 1..100, and a blank species becomes "ditto".
     */
    private String perfectIvsSpec(String species, int level) {
        String safeSpecies = sanitizeText(species, "ditto");
        int safeLevel = Math.max(1, Math.min(100, level));
        return safeSpecies + " level=" + safeLevel
                + " hp_iv=31 attack_iv=31 defence_iv=31 special_attack_iv=31 special_defence_iv=31 speed_iv=31";
    }

    /**
     * Writes the recipes in the same layout that parseRecipe reads. Wildcard inputSpecs are
     * omitted, and on results the id and displayName are written but never read back by this
     * class.
     */
    private void writeConfig(Path file, FusionConfig fusionConfig) throws IOException {
        JsonObject root = new JsonObject();
        JsonArray recipesArray = new JsonArray();

        for (FusionConfig.FusionRecipe recipe : fusionConfig.recipes()) {
            JsonObject recipeObject = new JsonObject();
            recipeObject.addProperty("id", recipe.id());

            JsonArray inputsArray = new JsonArray();
            for (FusionConfig.FusionRecipeInput input : recipe.inputs()) {
                JsonObject inputObject = new JsonObject();
                if (input.side() != null && !input.side().isBlank()) {
                    inputObject.addProperty("side", input.side());
                }
                inputObject.addProperty("speciesId", input.speciesId());
                // "*" and blank are left out because parseInput restores "*" when the key is
                // absent.
                String inputSpec = input.inputSpec() == null ? "*" : input.inputSpec().trim();
                if (!inputSpec.isEmpty() && !"*".equals(inputSpec)) {
                    inputObject.addProperty("inputSpec", inputSpec);
                }
                inputsArray.add(inputObject);
            }
            recipeObject.add("inputs", inputsArray);

            JsonArray resultsArray = new JsonArray();
            for (FusionConfig.FusionRecipeResult result : recipe.results()) {
                JsonObject resultObject = new JsonObject();
                String normalizedSpecies = normalizeSpecies(result.speciesId());
                String speciesToken = specSeedFromSpeciesId(normalizedSpecies);
                // Uses the stored spec, or the bare species seed when that is blank; effectiveSpec
                // is tried only when both are empty, with "ditto" as the last resort.
                String spec = sanitizeText(result.pokemonSpec(), speciesToken);
                if (spec.isEmpty()) {
                    spec = sanitizeText(result.effectiveSpec(), speciesToken);
                }
                if (spec.isEmpty()) {
                    spec = "ditto";
                }

                String resolvedSpecies = normalizedSpecies.isBlank() ? inferSpeciesIdFromSpec(spec) : normalizedSpecies;
                if (resolvedSpecies.isBlank()) {
                    resolvedSpecies = "cobblemon:ditto";
                }

                String entryId = sanitizeText(specSeedFromSpeciesId(resolvedSpecies), "result");
                resultObject.addProperty("id", entryId);
                resultObject.addProperty("displayName", humanize(entryId));
                resultObject.addProperty("speciesId", resolvedSpecies);
                resultObject.addProperty("spec", spec);
                resultObject.addProperty("weight", result.weight());
                if (result.level() == null) {
                    resultObject.add("level", null);
                } else {
                    resultObject.addProperty("level", result.level());
                }
                // Form is always written, possibly as ""; on reading, a blank form adds no token.
                String form = sanitizeText(extractSpecValue(spec, "form"), "");
                resultObject.addProperty("form", form);

                // Missing IV tokens are written as 31. On the next read these "ivs" values are
                // applied as overrides, so a result that had no IV tokens gains explicit ones set
                // to 31 after a write and reload.
                JsonObject ivsObject = new JsonObject();
                ivsObject.addProperty("hp", extractSpecIntegerOrDefault(spec, 31, "hp_iv", "hp"));
                ivsObject.addProperty("atk", extractSpecIntegerOrDefault(spec, 31, "attack_iv", "atk_iv", "attack", "atk"));
                ivsObject.addProperty("def", extractSpecIntegerOrDefault(spec, 31, "defence_iv", "defense_iv", "def_iv", "defence", "defense", "def"));
                ivsObject.addProperty("spa", extractSpecIntegerOrDefault(spec, 31, "special_attack_iv", "spa_iv", "special_attack", "spa"));
                ivsObject.addProperty("spd", extractSpecIntegerOrDefault(spec, 31, "special_defence_iv", "special_defense_iv", "spd_iv", "special_defence", "special_defense", "spd"));
                ivsObject.addProperty("spe", extractSpecIntegerOrDefault(spec, 31, "speed_iv", "spe_iv", "speed", "spe"));
                resultObject.add("ivs", ivsObject);

                resultsArray.add(resultObject);
            }
            recipeObject.add("results", resultsArray);

            recipesArray.add(recipeObject);
        }

        root.add("recipes", recipesArray);

        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        }
    }

    /**
     * Returns the value of the first whitespace-separated token that starts with "key=", matched
     * case-insensitively, or "" when there is none. The '=' in the prefix keeps "hp" from matching
     * "hp_iv=".
     */
    private String extractSpecValue(String spec, String key) {
        String safeSpec = sanitizeText(spec, "");
        String safeKey = sanitizeText(key, "");
        if (safeSpec.isEmpty() || safeKey.isEmpty()) {
            return "";
        }

        String prefix = safeKey + "=";
        for (String part : safeSpec.split("\\s+")) {
            if (part.isBlank()) {
                continue;
            }
            if (part.regionMatches(true, 0, prefix, 0, prefix.length())) {
                if (part.length() <= prefix.length()) {
                    return "";
                }
                return sanitizeText(part.substring(prefix.length()), "");
            }
        }
        return "";
    }

    /**
     * Tries the keys in order; a token that is present but not an integer is skipped so that the
     * next alias can supply the value.
     */
    private int extractSpecIntegerOrDefault(String spec, int fallback, String... keys) {
        if (keys == null) {
            return fallback;
        }
        for (String key : keys) {
            String rawValue = extractSpecValue(spec, key);
            if (rawValue.isEmpty()) {
                continue;
            }
            try {
                return Integer.parseInt(rawValue);
            } catch (RuntimeException ignored) {
                // Continue to next key and then fallback.
            }
        }
        return fallback;
    }

    /**
     * Turns '-' and '_' into spaces and capitalizes the first letter. Example: "mr_mime" becomes
     * "Mr mime", and a blank value becomes "Pokemon".
     */
    private String humanize(String text) {
        String safeText = sanitizeText(text, "");
        if (safeText.isEmpty()) {
            return "Pokemon";
        }
        String withSpaces = safeText.replace('-', ' ').replace('_', ' ');
        if (withSpaces.length() == 1) {
            return withSpaces.toUpperCase(Locale.ROOT);
        }
        return Character.toUpperCase(withSpaces.charAt(0)) + withSpaces.substring(1);
    }

    /**
     * A missing key, a JSON null, or a value Gson cannot read as a string all return the fallback.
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
     * A missing key, a JSON null, or a value Gson cannot read as an int, such as a non-numeric
     * string, all return the fallback.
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
