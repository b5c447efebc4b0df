/*
 * Row of fusion_machine_state: a controller's status, input count and output presence.
 */
package org.cybelor.pokefusion.db.model;

public record FusionMachineStateRecord(
        String controllerId,
        String worldId,
        long outputPosLong,
        FusionMachineStatus machineStatus,
        int inputCount,
        boolean hasOutput,
        long updatedAt
) {
}
