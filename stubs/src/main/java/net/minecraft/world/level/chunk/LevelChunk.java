// Stand-in for Minecraft 1.21.1's LevelChunk (Mojang names): a 16x16 column of the flat world (ground up to y = 63) plus the blocks and block entities set in it.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class LevelChunk extends ChunkAccess {
    public static final int GROUND_TOP_Y = 63;
    public static final int MIN_Y = -64;
    private final ChunkPos pos;
    private final Map<BlockPos, BlockState> changedStates = new LinkedHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private boolean loaded;

    public LevelChunk(ChunkPos pos) {
        this.pos = pos;
    }

    @Override
    public ChunkPos getPos() {
        return pos;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState changed = changedStates.get(pos);
        if (changed != null) {
            return changed;
        }
        return pos.getY() <= GROUND_TOP_Y && pos.getY() >= MIN_Y
                ? (pos.getY() == GROUND_TOP_Y ? Blocks.GRASS_BLOCK : Blocks.STONE).defaultBlockState()
                : Blocks.AIR.defaultBlockState();
    }

    /** Stores the state only; the level does the callbacks around it. */
    public void setBlockStateRaw(BlockPos pos, BlockState state) {
        changedStates.put(pos.immutable(), state);
    }

    /** Cells whose state differs from the generated flat world, for saving. */
    public Map<BlockPos, BlockState> getChangedStates() {
        return changedStates;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }
}
