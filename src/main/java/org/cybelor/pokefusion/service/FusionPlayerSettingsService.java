/*
 * Keeps per-player fusion settings: a preferred party slot persisted in the overworld's saved
 * data, plus in-memory pending return slots kept per player and per Pokemon UUID. Slot values are
 * clamped into 1 to 6 both when stored and when read, while -1 marks no pending slot. Persistent
 * reads and writes go through getState, which fetches or creates the saved-data entry on each
 * call; the setters mark it dirty so the world save writes it out. Pending return slots live only
 * in this object's maps and are never written to saved data.
 */
package org.cybelor.pokefusion.service;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;

public final class FusionPlayerSettingsService {
    /**
     * Key under which the overworld's data storage keeps this state.
     */
    private static final String STATE_KEY = "cobblemonpokefusion_player_settings";
    private static final int MIN_SLOT = 1;
    private static final int MAX_SLOT = 6;
    /**
     * Returned when nothing is pending; it lies outside 1..6, so it never collides with a real
     * slot.
     */
    private static final int NO_PENDING_SLOT = -1;

    /**
     * Tells the data storage how to create an empty state or load one from NBT.
     */
    private static final SavedData.Factory<FusionPlayerSettingsState> STATE_TYPE = new SavedData.Factory<>(
        FusionPlayerSettingsState::new,
        FusionPlayerSettingsState::fromNbt,
        DataFixTypes.LEVEL
    );

    /**
     * Per-player pending return slot, held in memory only.
     */
    private final Map<UUID, Integer> pendingReturnSlots = new HashMap<>();
    /**
     * Per player, maps a Pokemon UUID string to its pending return slot; a player's inner map is
     * removed once it empties.
     */
    private final Map<UUID, Map<String, Integer>> pendingPokemonReturnSlots = new HashMap<>();

    /**
     * Falls back to slot 1 for a null player, a missing saved state, or a player with no stored
     * preference.
     */
    public int getPreferredSlot(ServerPlayer player) {
        if (player == null) {
            return MIN_SLOT;
        }

        FusionPlayerSettingsState state = getState(player);
        if (state == null) {
            return MIN_SLOT;
        }

        return state.getPreferredSlot(player.getUUID());
    }

    public void setPreferredSlot(ServerPlayer player, int slot) {
        if (player == null) {
            return;
        }

        FusionPlayerSettingsState state = getState(player);
        if (state == null) {
            return;
        }

        UUID playerUuid = player.getUUID();
        state.setPreferredSlot(playerUuid, normalizePreferredSlot(slot));
        state.setDirty();
    }

    /**
     * Works like setPreferredSlot but skips the write and the dirty mark when the clamped slot
     * already matches, so repeated syncs cause no save; a stored 6 and a synced 9 both normalize
     * to 6, so nothing changes.
     */
    public void updatePreferredSlotFromClientSync(ServerPlayer player, int slot) {
        if (player == null) {
            return;
        }

        FusionPlayerSettingsState state = getState(player);
        if (state == null) {
            return;
        }

        UUID playerUuid = player.getUUID();
        int normalizedSlot = normalizePreferredSlot(slot);
        if (state.getPreferredSlot(playerUuid) == normalizedSlot) {
            return;
        }

        state.setPreferredSlot(playerUuid, normalizedSlot);
        state.setDirty();
    }

    /**
     * Values are stored clamped, so this clamp only guards the read; -1 means nothing is pending.
     */
    public int getPendingReturnSlot(ServerPlayer player) {
        if (player == null) {
            return NO_PENDING_SLOT;
        }

        Integer slot = pendingReturnSlots.get(player.getUUID());
        if (slot == null) {
            return NO_PENDING_SLOT;
        }

        return normalizePreferredSlot(slot);
    }

    public void setPendingReturnSlot(ServerPlayer player, int slot) {
        if (player == null) {
            return;
        }

        pendingReturnSlots.put(player.getUUID(), normalizePreferredSlot(slot));
    }

    public void clearPendingReturnSlot(ServerPlayer player) {
        if (player == null) {
            return;
        }

        pendingReturnSlots.remove(player.getUUID());
    }

    /**
     * Looks up by player, then by exact Pokemon UUID string; a miss at either level returns -1.
     */
    public int getPendingReturnSlotForPokemon(ServerPlayer player, String pokemonUuid) {
        if (player == null || pokemonUuid == null || pokemonUuid.isBlank()) {
            return NO_PENDING_SLOT;
        }

        Map<String, Integer> playerSlots = pendingPokemonReturnSlots.get(player.getUUID());
        if (playerSlots == null) {
            return NO_PENDING_SLOT;
        }

        Integer slot = playerSlots.get(pokemonUuid);
        if (slot == null) {
            return NO_PENDING_SLOT;
        }

        return normalizePreferredSlot(slot);
    }

