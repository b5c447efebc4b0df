/*
 * Keeps three recipe sources (built-in defaults, datapack and config) and matches a snapshot of
 * fusion inputs against their merged list. Each replace method dedupes its source by trimmed id,
 * then rebuilds the effective list in default, datapack, config order, so a later source overrides
 * an earlier recipe with the same id. matchResult walks the effective list and returns the first
 * recipe whose inputs match exactly. Otherwise it reports partial when the given inputs could
 * still grow into some recipe. Matching first pins inputs to recipe inputs by side, then assigns
 * the sideless recipe inputs with an augmenting-path search.
 */
package org.cybelor.pokefusion.recipe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.cybelor.pokefusion.db.model.FusionInputRecord;
import org.cybelor.pokefusion.logic.FusionInputSnapshot;

public final class FusionRecipeRegistry {
    /**
     * Each source and the merged list are replaced whole with unmodifiable lists and never
     * mutated, so the unsynchronized readers below see one consistent list per read of the
     * volatile reference.
     */
    private volatile List<FusionRecipe> defaultRecipes = List.of();
    private volatile List<FusionRecipe> datapackRecipes = List.of();
    private volatile List<FusionRecipe> configRecipes = List.of();
    private volatile List<FusionRecipe> effectiveRecipes = List.of();

    /**
     * Writers are synchronized so two concurrent replacements cannot rebuild from a mix of stale
     * and new sources and publish the older merge last.
     */
    public synchronized void replaceDefaultRecipes(List<FusionRecipe> loadedRecipes) {
        this.defaultRecipes = normalizeSource(loadedRecipes);
        this.rebuildEffectiveRecipes();
    }

    public synchronized void replaceDatapackRecipes(List<FusionRecipe> loadedRecipes) {
        this.datapackRecipes = normalizeSource(loadedRecipes);
        this.rebuildEffectiveRecipes();
    }

    public synchronized void replaceConfigRecipes(List<FusionRecipe> loadedRecipes) {
        this.configRecipes = normalizeSource(loadedRecipes);
        this.rebuildEffectiveRecipes();
    }

    public int defaultRecipeCount() {
        return this.defaultRecipes.size();
    }

    public int datapackRecipeCount() {
        return this.datapackRecipes.size();
    }

    public int configRecipeCount() {
        return this.configRecipes.size();
    }

    public int recipeCount() {
        return this.effectiveRecipes.size();
    }

    /**
     * A later replace swaps the field rather than changing this list, so callers may keep
     * iterating the returned list while reloads happen.
     */
    public List<FusionRecipe> recipes() {
        return this.effectiveRecipes;
    }

    public FusionRecipeMatchState classify(FusionInputSnapshot snapshot) {
        return this.matchResult(snapshot).state();
    }

    /**
     * Null or empty snapshots give none. Recipe order breaks ties: the first exact match in
     * effective order wins even if a later recipe also matches, and an exact match anywhere beats
     * any partial seen earlier in the scan.
     */
    public FusionRecipeMatchResult matchResult(FusionInputSnapshot snapshot) {
        if (snapshot == null || snapshot.inputCount() == 0) {
            return FusionRecipeMatchResult.none();
        }

        List<FusionInputRecord> inputs = snapshot.inputs();
        boolean hasPartial = false;

        for (FusionRecipe recipe : this.effectiveRecipes) {
            if (this.matchesRecipe(inputs, recipe)) {
                return FusionRecipeMatchResult.exact(recipe);
            }
            if (this.canMatchRecipeSubset(inputs, recipe)) {
                hasPartial = true;
            }
        }

        if (hasPartial) {
            return FusionRecipeMatchResult.partial();
        }
        return FusionRecipeMatchResult.none();
    }

    private boolean matchesRecipe(List<FusionInputRecord> inputs, FusionRecipe recipe) {
        return this.matchRecipe(inputs, recipe, true);
    }

    private boolean canMatchRecipeSubset(List<FusionInputRecord> inputs, FusionRecipe recipe) {
        return this.matchRecipe(inputs, recipe, false);
    }

