/*
 * Row of fusion_output: a controller's produced Pokemon, recipe, fingerprint and claimed flag.
 */
package org.cybelor.pokefusion.db.model;

public record FusionOutputRecord(
        String controllerId,
        String recipeId,
        String fingerprint,
        String ownerUuid,
        String pokemonUuid,
        String pokemonNbt,
        boolean claimed,
        long updatedAt
) {
}
