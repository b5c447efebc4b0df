package org.cybelor.pokefusion.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Base of the legacy input and output pedestals. Each carries its own pedestal block entity, and a
 * server-side click goes to the subclass's handleUse.
 */
public abstract class PokemonPedestalBlock extends Block implements EntityBlock {
    protected PokemonPedestalBlock(BlockBehaviour.Properties settings) {
        super(settings);
    }

    protected abstract boolean handleUse(ServerLevel world, BlockPos pos, ServerPlayer player);

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player, BlockHitResult hit) {
        // The client only reports success, as for the chamber; the server decides what the click
        // does.
        if (world.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        if (world instanceof ServerLevel serverWorld && player instanceof ServerPlayer serverPlayer) {
            // A declined use still consumes the click, so it is not passed on.
            return handleUse(serverWorld, pos, serverPlayer) ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
        }

        return InteractionResult.PASS;
    }
}
