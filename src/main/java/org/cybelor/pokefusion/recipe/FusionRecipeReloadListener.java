/*
 * Loads fusion recipes from datapack JSON files during a resource reload and installs them as the
 * registry's datapack source. Files are listed and parsed on the preparation executor, the reload
 * barrier is awaited, and the merged list is handed over on the apply executor. Files are read in
 * sorted resource-id order, so a recipe id defined twice keeps the one from the later file.
 */
package org.cybelor.pokefusion.recipe;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

import org.cybelor.pokefusion.PokeFusionMod;

public final class FusionRecipeReloadListener implements PreparableReloadListener {
    /**
     * Both directories are scanned, but under the legacy one only the single fusions.json file is
     * accepted by isFusionResource.
     */
    private static final String FUSIONS_DIRECTORY = "fusions";
    private static final String LEGACY_DIRECTORY = "cobblemonpokefusion";
    private static final String LEGACY_SINGLE_FILE = "cobblemonpokefusion/fusions.json";
    private static final ResourceLocation LISTENER_ID = ResourceLocation.fromNamespaceAndPath("cobblemonpokefusion", "fusion_recipes");

    private final FusionRecipeRegistry registry;
    private final FusionRecipeParser parser;

    public FusionRecipeReloadListener(FusionRecipeRegistry registry) {
        this.registry = Objects.requireNonNull(registry, "registry");
        this.parser = new FusionRecipeParser();
    }

    @Override
    public CompletableFuture<Void> reload(
            PreparationBarrier barrier,
            ResourceManager manager,
            ProfilerFiller preparationsProfiler,
            ProfilerFiller reloadProfiler,
            Executor preparationExecutor,
            Executor applyExecutor
    ) {
        // Parsing stays off the apply executor; the registry is touched only after barrier.wait,
        // once every listener has finished preparing.
        return CompletableFuture.supplyAsync(() -> this.loadRecipes(manager), preparationExecutor)
                .thenCompose(barrier::wait)
                .thenAcceptAsync(this::applyRecipes, applyExecutor);
    }

    private LoadedRecipes loadRecipes(ResourceManager manager) {
        LinkedHashMap<ResourceLocation, Resource> resources = new LinkedHashMap<>();
        resources.putAll(manager.listResources(FUSIONS_DIRECTORY, identifier -> identifier.getPath().endsWith(".json")));
        resources.putAll(manager.listResources(LEGACY_DIRECTORY, identifier -> identifier.getPath().endsWith(".json")));

        List<Map.Entry<ResourceLocation, Resource>> entries = new ArrayList<>(resources.entrySet());
        // Sorting by the full 'namespace:path' string fixes the override order: 'a:fusions/x.json'
        // is read before 'b:fusions/x.json', so b wins on a shared id.
        entries.sort(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString)));

        LinkedHashMap<String, FusionRecipe> byId = new LinkedHashMap<>();
        int fileCount = 0;
        for (Map.Entry<ResourceLocation, Resource> entry : entries) {
            ResourceLocation resourceId = entry.getKey();
            if (!this.isFusionResource(resourceId)) {
                continue;
            }

            fileCount++;
            List<FusionRecipe> parsedRecipes = this.parseResource(resourceId, entry.getValue());
            for (FusionRecipe recipe : parsedRecipes) {
                // Removing before putting moves an overriding recipe to the end of the order, as
                // the registry does when merging sources.
                FusionRecipe replaced = byId.remove(recipe.id());
                byId.put(recipe.id(), recipe);
                if (replaced != null) {
                    PokeFusionMod.LOGGER.warn(
                            "CobblemonPokeFusion overriding duplicate fusion recipe id {} from {}",
                            recipe.id(),
                            resourceId
                    );
                }
            }
        }

        // fileCount counts accepted files, including ones that failed to parse.
        return new LoadedRecipes(fileCount, List.copyOf(byId.values()));
    }

    private void applyRecipes(LoadedRecipes loadedRecipes) {
        // Replaces only the datapack source; defaults and config keep their lists and the
        // effective list is rebuilt from all three.
        this.registry.replaceDatapackRecipes(loadedRecipes.recipes());
        PokeFusionMod.LOGGER.info(
                "CobblemonPokeFusion datapack recipes loaded: files={}, datapack={}, defaults={}, config={}, effective={}",
                loadedRecipes.fileCount(),
                this.registry.datapackRecipeCount(),
                this.registry.defaultRecipeCount(),
                this.registry.configRecipeCount(),
                this.registry.recipeCount()
        );
    }

    private boolean isFusionResource(ResourceLocation resourceId) {
        String path = resourceId.getPath();
        return (path.startsWith("fusions/") && path.endsWith(".json")) || LEGACY_SINGLE_FILE.equals(path);
    }

    private List<FusionRecipe> parseResource(ResourceLocation resourceId, Resource resource) {
        // Any failure yields no recipes for that one file, so the remaining files still load.
        try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
            return this.parser.parse(resourceId, reader);
        } catch (Exception exception) {
            PokeFusionMod.LOGGER.warn("CobblemonPokeFusion failed to parse fusion recipe file {}", resourceId, exception);
            return List.of();
        }
    }

    private record LoadedRecipes(int fileCount, List<FusionRecipe> recipes) {
    }
}
