/*
 * Bridges fusion logic to a player's Cobblemon party: it reads party Pokemon into
 * StoredPartyPokemon snapshots, removes them by slot or UUID, and places deserialized Pokemon into
 * empty slots. Callers pass one-based slots 1 to 6, which toSlotIndex turns into zero-based
 * indexes; an out-of-range slot yields null, false or -1 rather than an exception. Each public
 * method fetches the party store from Cobblemon's storage again, so no party state is held between
 * calls. A snapshot carries the UUID and NBT text that the UUID-guarded remove and the insert
 * methods accept back, so a caller can read, remove, then reinsert the same Pokemon.
 */
package org.cybelor.pokefusion.service;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.party.PartyPosition;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

public final class CobblemonPartyAdapter {
    /**
     * One-based bounds of the six party slots; MAX_SLOT also bounds the zero-based scan loops,
     * which visit indexes 0 to 5.
     */
    private static final int MIN_SLOT = 1;
    private static final int MAX_SLOT = 6;

    /**
     * Does all NBT conversion and species extraction; it is required non-null at construction, so
     * later calls need no check.
     */
    private final CobblemonPokemonSerialization pokemonSerialization;

    public CobblemonPartyAdapter(CobblemonPokemonSerialization pokemonSerialization) {
        this.pokemonSerialization = Objects.requireNonNull(pokemonSerialization, "pokemonSerialization");
    }

    /**
     * Returns null when the slot is out of range, the party store is missing, the slot is empty,
     * or the Pokemon cannot be serialized or has no species id.
     */
    public StoredPartyPokemon getPokemonAtConfiguredSlot(ServerPlayer player, int slotOneBased) {
        int slotIndex = toSlotIndex(slotOneBased);
        if (slotIndex < 0) {
            return null;
        }

        PlayerPartyStore storage = Cobblemon.INSTANCE.getStorage().getParty(player);
        if (storage == null) {
            return null;
        }

        return readStoredPokemonAtSlot(player, storage, slotIndex);
    }

    /**
     * Scans slots 1 to 6 in order and returns the first full snapshot; a Pokemon that fails
     * serialization is skipped rather than ending the scan.
     */
    public StoredPartyPokemon getFirstAvailablePokemon(ServerPlayer player) {
        if (player == null) {
            return null;
        }

        PlayerPartyStore storage = Cobblemon.INSTANCE.getStorage().getParty(player);
        if (storage == null) {
            return null;
        }

        for (int slotIndex = 0; slotIndex < MAX_SLOT; slotIndex++) {
            StoredPartyPokemon stored = readStoredPokemonAtSlot(player, storage, slotIndex);
            if (stored != null) {
                return stored;
            }
        }

        return null;
    }

    /**
     * Builds a snapshot only when serialization and species extraction both succeed; the index is
     * stored back as a one-based slot, e.g. index 2 becomes slot 3, and a missing UUID becomes an
     * empty string.
     */
    private StoredPartyPokemon readStoredPokemonAtSlot(ServerPlayer player, PlayerPartyStore storage, int slotIndex) {

        Pokemon pokemon = getPokemonAtSlot(storage, slotIndex);
        if (pokemon == null) {
            return null;
        }

        Optional<String> serialized = pokemonSerialization.serializePokemon(player, pokemon);
        if (serialized.isEmpty()) {
            return null;
        }

        String speciesId = pokemonSerialization.extractSpeciesId(pokemon);
        if (speciesId.isBlank()) {
            return null;
        }

        String pokemonUuid = pokemon.getUuid() == null ? "" : pokemon.getUuid().toString();
        return new StoredPartyPokemon(
            slotIndex + 1,
            pokemonUuid,
            speciesId,
            serialized.get(),
            pokemonSerialization.deriveInputSpec(pokemon)
        );
    }

    /**
     * Removes without a UUID guard and discards whether the removal happened.
     */
    public void removePokemonAtConfiguredSlot(ServerPlayer player, int slotOneBased) {
        removePokemonAtConfiguredSlot(player, slotOneBased, null);
    }

    /**
     * Returns the store's removal result, or false when the slot is invalid or empty, or holds a
     * Pokemon other than expectedPokemonUuid; a null or blank expected UUID skips the check.
     */
    public boolean removePokemonAtConfiguredSlot(ServerPlayer player, int slotOneBased, String expectedPokemonUuid) {
        int slotIndex = toSlotIndex(slotOneBased);
        if (slotIndex < 0) {
            return false;
        }

        PlayerPartyStore storage = Cobblemon.INSTANCE.getStorage().getParty(player);
        if (storage == null) {
            return false;
        }

        Pokemon current = getPokemonAtSlot(storage, slotIndex);
        if (current == null) {
            return false;
        }

        // Only remove when the slot still holds the expected Pokemon, if one was given
        if (expectedPokemonUuid != null && !expectedPokemonUuid.isBlank()) {
            // A Pokemon with no UUID compares as an empty string, so it can never match a
            // non-blank expected UUID.
            String currentUuid = current.getUuid() == null ? "" : current.getUuid().toString();
            if (!expectedPokemonUuid.equals(currentUuid)) {
                return false;
            }
        }

        return storage.remove(new PartyPosition(slotIndex));
    }

