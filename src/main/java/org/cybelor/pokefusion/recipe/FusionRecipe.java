/*
 * Immutable recipe record holding a trimmed id and copied input and result lists.
 */
package org.cybelor.pokefusion.recipe;

import java.util.List;

public record FusionRecipe(
        String id,
        List<FusionRecipeInput> inputs,
        List<FusionRecipeResult> results
) {
    /**
     * Null id becomes empty and null lists become empty; List.copyOf rejects null elements.
     */
    public FusionRecipe {
        id = id == null ? "" : id.trim();
        inputs = inputs == null ? List.of() : List.copyOf(inputs);
        results = results == null ? List.of() : List.copyOf(results);
    }
}
