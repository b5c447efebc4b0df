/*
 * Statuses a machine-state row can carry, from empty through ready to degraded.
 */
package org.cybelor.pokefusion.db.model;

public enum FusionMachineStatus {
    EMPTY,
    PARTIAL,
    READY,
    CLAIMED_PENDING_CLEANUP,
    DEGRADED
}