    /**
     * Shared by the exact and partial checks. Exact needs every recipe input filled by one
     * distinct input. Partial needs every given input to fit a distinct recipe input while leaving
     * other recipe inputs empty, so a lone 'foo' input is partial for a recipe with a 'foo' input
     * and a '*' input.
     */
    private boolean matchRecipe(List<FusionInputRecord> inputs, FusionRecipe recipe, boolean requireCompleteMatch) {
        if (inputs == null || recipe == null || recipe.inputs() == null || recipe.results() == null) {
            return false;
        }

        int recipeInputCount = recipe.inputs().size();
        // Recipes with fewer than two or more than three inputs, or with no results, never match
        // in either mode.
        if (recipeInputCount < 2 || recipeInputCount > 3 || recipe.results().isEmpty()) {
            return false;
        }
        if (requireCompleteMatch && inputs.size() != recipeInputCount) {
            return false;
        }
        // A partial set must be non-empty and no larger than the recipe.
        if (!requireCompleteMatch && (inputs.isEmpty() || inputs.size() > recipeInputCount)) {
            return false;
        }

        // Indexes the inputs by normalized side. Two inputs on the same non-blank side reject the
        // recipe; inputs with a blank side all share the empty key, which sideless recipe inputs
        // never look up.
        Map<String, FusionInputRecord> inputsBySide = new HashMap<>();
        for (FusionInputRecord input : inputs) {
            String side = FusionRecipeRegistry.normalizeSide(input.side());
            if (!side.isEmpty() && inputsBySide.containsKey(side)) {
                return false;
            }
            inputsBySide.put(side, input);
        }

        // Inputs not pinned by a sided recipe input stay here and must be covered by sideless
        // recipe inputs, including inputs on a side the recipe never names.
        List<FusionInputRecord> remaining = new ArrayList<>(inputs);
        List<FusionRecipeInput> withoutSide = new ArrayList<>();

        for (FusionRecipeInput recipeInput : recipe.inputs()) {
            String side = FusionRecipeRegistry.normalizeSide(recipeInput.side());
            if (side.isEmpty()) {
                withoutSide.add(recipeInput);
                continue;
            }

            // A sided recipe input is filled only by the input on that side; in partial mode a
            // missing side is a slot still open, but an input present on that side must fit.
            FusionInputRecord sideInput = inputsBySide.get(side);
            if (sideInput == null) {
                if (requireCompleteMatch) {
                    return false;
                }
                continue;
            }
            if (!this.matchesInput(sideInput, recipeInput)) {
                return false;
            }
            remaining.remove(sideInput);
        }

        // After pinning, exact needs the leftover inputs to equal the sideless slots in number;
        // partial only needs no more leftovers than slots.
        if (requireCompleteMatch && remaining.size() != withoutSide.size()) {
            return false;
        }
        if (!requireCompleteMatch && remaining.size() > withoutSide.size()) {
            return false;
        }

        // Each sideless recipe input claims an input. An input already claimed moves to another
        // input that its recipe input also fits when that frees it, so the order does not matter.
        int[] claimedBy = new int[remaining.size()];
        // claimedBy[i] is the index of the sideless entry holding remaining input i, or -1 when it
        // is free. Each entry gets a fresh visited array so one entry's failed search does not
        // block the next.
        Arrays.fill(claimedBy, -1);
        int matchedCount = 0;
        for (int entry = 0; entry < withoutSide.size(); entry++) {
            // Example: sideless entries '*' then 'foo', inputs [foo, bar]. '*' first takes foo;
            // 'foo' then needs index 0, so '*' is moved to bar and 'foo' takes index 0. In partial
            // mode an entry with no input is just an unfilled slot.
            if (!this.claimInput(entry, withoutSide, remaining, claimedBy, new boolean[remaining.size()])) {
                if (requireCompleteMatch) {
                    return false;
                }
                continue;
            }
            matchedCount++;
        }

        // Each successful claim holds a distinct input, so in partial mode matchedCount equal to
        // remaining.size() means every leftover input was placed.
        if (requireCompleteMatch) {
            return matchedCount == withoutSide.size();
        }
        return matchedCount == remaining.size();
    }

    /**
     * Finds an input for one sideless recipe input, moving an earlier claim to another input its
     * recipe input also fits when that frees the only input this one fits.
     */
    private boolean claimInput(int entry, List<FusionRecipeInput> entries, List<FusionInputRecord> inputs, int[] claimedBy, boolean[] visited) {
        // Recursion tries to move the current holder of an index elsewhere; marking visited stops
        // the same search from retrying that index, which bounds the depth by the number of
        // inputs.
        for (int index = 0; index < inputs.size(); index++) {
            if (visited[index] || !this.matchesInput(inputs.get(index), entries.get(entry))) {
                continue;
            }
            visited[index] = true;
            if (claimedBy[index] < 0 || this.claimInput(claimedBy[index], entries, inputs, claimedBy, visited)) {
                claimedBy[index] = entry;
                return true;
            }
        }
        return false;
    }

