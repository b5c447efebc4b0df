/*
 * Makes an invisible, solid full-cube block that forwards a player's bare-hand right-click to the
 * fusion chamber. On the server it finds the nearest chamber controller within 16 blocks and
 * passes that position and the player to FusionChamberBlock.handleOrderedInteraction. The client
 * only reports success so the interaction is acknowledged locally while the server does the work.
 */
package org.cybelor.pokefusion.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FusionTankInteractionBlock extends Block {
    public static final MapCodec<FusionTankInteractionBlock> CODEC = simpleCodec(FusionTankInteractionBlock::new);
    private static final VoxelShape FULL_SHAPE = Shapes.block();

    public FusionTankInteractionBlock(BlockBehaviour.Properties settings) {
        super(settings);
    }

    @Override
    protected MapCodec<? extends FusionTankInteractionBlock> codec() {
        return CODEC;
    }

    /**
     * Nothing is drawn for this block, but its full-cube outline and collision remain, so it can
     * still be clicked and stood against.
     */
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return FULL_SHAPE;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return FULL_SHAPE;
    }

    /**
     * Letting skylight through keeps the invisible block from casting a dark patch.
     */
    @Override
    public boolean propagatesSkylightDown(BlockState state, BlockGetter world, BlockPos pos) {
        return true;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player, BlockHitResult hit) {
        if (world.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        if (world instanceof ServerLevel serverWorld && player instanceof ServerPlayer serverPlayer) {
            // A null result means no controller lies within 16 blocks, so the click passes on to
            // other handlers.
            BlockPos controllerPos = FusionChamberBlock.findNearestController(serverWorld, pos, 16);
            if (controllerPos == null) {
                return InteractionResult.PASS;
            }

            boolean handled = FusionChamberBlock.handleOrderedInteraction(serverWorld, controllerPos, serverPlayer);
            // The click is consumed whether or not the chamber handled it, so it never falls
            // through to other use handling; only a handled interaction reports SUCCESS.
            return handled ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
        }

        // Reached only if the server-side level or player is not the expected server type.
        return InteractionResult.PASS;
    }
}
