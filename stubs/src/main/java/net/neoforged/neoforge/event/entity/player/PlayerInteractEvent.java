// Stand-in for NeoForge's PlayerInteractEvent: a player's left or right click on a block (a left click with its phase), cancellable, posted on each side with that side's level.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class PlayerInteractEvent extends PlayerEvent {
    private final BlockPos pos;

    protected PlayerInteractEvent(Player player, BlockPos pos, Direction face) {
        super(player);
        this.pos = pos;
    }

    public BlockPos getPos() {
        return pos;
    }

    public Level getLevel() {
        return getEntity().level();
    }

    public static final class LeftClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        private final Action action;

        public LeftClickBlock(Player player, BlockPos pos, Direction face, Action action) {
            super(player, pos, face);
            this.action = action;
        }

        public Action getAction() {
            return action;
        }

        /** The phase of the click: pressed, or released before the block broke. */
        public enum Action {
            START, ABORT
        }
    }

    public static final class RightClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        private final InteractionHand hand;

        public RightClickBlock(Player player, InteractionHand hand, BlockPos pos, BlockHitResult hitVec) {
            super(player, pos, hitVec.getDirection());
            this.hand = hand;
        }

        public InteractionHand getHand() {
            return hand;
        }
    }
}
