// Stand-in for Minecraft 1.21.1's ClientLevel (Mojang names): in single-player here the client shares the server level's block states and entities, and holds its own copy of each block entity, as the game's client does.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ClientLevel extends Level {
    private final ServerLevel serverLevel;
    /** Each client copy with the server block entity it was made from. */
    private final Map<BlockPos, Copy> copies = new HashMap<>();

    public ClientLevel(ServerLevel serverLevel) {
        super(serverLevel.dimension(), true, serverLevel.chunks(), serverLevel.getAllEntities());
        this.serverLevel = serverLevel;
        serverLevel.client = this;
    }

    @Override
    public List<? extends Player> players() {
        return serverLevel.players();
    }

    /**
     * The client's own block entity: made through the block's newBlockEntity and loaded from the
     * server's getUpdateTag when first needed, dropped once the server's is removed or replaced.
     */
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity source = serverLevel.getBlockEntity(pos);
        Copy copy = copies.get(pos);
        if (copy != null && copy.source() == source) {
            return copy.blockEntity();
        }
        if (copy != null) {
            copies.remove(pos);
            copy.blockEntity().setRemoved();
        }
        if (source == null || !(source.getBlockState().getBlock() instanceof EntityBlock entityBlock)) {
            return null;
        }
        BlockEntity made = entityBlock.newBlockEntity(source.getBlockPos(), source.getBlockState());
        made.setLevel(this);
        made.loadWithComponents(source.getUpdateTag(registryAccess()), registryAccess());
        copies.put(source.getBlockPos(), new Copy(source, made));
        return made;
    }

    /** What the game's client does with ClientboundBlockEntityDataPacket: the copy there loads its tag. */
    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
        BlockEntity copy = getBlockEntity(packet.pos());
        if (copy != null) {
            copy.loadWithComponents(packet.tag(), registryAccess());
        }
    }

    private record Copy(BlockEntity source, BlockEntity blockEntity) {
    }
}
