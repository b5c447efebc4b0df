/*
 * Runs FusionRecipeParser on inline JSON and checks the bundled defaults of the config manager
 * against hand-built records. The expected values fix the parser's rules: alias keys are accepted,
 * species gain a cobblemon: namespace, result specs are rebuilt from level and IV keys, ids come
 * from the file path and array position when absent, invalid recipes and results are dropped
 * silently, and broken JSON throws.
 */
package org.cybelor.pokefusion.recipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonParseException;

import java.io.StringReader;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class FusionRecipeParserTest {
    /**
     * Every parse uses this location, so a derived id starts as ns:foo, which is the path without
     * its folder and .json.
     */
    private static final ResourceLocation FOO = ResourceLocation.fromNamespaceAndPath("ns", "fusions/foo.json");
    /**
     * A recipe body with no opening brace and no id, holding two inputs and one result; callers
     * prefix "{" or an id field.
     */
    private static final String BODY = "\"inputs\":[{\"species\":\"a\"},{\"species\":\"b\"}],\"results\":[{\"species\":\"c\"}]}";

    private static List<FusionRecipe> parse(String json) {
        return new FusionRecipeParser().parse(FOO, new StringReader(json));
    }

    private static List<String> ids(List<FusionRecipe> recipes) {
        return recipes.stream().map(FusionRecipe::id).toList();
    }

    /**
     * The shape of a bundled default result: a namespaced species, with a spec holding the level
     * and all six IVs at 31.
     */
    private static FusionRecipeResult perfect(String species, int weight, int level) {
        return new FusionRecipeResult("cobblemon:" + species, weight, level, species + " level=" + level
                + " hp_iv=31 attack_iv=31 defence_iv=31 special_attack_iv=31 special_defence_iv=31 speed_iv=31");
    }

    /**
     * An input with no constraint: spec "*", no aspects and no level bounds.
     */
    private static FusionRecipeInput any(String side, String species) {
        return new FusionRecipeInput(side, "cobblemon:" + species, "*", List.of(), null, null);
    }

    @Test
    void bundledDefaultsAreTheTwoStarterRecipes() {
        FusionRecipeConfigManager manager = new FusionRecipeConfigManager();
        manager.loadDefaults();

        assertEquals(List.of(
                new FusionRecipe("starter_duo_fire_water",
                        List.of(any(null, "charmander"), any(null, "squirtle")),
                        List.of(perfect("wartortle", 45, 12), perfect("charmeleon", 45, 12), perfect("charizard", 10, 16))),
                new FusionRecipe("starter_trio_kanto",
                        List.of(any("x1", "bulbasaur"), any("y1", "charmander"), any("z1", "squirtle")),
                        List.of(perfect("venusaur", 34, 20), perfect("charizard", 33, 20), perfect("blastoise", 33, 20)))
        ), manager.defaultRecipes());
    }

    @Test
    void aliasKeysFillInputsAndRewriteResultSpecs() {
        FusionRecipe recipe = parse("""
                {"id":"alias",
                 "inputs":[{"species":"Vulpix","side":" X1 ","aspect":"Alolan, shiny","min_lvl":10,"maximumLevel":20},
                           {"name":"ditto","lvl":40,"minLevel":1}],
                 "results":[{"pokemon":"cobblemon:ninetales","forme":"alolan","lvl":30,
                             "ivs":{"atk":20},"atk":3,"minHp":10,"maxHp":25,"spe":5},
                            {"spec":"raichu LEVEL=5 shiny","level":30}]}
                """).get(0);

        // The side is trimmed and lower-cased, the species is namespaced and lower-cased, the
        // aspect is split on commas and trimmed, and min_lvl and maximumLevel act as the bounds.
        assertEquals(List.of(
                new FusionRecipeInput("x1", "cobblemon:vulpix", "*", List.of("alolan", "shiny"), 10, 20),
                // An exact level pins both bounds and hides min/max.
                new FusionRecipeInput(null, "cobblemon:ditto", "*", List.of(), 40, 40)
        ), recipe.inputs());
        // Traced: forme becomes form= and lvl becomes level=. attack_iv is 20 because the ivs map
        // wins over the loose atk of 3. hp_iv is 25, taken from maxHp. The second result's level
        // key replaces its LEVEL=5 token whatever the case. Weight defaults to 1.
        assertEquals(List.of(
                new FusionRecipeResult("cobblemon:ninetales", 1, 30,
                        "ninetales form=alolan level=30 hp_iv=25 attack_iv=20 speed_iv=5"),
                new FusionRecipeResult("cobblemon:raichu", 1, 30, "raichu level=30 shiny")
        ), recipe.results());
    }

    @Test
    void idsAreExplicitOrDerivedFromPathAndArrayPosition() {
        // " a " is trimmed to a, and the bare 5 is skipped. The third array element has no id, so
        // it gets the one-based position suffix _3.
        assertEquals(List.of("a", "ns:foo_3"), ids(parse("{\"recipes\":[{\"id\":\" a \"," + BODY + ",5,{" + BODY + "]}")));
        // A single top-level recipe with no recipes array takes the path id with no suffix.
        assertEquals(List.of("ns:foo"), ids(parse("{" + BODY)));
    }

    @Test
    void invalidRecipesAndResultsAreDropped() {
        List<FusionRecipe> recipes = parse("""
                {"recipes":[
                 {"id":"one_input","inputs":[{"species":"a"}],"results":[{"species":"r"}]},
                 {"id":"four_inputs","inputs":[{"species":"a"},{"species":"b"},{"species":"c"},{"species":"d"}],
                  "results":[{"species":"r"}]},
                 {"id":"no_results","inputs":[{"species":"a"},{"species":"b"}],"results":[]},
                 {"id":"no_positive_weight","inputs":[{"species":"a"},{"species":"b"}],
                  "results":[{"species":"r","weight":0},{"species":"s","weight":-1}]},
                 {"id":"all_wildcards","inputs":[{"species":"*"},{"species":"*","inputSpec":" "}],"results":[{"species":"r"}]},
                 {"id":"no_species","inputs":[{"species":"a"},{"side":"x1"}],"results":[{"species":"r"}]},
                 {"id":"kept","inputs":[{"species":"*","minLevel":5},{"species":"*"}],
                  "results":[{"species":"r","weight":0},{"species":"s","weight":2}]}
                ]}
                """);

        // The recipes are dropped for having one input, four inputs, no results, no positive
        // weight, only wildcard inputs (a blank inputSpec counts as one), or an input without a
        // species. kept survives because a level bound makes a "*" input count as specific.
        assertEquals(List.of("kept"), ids(recipes));
        // Only the zero-weight result is dropped. With no level given, the spec is just the
        // species.
        assertEquals(List.of(new FusionRecipeResult("cobblemon:s", 2, null, "s")), recipes.get(0).results());
    }

    @Test
    void malformedJsonThrows() {
        assertThrows(JsonParseException.class, () -> parse("{\"recipes\":[{\"id\":"));
    }
}
