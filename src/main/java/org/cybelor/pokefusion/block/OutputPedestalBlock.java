/*
 * Defines the output pedestal block of the fusion setup. It supplies its own codec and creates an
 * OutputPedestalBlockEntity for each placed block. It routes the server-side use handling of its
 * parent class to the shared fusion logic's output path.
 */
package org.cybelor.pokefusion.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.cybelor.pokefusion.block.entity.OutputPedestalBlockEntity;
import org.cybelor.pokefusion.logic.FusionPedestalLogic;

/**
 * Output pedestal of the fusion multiblock; use is handled as output use.
 */
public final class OutputPedestalBlock extends PokemonPedestalBlock {
    /**
     * Built with simpleCodec, which rebuilds the block from its Properties through this
     * constructor.
     */
    public static final MapCodec<OutputPedestalBlock> CODEC = simpleCodec(OutputPedestalBlock::new);

    public OutputPedestalBlock(BlockBehaviour.Properties settings) {
        super(settings);
    }

    @Override
    protected MapCodec<? extends OutputPedestalBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new OutputPedestalBlockEntity(pos, state);
    }

    @Override
    protected boolean handleUse(ServerLevel world, BlockPos pos, ServerPlayer player) {
        // The boolean from handleOutputUse is passed straight back to the parent's use handling.
        return FusionPedestalLogic.get().handleOutputUse(world, pos, player);
    }
}