    private boolean matchesInput(FusionInputRecord input, FusionRecipeInput expected) {
        String expectedSpecies = FusionRecipeRegistry.normalizeSpecies(expected.speciesId());
        String actualSpecies = FusionRecipeRegistry.normalizeSpecies(input.speciesId());
        // Species '*' matches any species; a bare id such as 'foo' is compared as 'cobblemon:foo'
        // on both sides.
        if (!"*".equals(expectedSpecies) && !expectedSpecies.equals(actualSpecies)) {
            return false;
        }

        String expectedSpec = FusionRecipeRegistry.normalizeSpec(expected.inputSpec());
        // Spec '*' matches any spec. A null or blank expected spec normalizes to 'default', so it
        // only fits inputs whose spec is blank or carries a 'default' token.
        if (!"*".equals(expectedSpec) && !this.matchesSpec(input.inputSpec(), expectedSpec)) {
            return false;
        }

        // Aspects and level are read from the input's own spec text, not from separate fields.
        return this.matchesAspects(input.inputSpec(), expected.aspects())
                && this.matchesLevel(input.inputSpec(), expected.minLevel(), expected.maxLevel());
    }

    /**
     * Equal normalized specs match; otherwise every expected token must appear among the input's
     * tokens in any order, so expected 'shiny' fits 'level:20 shiny'.
     */
    private boolean matchesSpec(String inputSpec, String expectedSpec) {
        String actualSpec = FusionRecipeRegistry.normalizeSpec(inputSpec);
        if (expectedSpec.equals(actualSpec)) {
            return true;
        }

        Set<String> actualTokens = this.specTokens(actualSpec);
        Set<String> expectedTokens = this.specTokens(expectedSpec);
        return !expectedTokens.isEmpty() && actualTokens.containsAll(expectedTokens);
    }

    private boolean matchesAspects(String inputSpec, List<String> expectedAspects) {
        if (expectedAspects == null || expectedAspects.isEmpty()) {
            return true;
        }

        Set<String> actualAspects = this.actualAspects(inputSpec);
        for (String expectedAspect : expectedAspects) {
            String normalizedAspect = FusionRecipeRegistry.normalizeAspect(expectedAspect);
            // Blank expected aspects are skipped; each of the rest must appear,
            // case-insensitively, as an aspect: or form: token of the input.
            if (!normalizedAspect.isEmpty() && !actualAspects.contains(normalizedAspect)) {
                return false;
            }
        }
        return true;
    }

    private boolean matchesLevel(String inputSpec, Integer minLevel, Integer maxLevel) {
        if (minLevel == null && maxLevel == null) {
            return true;
        }

        Integer actualLevel = this.actualLevel(inputSpec);
        // When either bound is set, an input without a readable level in 1..100 fails. Bounds are
        // inclusive: min 10 accepts 'level=10'.
        if (actualLevel == null) {
            return false;
        }
        if (minLevel != null && actualLevel < minLevel) {
            return false;
        }
        return maxLevel == null || actualLevel <= maxLevel;
    }

