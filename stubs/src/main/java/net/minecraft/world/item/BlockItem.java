// Stand-in for Minecraft 1.21.1's BlockItem (Mojang names): places its block as the game does, using one item outside creative.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return place(new BlockPlaceContext(context));
    }

    public InteractionResult place(BlockPlaceContext context) {
        if (!context.canPlace()) {
            return InteractionResult.FAIL;
        }
        BlockState state = block.getStateForPlacement(context);
        if (state == null) {
            return InteractionResult.FAIL;
        }
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // Unlike the game, this skips the survival and entity-collision checks, the placement
        // sound and game event, and answers SUCCESS on both sides.
        if (!level.setBlock(pos, state, 11)) {
            return InteractionResult.FAIL;
        }
        BlockState placed = level.getBlockState(pos);
        Player player = context.getPlayer();
        if (placed.is(block)) {
            block.setPlacedBy(level, pos, placed, player, context.getItemInHand());
        }
        if (player == null || !player.isCreative()) {
            context.getItemInHand().shrink(1);
        }
        return InteractionResult.SUCCESS;
    }
}
