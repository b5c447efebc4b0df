// Stand-in for Minecraft 1.21.1's Level (Mojang names): chunks of blocks and block entities, entities, and the callbacks the game makes when a block changes.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public abstract class Level implements LevelAccessor {
    public static final int MAX_Y = 319;
    public final boolean isClientSide;
    protected final Map<Long, LevelChunk> chunks;
    protected final List<Entity> entities;
    private final ResourceKey<Level> dimension;
    private final RandomSource random = RandomSource.create();

    /** A client level passes the server level's chunks and entities: single-player shares them. */
    protected Level(ResourceKey<Level> dimension, boolean isClientSide, Map<Long, LevelChunk> chunks, List<Entity> entities) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.chunks = chunks == null ? new HashMap<>() : chunks;
        this.entities = entities == null ? new ArrayList<>() : entities;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public RandomSource getRandom() {
        return random;
    }

    public RegistryAccess registryAccess() {
        // Always empty here, where the game gives the level's full registries.
        return RegistryAccess.EMPTY;
    }

    public MinecraftServer getServer() {
        return null;
    }

    public abstract List<? extends Player> players();

    /** The chunk data, created on first use whether or not it is loaded. */
    public LevelChunk chunkAt(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.asLong(chunkX, chunkZ), key -> new LevelChunk(new ChunkPos(chunkX, chunkZ)));
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return chunkAt(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public Map<Long, LevelChunk> chunks() {
        return chunks;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (pos.getY() < LevelChunk.MIN_Y || pos.getY() > MAX_Y) {
            return Blocks.AIR.defaultBlockState();
        }
        return getChunkAt(pos).getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return getChunkAt(pos).getBlockEntities().get(pos);
    }

    /**
     * As the game does: the old block's onRemove runs (server side), a block entity of another
     * block is removed with setRemoved, and an EntityBlock gets its new block entity.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (pos.getY() < LevelChunk.MIN_Y || pos.getY() > MAX_Y) {
            return false;
        }
        BlockPos key = pos.immutable();
        LevelChunk chunk = getChunkAt(key);
        BlockState oldState = chunk.getBlockState(key);
        if (oldState.equals(state)) {
            return false;
        }
        // The flags are ignored here, so no neighbour or shape updates follow and clients are not
        // told, unlike the game.
        chunk.setBlockStateRaw(key, state);
        if (!isClientSide) {
            oldState.getBlock().callOnRemove(oldState, this, key, state, false);
        }
        BlockEntity oldEntity = chunk.getBlockEntities().get(key);
        if (oldEntity != null && !oldState.is(state.getBlock())) {
            chunk.getBlockEntities().remove(key);
            oldEntity.setRemoved();
            oldEntity = null;
        }
        if (oldEntity != null) {
            oldEntity.setBlockState(state);
        } else if (state.getBlock() instanceof EntityBlock entityBlock && chunk.getBlockState(key).equals(state)) {
            setBlockEntity(entityBlock.newBlockEntity(key, state));
        }
        return true;
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        if (blockEntity == null) {
            return;
        }
        blockEntity.setLevel(this);
        BlockEntity previous = getChunkAt(blockEntity.getBlockPos()).getBlockEntities().put(blockEntity.getBlockPos(), blockEntity);
        if (previous != null && previous != blockEntity) {
            previous.setRemoved();
        }
    }

    public boolean removeBlock(BlockPos pos, boolean moved) {
        // Always leaves air and ignores moved; the game leaves the block's fluid, such as the
        // water of a waterlogged block.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /**
     * Does nothing here; on a server the game sends the change to the clients watching the chunk.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** One above the highest non-air block of the column. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Ignores the heightmap type and counts every non-air block, where the game reads the
        // chunk's heightmap of that type.
        for (int y = MAX_Y; y >= LevelChunk.MIN_Y; y--) {
            if (!getBlockState(new BlockPos(x, y, z)).isAir()) {
                return y + 1;
            }
        }
        return LevelChunk.MIN_Y;
    }

    public boolean addFreshEntity(Entity entity) {
        entities.add(entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public List<Entity> getAllEntities() {
        return entities;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : List.copyOf(entities)) {
            // Tests the entity's position point, where the game tests its bounding box against the
            // box.
            if (type.isInstance(entity) && box.contains(entity.position()) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }
}