    /**
     * Removes the first slot whose Pokemon's UUID string equals pokemonUuid exactly, with case
     * counting; Pokemon without a UUID are skipped.
     */
    public boolean removePokemonByUuidFromParty(ServerPlayer player, String pokemonUuid) {
        if (player == null || pokemonUuid == null || pokemonUuid.isBlank()) {
            return false;
        }

        PlayerPartyStore storage = Cobblemon.INSTANCE.getStorage().getParty(player);
        if (storage == null) {
            return false;
        }

        for (int slotIndex = 0; slotIndex < MAX_SLOT; slotIndex++) {
            Pokemon current = getPokemonAtSlot(storage, slotIndex);
            if (current == null || current.getUuid() == null) {
                continue;
            }

            if (pokemonUuid.equals(current.getUuid().toString())) {
                return storage.remove(new PartyPosition(slotIndex));
            }
        }

        return false;
    }

    /**
     * Same scan as removePokemonByUuidFromParty but reports the one-based slot, e.g. a match at
     * index 4 returns 5, and -1 when nothing matches or the input is missing.
     */
    public int findSlotOneBasedByPokemonUuid(ServerPlayer player, String pokemonUuid) {
        if (player == null || pokemonUuid == null || pokemonUuid.isBlank()) {
            return -1;
        }

        PlayerPartyStore storage = Cobblemon.INSTANCE.getStorage().getParty(player);
        if (storage == null) {
            return -1;
        }

        for (int slotIndex = 0; slotIndex < MAX_SLOT; slotIndex++) {
            Pokemon current = getPokemonAtSlot(storage, slotIndex);
            if (current == null || current.getUuid() == null) {
                continue;
            }

            if (pokemonUuid.equals(current.getUuid().toString())) {
                return slotIndex + 1;
            }
        }

        return -1;
    }

    /**
     * Deserializes before fetching the store so bad NBT fails without touching the party; refuses
     * an occupied slot instead of overwriting it, and turns any exception from the store's set
     * into false.
     */
    public boolean insertIntoConfiguredSlot(ServerPlayer player, int slotOneBased, String pokemonNbt) {
        int slotIndex = toSlotIndex(slotOneBased);
        if (slotIndex < 0) {
            return false;
        }

        Optional<Pokemon> deserialized = pokemonSerialization.deserializePokemon(player, pokemonNbt);
        if (deserialized.isEmpty()) {
            return false;
        }

        PlayerPartyStore storage = Cobblemon.INSTANCE.getStorage().getParty(player);
        if (storage == null) {
            return false;
        }

        if (getPokemonAtSlot(storage, slotIndex) != null) {
            return false;
        }

        try {
            storage.set(new PartyPosition(slotIndex), deserialized.get());
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Runs the same checks as insertIntoConfiguredSlot in the same order but never writes; it only
     * reports whether the slot is empty, and the deserialized Pokemon is discarded.
     */
    public boolean canInsertIntoConfiguredSlot(ServerPlayer player, int slotOneBased, String pokemonNbt) {
        int slotIndex = toSlotIndex(slotOneBased);
        if (slotIndex < 0) {
            return false;
        }

        Optional<Pokemon> deserialized = pokemonSerialization.deserializePokemon(player, pokemonNbt);
        if (deserialized.isEmpty()) {
            return false;
        }

        PlayerPartyStore storage = Cobblemon.INSTANCE.getStorage().getParty(player);
        if (storage == null) {
            return false;
        }

        return getPokemonAtSlot(storage, slotIndex) == null;
    }

    /**
     * Maps slot 1..6 to index 0..5; anything else, such as 0 or 7, gives -1, which each caller
     * treats as a rejection.
     */
    private int toSlotIndex(int slotOneBased) {
        if (slotOneBased < MIN_SLOT || slotOneBased > MAX_SLOT) {
            return -1;
        }
        return slotOneBased - 1;
    }

    /**
     * Treats any exception from the store's get as an empty slot, so callers only need a null
     * check.
     */
    private Pokemon getPokemonAtSlot(PlayerPartyStore storage, int slotIndex) {
        try {
            return storage.get(slotIndex);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Snapshot of one party Pokemon: one-based slot, UUID string (empty if none), lowercase
     * namespaced species id, SNBT text and the derived input spec.
     */
    public record StoredPartyPokemon(int slotOneBased, String pokemonUuid, String speciesId, String pokemonNbt, String inputSpec) {}
}