    public void setPendingReturnSlotForPokemon(ServerPlayer player, String pokemonUuid, int slot) {
        if (player == null || pokemonUuid == null || pokemonUuid.isBlank()) {
            return;
        }

        pendingPokemonReturnSlots
            .computeIfAbsent(player.getUUID(), ignored -> new HashMap<>())
            .put(pokemonUuid, normalizePreferredSlot(slot));
    }

    /**
     * Drops the player's inner map once it becomes empty, so players with nothing pending leave no
     * entry behind.
     */
    public void clearPendingReturnSlotForPokemon(ServerPlayer player, String pokemonUuid) {
        if (player == null || pokemonUuid == null || pokemonUuid.isBlank()) {
            return;
        }

        Map<String, Integer> playerSlots = pendingPokemonReturnSlots.get(player.getUUID());
        if (playerSlots == null) {
            return;
        }

        playerSlots.remove(pokemonUuid);
        if (playerSlots.isEmpty()) {
            pendingPokemonReturnSlots.remove(player.getUUID());
        }
    }

    /**
     * Clamps any slot into 1..6 rather than rejecting it, e.g. 0 becomes 1 and 9 becomes 6.
     */
    public int normalizePreferredSlot(int slot) {
        return clampSlot(slot);
    }

    // Settings are persisted in the overworld's saved data
    private FusionPlayerSettingsState getState(ServerPlayer player) {
        // Null when the player has no server or the server has no overworld; callers then fall
        // back to defaults or skip the write.
        MinecraftServer server = player.getServer();
        if (server == null) {
            return null;
        }

        ServerLevel overworld = server.overworld();
        if (overworld == null) {
            return null;
        }

        // Loads the entry from disk on first use or creates an empty one, and returns that same
        // instance on later calls.
        return overworld.getDataStorage().computeIfAbsent(STATE_TYPE, STATE_KEY);
    }

    private int clampSlot(int slot) {
        return Math.max(MIN_SLOT, Math.min(MAX_SLOT, slot));
    }

    /**
     * Saved-data payload holding preferred slots and manual-preference flags, both keyed by player
     * UUID.
     */
    private static final class FusionPlayerSettingsState extends SavedData {
        private final Map<UUID, Integer> preferredSlots = new HashMap<>();
        private final Map<UUID, Boolean> manualSlotPreference = new HashMap<>();

        /**
         * Rebuilds state from the players and manual_slot_preference compounds; keys that are not
         * valid UUIDs are skipped, and a missing compound reads as empty, so it adds no entries.
         */
        private static FusionPlayerSettingsState fromNbt(CompoundTag nbt, HolderLookup.Provider registries) {
            FusionPlayerSettingsState state = new FusionPlayerSettingsState();
            CompoundTag players = nbt.getCompound("players");

            for (String key : players.getAllKeys()) {
                try {
                    UUID playerUuid = UUID.fromString(key);
                    state.preferredSlots.put(playerUuid, clampSlot(players.getInt(key)));
                } catch (IllegalArgumentException ignored) {
                }
            }

            CompoundTag manual = nbt.getCompound("manual_slot_preference");
            for (String key : manual.getAllKeys()) {
                try {
                    UUID playerUuid = UUID.fromString(key);
                    state.manualSlotPreference.put(playerUuid, manual.getBoolean(key));
                } catch (IllegalArgumentException ignored) {
                }
            }

            return state;
        }

        private int getPreferredSlot(UUID playerUuid) {
            // Clamps again on read, so a value outside 1..6 never gets out.
            return clampSlot(preferredSlots.getOrDefault(playerUuid, MIN_SLOT));
        }

        private void setPreferredSlot(UUID playerUuid, int slot) {
            preferredSlots.put(playerUuid, clampSlot(slot));
        }

        private boolean hasManualSlotPreference(UUID playerUuid) {
            return manualSlotPreference.getOrDefault(playerUuid, false);
        }

        private void setManualSlotPreference(UUID playerUuid, boolean manual) {
            manualSlotPreference.put(playerUuid, manual);
        }

        /**
         * Writes clamped slots under players; only flags that are true go under
         * manual_slot_preference, so false and absent both reload as false.
         */
        @Override
        public CompoundTag save(CompoundTag nbt, HolderLookup.Provider registries) {
            CompoundTag players = new CompoundTag();
            for (Map.Entry<UUID, Integer> entry : preferredSlots.entrySet()) {
                players.putInt(entry.getKey().toString(), clampSlot(entry.getValue()));
            }

            nbt.put("players", players);

            CompoundTag manual = new CompoundTag();
            for (Map.Entry<UUID, Boolean> entry : manualSlotPreference.entrySet()) {
                if (entry.getValue() != null && entry.getValue()) {
                    manual.putBoolean(entry.getKey().toString(), true);
                }
            }

            nbt.put("manual_slot_preference", manual);
            return nbt;
        }

        /**
         * Copy of the outer clampSlot, needed because the static fromNbt has no outer instance
         * whose method it could call.
         */
        private static int clampSlot(int slot) {
            return Math.max(MIN_SLOT, Math.min(MAX_SLOT, slot));
        }
    }
}
