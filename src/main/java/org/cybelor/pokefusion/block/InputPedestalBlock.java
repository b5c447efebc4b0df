/*
 * Makes the input-side pedestal: each placed block gets its own InputPedestalBlockEntity, and
 * server-side use is forwarded to the shared FusionPedestalLogic instance through its
 * handleInputUse method. The rest of the pedestal behaviour comes from PokemonPedestalBlock.
 */
package org.cybelor.pokefusion.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.cybelor.pokefusion.block.entity.InputPedestalBlockEntity;
import org.cybelor.pokefusion.logic.FusionPedestalLogic;

public final class InputPedestalBlock extends PokemonPedestalBlock {
    public static final MapCodec<InputPedestalBlock> CODEC = simpleCodec(InputPedestalBlock::new);

    public InputPedestalBlock(BlockBehaviour.Properties settings) {
        super(settings);
    }

    @Override
    protected MapCodec<? extends InputPedestalBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new InputPedestalBlockEntity(pos, state);
    }

    @Override
    protected boolean handleUse(ServerLevel world, BlockPos pos, ServerPlayer player) {
        return FusionPedestalLogic.get().handleInputUse(world, pos, player);
    }
}
