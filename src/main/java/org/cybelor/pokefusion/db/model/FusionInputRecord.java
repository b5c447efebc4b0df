/*
 * Row of fusion_input: one side's Pokemon, block position, owner, species and serialized data.
 */
package org.cybelor.pokefusion.db.model;

public record FusionInputRecord(
        String controllerId,
        String side,
        long blockPosLong,
        String ownerUuid,
        String pokemonUuid,
        String speciesId,
        String inputSpec,
        String pokemonNbt,
        long updatedAt
) {
}
