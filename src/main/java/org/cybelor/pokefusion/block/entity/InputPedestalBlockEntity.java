/*
 * Adds a side label to the shared pedestal state and stores it under the "input_side" tag, after
 * the fields the base class saves. The setter turns null into an empty string. It marks the entity
 * changed only when the value really differs, so repeated identical calls cause no extra save.
 */
package org.cybelor.pokefusion.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public final class InputPedestalBlockEntity extends PokemonPedestalBlockEntity {
    private String side = "";

    public InputPedestalBlockEntity(BlockPos pos, BlockState state) {
        super(FusionBlockEntities.INPUT_PEDESTAL.get(), pos, state);
    }

    public String getSide() {
        return side;
    }

    public void setSide(String side) {
        String normalizedSide = side == null ? "" : side;
        if (this.side.equals(normalizedSide)) {
            return;
        }
        this.side = normalizedSide;
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag nbt, HolderLookup.Provider registries) {
        super.saveAdditional(nbt, registries);
        nbt.putString("input_side", side);
    }

    @Override
    protected void loadAdditional(CompoundTag nbt, HolderLookup.Provider registries) {
        super.loadAdditional(nbt, registries);
        // A tag without this key reads back as an empty string, which matches the field's default.
        side = nbt.getString("input_side");
    }
}
