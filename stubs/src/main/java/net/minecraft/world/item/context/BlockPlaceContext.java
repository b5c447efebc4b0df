// Stand-in for Minecraft 1.21.1's BlockPlaceContext (Mojang names): the clicked cell when it can be replaced, else the cell on the clicked face.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos placePos;

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
        BlockPos clicked = getHitResult().getBlockPos();
        this.placePos = getLevel().getBlockState(clicked).canBeReplaced() ? clicked : clicked.relative(getHitResult().getDirection());
    }

    @Override
    public BlockPos getClickedPos() {
        return placePos;
    }

    public boolean canPlace() {
        return getLevel().getBlockState(placePos).canBeReplaced();
    }

    public Direction getHorizontalDirection() {
        return getPlayer() == null ? Direction.NORTH : getPlayer().getDirection();
    }
}
