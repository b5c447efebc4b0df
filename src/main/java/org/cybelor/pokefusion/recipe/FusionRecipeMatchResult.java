/*
 * Outcome of recipe matching: a state plus the recipe found, which only the EXACT factory
 * supplies.
 */
package org.cybelor.pokefusion.recipe;

import java.util.Optional;

public record FusionRecipeMatchResult(
        Optional<FusionRecipe> recipe,
        FusionRecipeMatchState state
) {
    /**
     * Null components are replaced with an empty Optional and NONE, so accessors never return
     * null.
     */
    public FusionRecipeMatchResult {
        recipe = recipe == null ? Optional.empty() : recipe;
        state = state == null ? FusionRecipeMatchState.NONE : state;
    }

    public static FusionRecipeMatchResult exact(FusionRecipe recipe) {
        // Optional.of throws on a null recipe.
        return new FusionRecipeMatchResult(Optional.of(recipe), FusionRecipeMatchState.EXACT);
    }

    public static FusionRecipeMatchResult partial() {
        return new FusionRecipeMatchResult(Optional.empty(), FusionRecipeMatchState.PARTIAL);
    }

    public static FusionRecipeMatchResult none() {
        return new FusionRecipeMatchResult(Optional.empty(), FusionRecipeMatchState.NONE);
    }
}
