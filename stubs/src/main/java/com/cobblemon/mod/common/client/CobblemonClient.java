// Stand-in for Cobblemon's CobblemonClient: the client's storage.
package com.cobblemon.mod.common.client;

import com.cobblemon.mod.common.client.storage.ClientStorageManager;

public final class CobblemonClient {
    public static final CobblemonClient INSTANCE = new CobblemonClient();
    private final ClientStorageManager storage = new ClientStorageManager();

    private CobblemonClient() {
    }

    public ClientStorageManager getStorage() {
        return storage;
    }
}
