/*
 * Keeps two recipe lists: bundled defaults read from a classpath resource, and config overrides
 * read from fusions.json in a config directory. Each load call first resets all three fields, then
 * reparses the defaults. Next it may copy a legacy file into the primary directory, then loads
 * that directory's file, creating it from defaults when missing or empty. Recipes are deduplicated
 * by trimmed id, and only configured entries that differ from the default with the same id are
 * kept as overrides. IO or runtime failures during loading leave the manager with defaults only.
 */
package org.cybelor.pokefusion.recipe;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class FusionRecipeConfigManager {
    private static final String FUSIONS_FILE_NAME = "fusions.json";
    private static final String DEFAULT_FUSIONS_RESOURCE_PATH = "/defaults/fusions.json";

    private final FusionRecipeParser parser = new FusionRecipeParser();
    private List<FusionRecipe> defaultRecipes = List.of();
    /**
     * Holds only the configured recipes that are new ids or differ from their default; empty when
     * the file matches the defaults.
     */
    private List<FusionRecipe> configRecipes = List.of();
    /**
     * Null after loadDefaults, after a failed load, or when no directory was given.
     */
    private Path configFilePath;

    /**
     * Resets to bundled defaults only and touches no files.
     */
    public void loadDefaults() {
        defaultRecipes = normalizeRecipes(readBundledDefaults());
        configRecipes = List.of();
        configFilePath = null;
    }

    public void loadOrCreate(Path primaryDirectory) {
        loadOrCreate(primaryDirectory, null);
    }

    public void loadOrCreate(Path primaryDirectory, Path legacyDirectory) {
        List<FusionRecipe> defaults = normalizeRecipes(readBundledDefaults());
        defaultRecipes = defaults;
        configRecipes = List.of();
        configFilePath = null;

        if (primaryDirectory == null && legacyDirectory == null) {
            return;
        }

        // With a null primary, the legacy directory is used as primary, and migration is skipped
        // because it needs both directories.
        Path effectivePrimary = primaryDirectory != null ? primaryDirectory : legacyDirectory;

        try {
            migrateLegacyIfNeeded(effectivePrimary, legacyDirectory);
            if (loadFromDirectory(effectivePrimary, defaults)) {
                return;
            }
            if (legacyDirectory != null && !legacyDirectory.equals(effectivePrimary)) {
                loadFromDirectory(legacyDirectory, defaults);
            }
        } catch (IOException | RuntimeException ignored) {
            // Keep defaults only.
            defaultRecipes = defaults;
            configRecipes = List.of();
            configFilePath = null;
        }
    }

    public List<FusionRecipe> defaultRecipes() {
        return defaultRecipes;
    }

    public List<FusionRecipe> configRecipes() {
        return configRecipes;
    }

    public Path configFilePath() {
        return configFilePath;
    }

    /**
     * Never replaces an existing fusions.json in the target directory; prefers copying the
     * currently loaded config file, otherwise writes the bundled defaults, and ignores every
     * failure.
     */
    public void ensureConfigFile(Path directory) {
        if (directory == null) {
            return;
        }
        try {
            Files.createDirectories(directory);
            Path targetFile = directory.resolve(FUSIONS_FILE_NAME);
            if (Files.exists(targetFile)) {
                return;
            }

            if (configFilePath != null && Files.exists(configFilePath)) {
                Files.copy(configFilePath, targetFile, StandardCopyOption.REPLACE_EXISTING);
                return;
            }

            writeDefaults(targetFile);
        } catch (IOException | RuntimeException ignored) {
            // Best-effort copy only.
        }
    }

    /**
     * Copies only when the legacy file exists and the primary file does not, so the plain
     * Files.copy cannot hit an existing target.
     */
    private void migrateLegacyIfNeeded(Path primaryDirectory, Path legacyDirectory) throws IOException {
        if (primaryDirectory == null || legacyDirectory == null || primaryDirectory.equals(legacyDirectory)) {
            return;
        }

        Path primaryFile = primaryDirectory.resolve(FUSIONS_FILE_NAME);
        Path legacyFile = legacyDirectory.resolve(FUSIONS_FILE_NAME);
        if (Files.exists(primaryFile) || Files.notExists(legacyFile)) {
            return;
        }

        Files.createDirectories(primaryDirectory);
        Files.copy(legacyFile, primaryFile);
    }

    /**
     * Returns true for any non-null directory; a missing file or one that normalizes to no recipes
     * is replaced by the bundled defaults, leaving no overrides. For example, a file whose recipes
     * all have blank ids is overwritten.
     */
    private boolean loadFromDirectory(Path directory, List<FusionRecipe> defaults) throws IOException {
        if (directory == null) {
            return false;
        }

        Files.createDirectories(directory);
        Path file = directory.resolve(FUSIONS_FILE_NAME);

        configFilePath = file;

        if (Files.notExists(file)) {
            writeDefaults(file);
            configRecipes = List.of();
            return true;
        }

        List<FusionRecipe> loadedRecipes = normalizeRecipes(readFromFile(file));

        if (loadedRecipes.isEmpty()) {
            writeDefaults(file);
            configRecipes = List.of();
            return true;
        }

        configRecipes = extractOverrides(defaults, loadedRecipes);
        return true;
    }

    /**
     * A missing resource or any read or parse failure yields an empty list, so defaults can be
     * empty.
     */
    private List<FusionRecipe> readBundledDefaults() {
        try (InputStream stream = FusionRecipeConfigManager.class.getResourceAsStream(DEFAULT_FUSIONS_RESOURCE_PATH)) {
            if (stream == null) {
                return List.of();
            }

            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                return List.copyOf(parser.parse(
                        ResourceLocation.fromNamespaceAndPath("cobblemonpokefusion", "fusions/defaults"),
                        reader
                ));
            }
        } catch (IOException | RuntimeException ignored) {
            return List.of();
        }
    }

    private List<FusionRecipe> readFromFile(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return List.copyOf(parser.parse(
                    ResourceLocation.fromNamespaceAndPath("cobblemonpokefusion", "fusions/config"),
                    reader
            ));
        }
    }

    /**
     * Copies the bundled resource over the file; only if that resource is absent does it write a
     * JSON object with an empty recipes array.
     */
    private void writeDefaults(Path file) throws IOException {
        try (InputStream stream = FusionRecipeConfigManager.class.getResourceAsStream(DEFAULT_FUSIONS_RESOURCE_PATH)) {
            if (stream != null) {
                Files.copy(stream, file, StandardCopyOption.REPLACE_EXISTING);
                return;
            }
        }

        Files.writeString(
                file,
                "{\"recipes\":[]}\n",
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING
        );
    }

    /**
     * Deduplicates by trimmed id and drops nulls and blank ids. Removing before putting moves a
     * repeated id to the position of its last occurrence: ids [a, b, a'] give [b, a'].
     */
    private List<FusionRecipe> normalizeRecipes(List<FusionRecipe> loadedRecipes) {
        if (loadedRecipes == null || loadedRecipes.isEmpty()) {
            return List.of();
        }

        LinkedHashMap<String, FusionRecipe> byId = new LinkedHashMap<>();
        for (FusionRecipe recipe : loadedRecipes) {
            if (recipe == null) {
                continue;
            }
            String recipeId = normalizeId(recipe.id());
            if (recipeId.isEmpty()) {
                continue;
            }
            byId.remove(recipeId);
            byId.put(recipeId, recipe);
        }

        if (byId.isEmpty()) {
            return List.of();
        }
        return List.copyOf(byId.values());
    }

    /**
     * Keeps configured recipes whose id has no default or whose record is not equal to that
     * default. For example, defaults {a} and config [a unchanged, b] give [b].
     */
    private List<FusionRecipe> extractOverrides(List<FusionRecipe> defaults, List<FusionRecipe> configured) {
        if (configured == null || configured.isEmpty()) {
            return List.of();
        }

        Map<String, FusionRecipe> defaultById = new LinkedHashMap<>();
        if (defaults != null) {
            for (FusionRecipe recipe : defaults) {
                if (recipe == null) {
                    continue;
                }
                String recipeId = normalizeId(recipe.id());
                if (recipeId.isEmpty()) {
                    continue;
                }
                // Duplicate default ids keep the last recipe without moving its position, which
                // only affects lookups here.
                defaultById.put(recipeId, recipe);
            }
        }

        List<FusionRecipe> overrides = new ArrayList<>();
        for (FusionRecipe recipe : configured) {
            if (recipe == null) {
                continue;
            }
            String recipeId = normalizeId(recipe.id());
            if (recipeId.isEmpty()) {
                continue;
            }
            FusionRecipe defaultRecipe = defaultById.get(recipeId);
            if (defaultRecipe != null && defaultRecipe.equals(recipe)) {
                continue;
            }
            overrides.add(recipe);
        }

        if (overrides.isEmpty()) {
            return List.of();
        }
        return List.copyOf(overrides);
    }

    private String normalizeId(String id) {
        if (id == null) {
            return "";
        }
        return id.trim();
    }
}
