/*
 * Holds one weighted fusion result, trimming species and spec text and turning null into empty.
 */
package org.cybelor.pokefusion.recipe;

public record FusionRecipeResult(String speciesId, int weight, Integer level, String pokemonSpec) {
    public FusionRecipeResult {
        speciesId = speciesId == null ? "" : speciesId.trim();
        pokemonSpec = pokemonSpec == null ? "" : pokemonSpec.trim();
    }

    /**
     * A blank spec falls back to the species id.
     */
    public String effectiveSpec() {
        return this.pokemonSpec.isBlank() ? this.speciesId : this.pokemonSpec;
    }
}
