/*
 * Row of fusion_controller: world, packed output position and timestamps.
 */
package org.cybelor.pokefusion.db.model;

public record FusionControllerRecord(
        String controllerId,
        String worldId,
        long outputPosLong,
        long createdAt,
        long updatedAt
) {
}
