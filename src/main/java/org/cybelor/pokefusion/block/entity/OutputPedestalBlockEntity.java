/*
 * Adds a controller id hint to the shared pedestal state and saves it under the "controller_hint"
 * tag, after the base fields. A null hint becomes the empty string, and setChanged runs only on a
 * real change. Changing the hint sends no block update by itself. The hint still reaches clients
 * whenever the inherited update tag is next sent, because that tag contains the full saved data.
 */
package org.cybelor.pokefusion.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public final class OutputPedestalBlockEntity extends PokemonPedestalBlockEntity {
    private String controllerIdHint = "";

    public OutputPedestalBlockEntity(BlockPos pos, BlockState state) {
        super(FusionBlockEntities.OUTPUT_PEDESTAL.get(), pos, state);
    }

    public String getControllerIdHint() {
        return controllerIdHint;
    }

    public void setControllerIdHint(String controllerIdHint) {
        String normalizedHint = controllerIdHint == null ? "" : controllerIdHint;
        if (this.controllerIdHint.equals(normalizedHint)) {
            return;
        }
        this.controllerIdHint = normalizedHint;
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag nbt, HolderLookup.Provider registries) {
        super.saveAdditional(nbt, registries);
        nbt.putString("controller_hint", controllerIdHint);
    }

    @Override
    protected void loadAdditional(CompoundTag nbt, HolderLookup.Provider registries) {
        super.loadAdditional(nbt, registries);
        controllerIdHint = nbt.getString("controller_hint");
    }
}
