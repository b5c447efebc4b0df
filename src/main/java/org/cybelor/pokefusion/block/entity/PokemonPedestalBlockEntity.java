/*
 * Holds the visual state shared by the input and output pedestals: species id, serialized Pokémon
 * data, occupancy, output readiness and a machine status string. Callers change it through
 * applyVisualState, which normalizes its inputs and returns early when nothing differs. Otherwise
 * it marks the entity for saving, updates the hologram service on the server, and pushes a block
 * update. Clients then receive the new state through getUpdatePacket and getUpdateTag. Removal
 * clears the hologram at this position.
 */
package org.cybelor.pokefusion.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.cybelor.pokefusion.PokeFusionMod;

public abstract class PokemonPedestalBlockEntity extends BlockEntity {
    protected String speciesId = "";
    protected String pokemonNbt = "";
    protected boolean occupied;
    protected boolean outputReady;
    protected String machineStatus = "EMPTY";

    protected PokemonPedestalBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void applyVisualState(
            String speciesId,
            String pokemonNbt,
            boolean occupied,
            boolean outputReady,
            String machineStatus
    ) {
        String normalizedSpeciesId = speciesId == null ? "" : speciesId;
        String normalizedPokemonNbt = pokemonNbt == null ? "" : pokemonNbt;
        // Blank also counts as missing for the status, so "  " becomes "EMPTY". Species and data
        // strings keep any whitespace they are given.
        String normalizedMachineStatus = machineStatus == null || machineStatus.isBlank() ? "EMPTY" : machineStatus;

        // The normalized values are compared with the stored ones, so a repeated call with the
        // same state causes no save, no hologram sync and no network traffic.
        if (this.occupied == occupied
                && this.outputReady == outputReady
                && this.speciesId.equals(normalizedSpeciesId)
                && this.pokemonNbt.equals(normalizedPokemonNbt)
                && this.machineStatus.equals(normalizedMachineStatus)) {
            return;
        }

        this.speciesId = normalizedSpeciesId;
        this.pokemonNbt = normalizedPokemonNbt;
        this.occupied = occupied;
        this.outputReady = outputReady;
        this.machineStatus = normalizedMachineStatus;
        setChanged();

        // Hologram sync runs only on a server level and only when the mod instance exists. It
        // receives the already normalized data, so it never gets null.
        if (level instanceof ServerLevel serverWorld) {
            PokeFusionMod mod = PokeFusionMod.get();
            if (mod != null) {
                mod.pedestalPokemonHologramService().sync(serverWorld, worldPosition, this.pokemonNbt, this.occupied);
            }
        }

        if (level != null) {
            // Passing the unchanged block state as both old and new makes the server resend this
            // block and its entity data to nearby clients, who read it through getUpdatePacket.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    public void clearVisualState() {
        applyVisualState("", "", false, false, "EMPTY");
    }

    @Override
    protected void saveAdditional(CompoundTag nbt, HolderLookup.Provider registries) {
        super.saveAdditional(nbt, registries);
        nbt.putString("species_id", speciesId);
        nbt.putString("pokemon_nbt", pokemonNbt);
        nbt.putBoolean("occupied", occupied);
        nbt.putBoolean("output_ready", outputReady);
        nbt.putString("machine_status", machineStatus);
    }

    @Override
    protected void loadAdditional(CompoundTag nbt, HolderLookup.Provider registries) {
        super.loadAdditional(nbt, registries);
        speciesId = nbt.getString("species_id");
        pokemonNbt = nbt.getString("pokemon_nbt");
        occupied = nbt.getBoolean("occupied");
        outputReady = nbt.getBoolean("output_ready");
        // A tag without this key yields an empty string here. The "EMPTY" fallback applies only
        // inside applyVisualState.
        machineStatus = nbt.getString("machine_status");
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The full saved data, including subclass fields, serves as the client sync payload.
        return saveWithoutMetadata(registries);
    }

    @Override
    public void setRemoved() {
        // Hologram cleanup happens only on the server side. Client-side removal skips it.
        if (level instanceof ServerLevel serverWorld) {
            PokeFusionMod mod = PokeFusionMod.get();
            if (mod != null) {
                mod.pedestalPokemonHologramService().clear(serverWorld, worldPosition);
            }
        }
        super.setRemoved();
    }

    public String getSpeciesId() {
        return speciesId;
    }

    public String getPokemonNbt() {
        return pokemonNbt;
    }

    public boolean isOccupied() {
        return occupied;
    }

    public boolean isOutputReady() {
        return outputReady;
    }

    public String getMachineStatus() {
        return machineStatus;
    }
}
