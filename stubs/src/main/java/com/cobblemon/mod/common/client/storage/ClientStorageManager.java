// Stand-in for Cobblemon's ClientStorageManager: the party slot the client has selected.
package com.cobblemon.mod.common.client.storage;

public final class ClientStorageManager {
    private int selectedSlot = -1;

    /** Zero-based; -1 when none is selected. */
    public int getSelectedSlot() {
        return selectedSlot;
    }

    public void setSelectedSlot(int selectedSlot) {
        this.selectedSlot = selectedSlot;
    }
}
