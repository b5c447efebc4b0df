/*
 * Fills FusionRecipeRegistry with hand-made recipes and classifies input snapshots against them.
 * Per the assertions, the result is EXACT when the present inputs fill a recipe, PARTIAL when they
 * fit only part of one, and NONE when any input fits nothing or when nothing is present. The cases
 * cover bare and namespaced species, side pinning, aspect and spec tokens, inclusive level bounds,
 * and how the config, datapack and default layers override one another.
 */
package org.cybelor.pokefusion.recipe;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.cybelor.pokefusion.db.model.FusionInputRecord;
import org.cybelor.pokefusion.logic.FusionInputSnapshot;
import org.junit.jupiter.api.Test;

class FusionRecipeRegistryTest {
    /**
     * The species is passed exactly as written, with or without a namespace, so matching has to
     * treat the two forms alike.
     */
    private static FusionRecipeInput in(String side, String species) {
        return new FusionRecipeInput(side, species, "*", List.of(), null, null);
    }

    private static FusionRecipe recipe(String id, String result, FusionRecipeInput... inputs) {
        // A single result whose species id is the result string; resultOf reads it back to show
        // which recipe won.
        return new FusionRecipe(id, Arrays.asList(inputs), List.of(new FusionRecipeResult(result, 1, null, "")));
    }

    /** Each argument is "side species [spec...]". */
    private static FusionInputSnapshot snap(String... inputs) {
        return new FusionInputSnapshot(Arrays.stream(inputs).map(line -> {
            // A limit of 3 keeps the whole spec as one part, so "x1 pikachu default level:10"
            // gives side x1, species pikachu and spec "default level:10". With no spec, the spec
            // is "default".
            String[] parts = line.split(" ", 3);
            return new FusionInputRecord("c", parts[0], 0L, "o", "p", parts[1], parts.length > 2 ? parts[2] : "default", "{}", 0L);
        }).toList());
    }

    private static FusionRecipeRegistry registry(FusionRecipe... recipes) {
        FusionRecipeRegistry registry = new FusionRecipeRegistry();
        // Recipes go into the default layer. The override test adds the datapack and config layers
        // above it.
        registry.replaceDefaultRecipes(List.of(recipes));
        return registry;
    }

    @Test
    void unsidedRecipeMatchesEitherSideExactPartialOrNone() {
        FusionRecipe duo = recipe("duo", "cobblemon:wartortle", in(null, "cobblemon:charmander"), in(null, "squirtle"));
        FusionRecipeRegistry registry = registry(duo);

        // Unsided entries accept inputs on any sides and in any order (here x1 and z1), and a bare
        // species matches a namespaced one.
        FusionRecipeMatchResult exact = registry.matchResult(snap("x1 cobblemon:squirtle", "z1 charmander"));
        assertEquals(FusionRecipeMatchState.EXACT, exact.state());
        assertEquals(duo, exact.recipe().orElseThrow());
        assertEquals(FusionRecipeMatchState.PARTIAL, registry.classify(snap("y1 cobblemon:charmander")));
        // A second input that fits no remaining entry turns the whole set into NONE, not PARTIAL.
        assertEquals(FusionRecipeMatchState.NONE, registry.classify(snap("x1 cobblemon:charmander", "y1 cobblemon:bulbasaur")));
        assertEquals(FusionRecipeMatchState.NONE, registry.classify(snap()));

        // A "*" entry listed first leaves the only input that a specific entry fits to that entry.
        FusionRecipeRegistry wildcardFirst = registry(recipe("any", "cobblemon:eevee", in(null, "*"), in(null, "pikachu")));
        assertEquals(FusionRecipeMatchState.EXACT, wildcardFirst.classify(snap("x1 cobblemon:pikachu", "y1 cobblemon:ditto")));
    }

    @Test
    void sidedRecipePinsEachSpeciesToItsSide() {
        FusionRecipeRegistry registry = registry(recipe("trio", "cobblemon:venusaur",
                in("x1", "bulbasaur"), in("y1", "charmander"), in("z1", "squirtle")));

        assertEquals(FusionRecipeMatchState.EXACT,
                registry.classify(snap("x1 cobblemon:bulbasaur", "y1 cobblemon:charmander", "z1 cobblemon:squirtle")));
        assertEquals(FusionRecipeMatchState.PARTIAL, registry.classify(snap("x1 cobblemon:bulbasaur", "z1 cobblemon:squirtle")));
        // The right species on swapped sides gives NONE, so a side is compared along with its
        // species.
        assertEquals(FusionRecipeMatchState.NONE, registry.classify(snap("x1 cobblemon:charmander", "y1 cobblemon:bulbasaur")));
    }