    private Integer actualLevel(String inputSpec) {
        // The first token with a level prefix and a value decides: 'lvl:abc level:20' gives null
        // because the bad token returns at once, and 'level:150' also gives null.
        for (String token : this.specTokens(FusionRecipeRegistry.normalizeSpec(inputSpec))) {
            String rawLevel = "";
            if (token.startsWith("level:") && token.length() > "level:".length()) {
                rawLevel = token.substring("level:".length());
            } else if (token.startsWith("level=") && token.length() > "level=".length()) {
                rawLevel = token.substring("level=".length());
            } else if (token.startsWith("lvl:") && token.length() > "lvl:".length()) {
                rawLevel = token.substring("lvl:".length());
            } else if (token.startsWith("lvl=") && token.length() > "lvl=".length()) {
                rawLevel = token.substring("lvl=".length());
            }

            if (rawLevel.isEmpty()) {
                continue;
            }
            try {
                int parsedLevel = Integer.parseInt(rawLevel);
                return parsedLevel >= 1 && parsedLevel <= 100 ? parsedLevel : null;
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    private Set<String> actualAspects(String inputSpec) {
        Set<String> aspects = new LinkedHashSet<>();
        // 'aspect:' and 'form:' tokens both count, so a form written either way fits the same
        // expected aspect.
        for (String token : this.specTokens(FusionRecipeRegistry.normalizeSpec(inputSpec))) {
            if (token.startsWith("aspect:") && token.length() > "aspect:".length()) {
                aspects.add(FusionRecipeRegistry.normalizeAspect(token.substring("aspect:".length())));
                continue;
            }
            if (token.startsWith("form:") && token.length() > "form:".length()) {
                aspects.add(FusionRecipeRegistry.normalizeAspect(token.substring("form:".length())));
            }
        }
        aspects.remove("");
        return aspects;
    }

    private Set<String> specTokens(String inputSpec) {
        String normalizedSpec = FusionRecipeRegistry.normalizeSpec(inputSpec);
        if (normalizedSpec.isBlank()) {
            return Set.of();
        }

        Set<String> tokens = new LinkedHashSet<>();
        // Tokens are split on whitespace into an ordered set, so repeated tokens collapse.
        for (String token : normalizedSpec.split("\\s+")) {
            String sanitized = token.trim();
            if (!sanitized.isEmpty()) {
                tokens.add(sanitized);
            }
        }
        return tokens;
    }

    public static String normalizeAspect(String aspect) {
        if (aspect == null) {
            return "";
        }
        return aspect.trim().toLowerCase(Locale.ROOT);
    }

    public static String normalizeSide(String side) {
        if (side == null) {
            return "";
        }
        return side.trim().toLowerCase(Locale.ROOT);
    }

    public static String normalizeSpecies(String speciesId) {
        if (speciesId == null) {
            return "";
        }
        String normalized = speciesId.trim().toLowerCase(Locale.ROOT);
        // Blank and '*' pass through unchanged so the wildcard survives; only ids without a
        // namespace get the 'cobblemon:' prefix.
        if (normalized.isEmpty() || "*".equals(normalized)) {
            return normalized;
        }
        if (normalized.indexOf(':') < 0) {
            return "cobblemon:" + normalized;
        }
        return normalized;
    }

    public static String normalizeSpec(String inputSpec) {
        if (inputSpec == null) {
            // Null and blank specs both become 'default', so a missing spec compares equal to one
            // written as 'default'.
            return "default";
        }
        String normalized = inputSpec.trim().toLowerCase(Locale.ROOT);
        return normalized.isEmpty() ? "default" : normalized;
    }

    private List<FusionRecipe> normalizeSource(List<FusionRecipe> loadedRecipes) {
        if (loadedRecipes == null || loadedRecipes.isEmpty()) {
            return List.of();
        }

        // A later duplicate of a trimmed id wins and moves to the end: [a, b, a2] gives [b, a2].
        // Null recipes and blank ids are dropped.
        LinkedHashMap<String, FusionRecipe> byId = new LinkedHashMap<>();
        for (FusionRecipe recipe : loadedRecipes) {
            if (recipe == null) {
                continue;
            }
            String recipeId = this.normalizeRecipeId(recipe.id());
            if (recipeId.isEmpty()) {
                continue;
            }
            byId.remove(recipeId);
            byId.put(recipeId, recipe);
        }
        return byId.isEmpty() ? List.of() : List.copyOf(byId.values());
    }

    /**
     * Merges defaults, then datapack, then config; an overriding recipe moves after everything
     * merged before it, so matchResult tries it after recipes it did not replace.
     */
    private void rebuildEffectiveRecipes() {
        LinkedHashMap<String, FusionRecipe> merged = new LinkedHashMap<>();
        this.mergeSource(merged, this.defaultRecipes);
        this.mergeSource(merged, this.datapackRecipes);
        this.mergeSource(merged, this.configRecipes);
        this.effectiveRecipes = List.copyOf(merged.values());
    }

    private void mergeSource(Map<String, FusionRecipe> merged, List<FusionRecipe> source) {
        if (source == null || source.isEmpty()) {
            return;
        }

        for (FusionRecipe recipe : source) {
            if (recipe == null) {
                continue;
            }
            String recipeId = this.normalizeRecipeId(recipe.id());
            if (recipeId.isEmpty()) {
                continue;
            }
            merged.remove(recipeId);
            merged.put(recipeId, recipe);
        }
    }

    /**
     * Ids are only trimmed, so comparison stays case-sensitive.
     */
    private String normalizeRecipeId(String recipeId) {
        if (recipeId == null) {
            return "";
        }
        return recipeId.trim();
    }
}
