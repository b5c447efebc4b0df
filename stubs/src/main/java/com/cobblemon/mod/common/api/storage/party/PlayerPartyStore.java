// Stand-in for Cobblemon's PlayerPartyStore: a player's six party slots, saved to and loaded from NBT.
package com.cobblemon.mod.common.api.storage.party;

import java.util.UUID;

import com.cobblemon.mod.common.pokemon.Pokemon;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;

public class PlayerPartyStore {
    public static final int SIZE = 6;
    private final UUID playerUUID;
    private final Pokemon[] slots = new Pokemon[SIZE];

    public PlayerPartyStore(UUID playerUUID) {
        this.playerUUID = playerUUID;
    }

    public UUID getPlayerUUID() {
        return playerUUID;
    }

    /** The Pokemon at a zero-based index, or null; an index outside 0..5 throws. */
    public Pokemon get(int index) {
        return slots[index];
    }

    /** Puts the Pokemon in the slot, replacing what was there, and makes the player its owner. */
    public void set(PartyPosition position, Pokemon pokemon) {
        if (pokemon != null) {
            pokemon.setOwnerUUID(playerUUID);
        }
        slots[position.getSlot()] = pokemon;
    }

    /** True when the slot held a Pokemon. */
    public boolean remove(PartyPosition position) {
        Pokemon removed = slots[position.getSlot()];
        slots[position.getSlot()] = null;
        return removed != null;
    }

    /** Into the first free slot; false when the party is full. */
    public boolean add(Pokemon pokemon) {
        for (int index = 0; index < SIZE; index++) {
            if (slots[index] == null) {
                set(new PartyPosition(index), pokemon);
                return true;
            }
        }
        return false;
    }

    /** Occupied slots as "slot0".."slot5" compounds. */
    public CompoundTag saveToNBT(RegistryAccess registryAccess, CompoundTag nbt) {
        for (int index = 0; index < SIZE; index++) {
            if (slots[index] != null) {
                nbt.put("slot" + index, slots[index].saveToNBT(registryAccess, new CompoundTag()));
            }
        }
        return nbt;
    }

    public PlayerPartyStore loadFromNBT(RegistryAccess registryAccess, CompoundTag nbt) {
        for (int index = 0; index < SIZE; index++) {
            slots[index] = nbt.contains("slot" + index)
                    ? new Pokemon().loadFromNBT(registryAccess, nbt.getCompound("slot" + index))
                    : null;
        }
        return this;
    }
}