    @Test
    void aspectsAreReadFromFormAndAspectTokens() {
        FusionRecipeRegistry registry = registry(recipe("alolan", "cobblemon:ninetales",
                new FusionRecipeInput("x1", "vulpix", "*", List.of("Alolan", "shiny"), null, null), in("y1", "ditto")));

        // The recipe's Alolan and shiny match the form:alolan and aspect:shiny tokens regardless
        // of case. Without aspect:shiny, one aspect is unmet and the result is NONE.
        assertEquals(FusionRecipeMatchState.EXACT,
                registry.classify(snap("x1 cobblemon:vulpix form:alolan level:25 aspect:shiny", "y1 cobblemon:ditto")));
        assertEquals(FusionRecipeMatchState.NONE,
                registry.classify(snap("x1 cobblemon:vulpix form:alolan level:25", "y1 cobblemon:ditto")));
    }

    @Test
    void inputSpecTokensMustAllBePresent() {
        FusionRecipeRegistry registry = registry(recipe("spec", "cobblemon:raichu",
                new FusionRecipeInput("x1", "pikachu", "form:alolan aspect:shiny", List.of(), null, null), in("y1", "ditto")));

        // Extra snapshot tokens such as level:25 do not matter; only the recipe spec's tokens must
        // all appear.
        assertEquals(FusionRecipeMatchState.EXACT,
                registry.classify(snap("x1 cobblemon:pikachu form:alolan level:25 aspect:shiny", "y1 cobblemon:ditto")));
        assertEquals(FusionRecipeMatchState.NONE,
                registry.classify(snap("x1 cobblemon:pikachu form:alolan level:25", "y1 cobblemon:ditto")));
    }

    @Test
    void levelBoundsAreInclusiveAndNeedALevel() {
        FusionRecipeRegistry registry = registry(recipe("lvl", "cobblemon:raichu",
                new FusionRecipeInput(null, "pikachu", "*", List.of(), 10, 20), in(null, "ditto")));

        // Both key:value and key=value are read, and 10 and 20 sit exactly on the bounds. Each
        // spec is passed as the assertion message so that a failure names it.
        for (String spec : List.of("default level:10", "level=20")) {
            assertEquals(FusionRecipeMatchState.EXACT, registry.classify(snap("x1 pikachu " + spec, "y1 ditto")), spec);
        }
        // A spec with no level fails a bounded input; it does not pass by default.
        for (String spec : List.of("default lvl:9", "level:21", "default")) {
            assertEquals(FusionRecipeMatchState.NONE, registry.classify(snap("x1 pikachu " + spec, "y1 ditto")), spec);
        }
    }

    @Test
    void configOverridesDatapackWhichOverridesDefaults() {
        FusionRecipeRegistry registry = registry(recipe("r", "cobblemon:a", in(null, "b"), in(null, "c")));
        registry.replaceDatapackRecipes(List.of(recipe("r", "cobblemon:datapack", in(null, "b"), in(null, "c"))));
        registry.replaceConfigRecipes(List.of(recipe("r", "cobblemon:config", in(null, "b"), in(null, "c"))));
        FusionInputSnapshot inputs = snap("x1 b", "y1 c");

        // One id shared across three layers counts as a single recipe.
        assertEquals(1, registry.recipeCount());
        assertEquals("cobblemon:config", resultOf(registry, inputs));
        // An empty list clears the layer, and the recipe with the same id in the next layer down
        // takes over.
        registry.replaceConfigRecipes(List.of());
        assertEquals("cobblemon:datapack", resultOf(registry, inputs));
        registry.replaceDatapackRecipes(List.of());
        assertEquals("cobblemon:a", resultOf(registry, inputs));
    }

    private static String resultOf(FusionRecipeRegistry registry, FusionInputSnapshot inputs) {
        return registry.matchResult(inputs).recipe().orElseThrow().results().get(0).speciesId();
    }
}
