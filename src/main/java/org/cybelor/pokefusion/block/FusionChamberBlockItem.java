/*
 * Lets the fusion chamber item move its placement target to a spot ahead of the player by building
 * a replacement UseOnContext aimed at that spot. On the server, Pokémon entities there are cleared
 * through FusionChamberBlock before placing. If the spot is occupied, there is no player, or the
 * redirected placement does not consume the action, the normal click-based placement runs instead.
 */
package org.cybelor.pokefusion.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class FusionChamberBlockItem extends BlockItem {
    /**
     * Counted in blocks from the player's own block position along the horizontal facing; a player
     * standing at x=0 facing east targets x=10.
     */
    private static final int FORWARD_PLACEMENT_DISTANCE = 10;

    public FusionChamberBlockItem(FusionChamberBlock block, Item.Properties settings) {
        super(block, settings);
    }

    // Tries to place the chamber a fixed distance ahead of the player, falling back to normal placement.
    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Without a player, such as automated use, there is no facing to aim from.
        if (context.getPlayer() == null) {
            return super.useOn(context);
        }

        Direction facing = context.getPlayer().getDirection();
        BlockPos targetPos = context.getPlayer().blockPosition().relative(facing, FORWARD_PLACEMENT_DISTANCE);
        BlockState targetState = context.getLevel().getBlockState(targetPos);

        // Only air or replaceable blocks qualify, because vanilla placement puts the block at the
        // clicked position only when that block can be replaced.
        if (!targetState.isAir() && !targetState.canBeReplaced()) {
            return super.useOn(context);
        }

        // A hit on the top face at the centre of the target, with inside=false, makes the
        // superclass treat targetPos itself as the clicked, replaceable block.
        BlockHitResult redirectedHit = new BlockHitResult(Vec3.atCenterOf(targetPos), Direction.UP, targetPos, false);
        UseOnContext redirectedContext = new UseOnContext(context.getLevel(), context.getPlayer(), context.getHand(),
            context.getItemInHand(), redirectedHit);

        if (context.getLevel() instanceof ServerLevel serverWorld) {
            FusionChamberBlock.clearPokemonEntitiesForPlacement(serverWorld, targetPos);
        }

        InteractionResult redirectedResult = super.useOn(redirectedContext);
        // A failed redirected attempt, for example a denied placement, falls back to placing
        // against the block actually clicked.
        if (redirectedResult.consumesAction()) {
            return redirectedResult;
        }

        return super.useOn(context);
    }
}
