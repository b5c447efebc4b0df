/*
 * Defines the controller block of a multiblock fusion chamber. It stores a horizontal facing, owns
 * a ticking block entity, and builds and tears down helper blocks around itself. Placement sets
 * the facing to the placer's direction, records it on the block entity and then places tank blocks
 * at layout offsets. Removing the block, or calling removeWholeStructure, deletes helper blocks
 * found at current and older layout positions. Server-side clicks go through
 * handleOrderedInteraction, which re-places missing tank blocks and then hands the slot work to
 * FusionPedestalLogic. Each layout position is found the same way: rotate an offset written for
 * SOUTH by the facing, add it to the controller (or to a shifted tank origin), then add a
 * per-facing correction.
 */
package org.cybelor.pokefusion.block;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

import org.cybelor.pokefusion.block.entity.FusionBlockEntities;
import org.cybelor.pokefusion.block.entity.FusionChamberBlockEntity;
import org.cybelor.pokefusion.logic.FusionPedestalLogic;
import org.jetbrains.annotations.Nullable;

public final class FusionChamberBlock extends Block implements EntityBlock {
    /**
     * Codec built from the Properties-only constructor and returned by codec().
     */
    @SuppressWarnings("null")
    public static final MapCodec<FusionChamberBlock> CODEC = simpleCodec(FusionChamberBlock::new);
    /**
     * Horizontal facing that every layout method reads, either from the state passed in or through
     * resolveFacing.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Offsets as written apply to facing SOUTH (zero quarter turns); other facings rotate them,
     * then add getAuxiliaryPlacementOffset. Example for x1 facing NORTH: (-2,1,0) turned twice is
     * (2,1,0), and adding (-1,0,0) gives (1,1,0) from the controller.
     */
    private static final BlockPos VIRTUAL_OUTPUT_OFFSET = new BlockPos(0, 1, 0);
    private static final BlockPos VIRTUAL_INPUT_X1_OFFSET = new BlockPos(-2, 1, 0);
    private static final BlockPos VIRTUAL_INPUT_Y1_OFFSET = new BlockPos(0, 1, 2);
    private static final BlockPos VIRTUAL_INPUT_Z1_OFFSET = new BlockPos(2, 1, 0);
    /**
     * Pedestal offsets six blocks below the controller; this class never places blocks there, but
     * clearAuxiliaryBlocks still lists these cells so helper blocks in them are removed.
     */
    private static final BlockPos LEGACY_HIDDEN_OUTPUT_OFFSET = new BlockPos(0, -6, 0);
    private static final BlockPos LEGACY_HIDDEN_INPUT_X1_OFFSET = new BlockPos(-2, -6, 0);
    private static final BlockPos LEGACY_HIDDEN_INPUT_Y1_OFFSET = new BlockPos(0, -6, 2);
    private static final BlockPos LEGACY_HIDDEN_INPUT_Z1_OFFSET = new BlockPos(2, -6, 0);
    /**
     * Order in which input sides are tried, both when adding and when removing; the first side
     * that succeeds ends the search.
     */
    private static final List<String> INPUT_ORDER = List.of("x1", "y1", "z1");
    /**
     * The four facings that clearAuxiliaryBlocks scans.
     */
    private static final List<Direction> HORIZONTAL_DIRECTIONS = List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);
    private static final List<BlockPos> TANK_PHYSICS_OFFSETS = MultiblockLayout.RED_BLOCKS;
    private static final List<BlockPos> TANK_INTERACTION_OFFSETS = MultiblockLayout.BLUE_BLOCKS;
    /**
     * The tank layout is anchored this many blocks in front of the controller, along FACING,
     * before its offsets are applied.
     */
    private static final int TANK_FORWARD_SHIFT_BLOCKS = 1;
    /**
     * Per-facing corrections added after rotation; WEST and any vertical facing get BlockPos.ZERO
     * through the default branch of getAuxiliaryPlacementOffset.
     */
    private static final BlockPos NORTH_FACING_AUXILIARY_OFFSET = new BlockPos(-1, 0, 0);
    private static final BlockPos SOUTH_FACING_AUXILIARY_OFFSET = new BlockPos(0, 0, -1);
    private static final BlockPos EAST_FACING_AUXILIARY_OFFSET = new BlockPos(-1, 0, -1);
    private static final boolean PLACE_TANK_AUXILIARY_BLOCKS = true;
    /**
     * Fixed boxes relative to the controller that are never rotated. Each spans 6 x 13 x 5 = 390
     * cells, and the three do not overlap, so clearing checks 1,170 cells from them.
     */
    private static final TankBox LEGACY_LEFT_TANK_BOX = new TankBox(-8, -3, 1, 13, 0, 4);
    private static final TankBox LEGACY_MIDDLE_TANK_BOX = new TankBox(3, 8, 1, 13, -2, 2);
    private static final TankBox LEGACY_RIGHT_TANK_BOX = new TankBox(3, 8, 1, 13, -7, -3);

    public FusionChamberBlock(BlockBehaviour.Properties settings) {
        super(settings);
        // NORTH is also the facing the overloads without a Level assume.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends FusionChamberBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Takes the placement context's horizontal direction; setPlacedBy then replaces it with
        // the placer's own direction if the two differ.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FusionChamberBlockEntity(pos, state);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // The block is not drawn from a static block model; its look comes from the block entity's
        // renderer.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level world, BlockState state, BlockEntityType<T> type) {
        // Only the chamber's own block entity type gets a ticker, which is what makes the cast in
        // the lambda below valid.
        if (type != FusionBlockEntities.FUSION_CHAMBER_BE.get()) {
            return null;
        }
        return (tickWorld, tickPos, tickState, blockEntity) ->
                FusionChamberBlockEntity.tick(tickWorld, tickPos, tickState, (FusionChamberBlockEntity) blockEntity);
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player, BlockHitResult hit) {
        if (world.isClientSide) {
            // The client only reports success; all slot changes happen in the server branch.
            return InteractionResult.SUCCESS;
        }

        if (world instanceof ServerLevel serverWorld && player instanceof ServerPlayer serverPlayer) {
            // An unhandled click still returns CONSUME, so the click is used up instead of passing
            // on.
            return handleOrderedInteraction(serverWorld, pos, serverPlayer)
                    ? InteractionResult.SUCCESS
                    : InteractionResult.CONSUME;
        }

        return InteractionResult.PASS;
    }

    @Override
    public void setPlacedBy(Level world, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack itemStack) {
        super.setPlacedBy(world, pos, state, placer, itemStack);
        // The placer's direction overrides the placement context; with no placer, the state keeps
        // the facing it was created with.
        if (placer != null && state.hasProperty(FACING)) {
            Direction playerFacing = placer.getDirection();
            if (state.getValue(FACING) != playerFacing) {
                state = state.setValue(FACING, playerFacing);
                // UPDATE_ALL notifies neighbours and sends the change to clients. The state is
                // reassigned so the steps below use the corrected facing.
                world.setBlock(pos, state, Block.UPDATE_ALL);
            }
        }
        if (world.getBlockEntity(pos) instanceof FusionChamberBlockEntity chamberBlockEntity) {
            // Uses the placer's direction, or the stored FACING when there is no placer; SOUTH is
            // used only if the state lacks the property.
            Direction referenceFacing = placer == null
                    ? (state.hasProperty(FACING) ? state.getValue(FACING) : Direction.SOUTH)
                    : placer.getDirection();
            chamberBlockEntity.setPlacementReference(pos, referenceFacing);
        }
        // Tank blocks are placed only on the server; cells that cannot be filled now are tried
        // again on every later click through ensureAuxiliaryStructure.
        if (world instanceof ServerLevel serverWorld) {
            tryPlaceAuxiliaryBlocks(serverWorld, pos, state);
        }
    }

    @Override
    public void onRemove(BlockState state, Level world, BlockPos pos, BlockState newState, boolean moved) {
        // Runs only when a different block replaces the chamber, not when only its own state
        // changes (such as the facing update in setPlacedBy), so a state change keeps the
        // structure.
        if (!state.is(newState.getBlock()) && world instanceof ServerLevel serverWorld) {
            clearAuxiliaryBlocks(serverWorld, pos, state);
        }

        super.onRemove(state, world, pos, newState, moved);
    }

    @Override
    public boolean propagatesSkylightDown(BlockState state, BlockGetter world, BlockPos pos) {
        // Lets skylight pass through the controller's cell.
        return true;
    }

    /**
     * Overloads without a Level assume NORTH. The Level overloads read the placed facing through
     * resolveFacing, so only they match a chamber that faces another way.
     */
    public static BlockPos getVirtualOutputPos(BlockPos controllerPos) {
        return getVirtualOutputPos(controllerPos, Direction.NORTH);
    }

    public static BlockPos getVirtualInputPos(BlockPos controllerPos, String side) {
        return getVirtualInputPos(controllerPos, Direction.NORTH, side);
    }

    public static BlockPos getVirtualOutputPos(Level world, BlockPos controllerPos) {
        return getVirtualOutputPos(controllerPos, resolveFacing(world, controllerPos));
    }

    public static BlockPos getVirtualInputPos(Level world, BlockPos controllerPos, String side) {
        return getVirtualInputPos(controllerPos, resolveFacing(world, controllerPos), side);
    }

    /**
     * The Hidden methods are aliases of the Virtual ones and return the same positions.
     */
    public static BlockPos getHiddenOutputPos(BlockPos controllerPos) {
        return getVirtualOutputPos(controllerPos);
    }

    public static BlockPos getHiddenInputPos(BlockPos controllerPos, String side) {
        return getVirtualInputPos(controllerPos, side);
    }

    public static BlockPos getHiddenOutputPos(Level world, BlockPos controllerPos) {
        return getVirtualOutputPos(world, controllerPos);
    }

    public static BlockPos getHiddenInputPos(Level world, BlockPos controllerPos, String side) {
        return getVirtualInputPos(world, controllerPos, side);
    }

    /**
     * Positions of the legacy pedestal cells six blocks below, using the same rotation and
     * correction as the virtual ones.
     */
    public static BlockPos getLegacyHiddenOutputPos(BlockPos controllerPos) {
        return getLegacyHiddenOutputPos(controllerPos, Direction.NORTH);
    }

    public static BlockPos getLegacyHiddenInputPos(BlockPos controllerPos, String side) {
        return getLegacyHiddenInputPos(controllerPos, Direction.NORTH, side);
    }

    public static BlockPos getLegacyHiddenOutputPos(Level world, BlockPos controllerPos) {
        return getLegacyHiddenOutputPos(controllerPos, resolveFacing(world, controllerPos));
    }

    public static BlockPos getLegacyHiddenInputPos(Level world, BlockPos controllerPos, String side) {
        return getLegacyHiddenInputPos(controllerPos, resolveFacing(world, controllerPos), side);
    }

    /**
     * Returns true as soon as FusionPedestalLogic reports one handled action. When sneaking, it
     * takes the output if there is one, otherwise it removes from the first occupied input and
     * then tries the rest. Without sneaking, it adds to the first empty input and then tries the
     * rest.
     */
    public static boolean handleOrderedInteraction(ServerLevel world, BlockPos controllerPos, ServerPlayer player) {
        ensureAuxiliaryStructure(world, controllerPos);
        boolean removeRequested = player.isShiftKeyDown();
        if (removeRequested) {
            BlockPos outputPos = getVirtualOutputPos(world, controllerPos);
            if (FusionPedestalLogic.get().hasOutput(world, outputPos)) {
                return FusionPedestalLogic.get().handleOutputUse(world, outputPos, player);
            }

            // The earliest occupied slot in x1, y1, z1 order is tried first; if
            // FusionPedestalLogic declines it, each other side is still tried once.
            String preferredSide = resolveNextInputSide(world, controllerPos, true);
            if (preferredSide != null
                    && FusionPedestalLogic.get().handleInputRemoveUse(world, controllerPos, preferredSide, player)) {
                return true;
            }

            // Skipping the preferred side avoids calling the handler twice for the same side in
            // one click.
            for (String side : INPUT_ORDER) {
                if (side.equals(preferredSide)) {
                    continue;
                }
                if (FusionPedestalLogic.get().handleInputRemoveUse(world, controllerPos, side, player)) {
                    return true;
                }
            }

            return false;
        }

        // Example: with x1 filled and y1 empty, preferredSide is y1; if adding to y1 fails, the
        // loop below tries x1 and then z1.
        String preferredSide = resolveNextInputSide(world, controllerPos, false);
        if (preferredSide != null && FusionPedestalLogic.get().handleInputAddUse(world, controllerPos, preferredSide, player)) {
            return true;
        }

        for (String side : INPUT_ORDER) {
            if (side.equals(preferredSide)) {
                continue;
            }
            if (FusionPedestalLogic.get().handleInputAddUse(world, controllerPos, side, player)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Re-places missing tank blocks through the registered block instance; does nothing if the
     * position no longer holds a chamber.
     */
    private static void ensureAuxiliaryStructure(ServerLevel world, BlockPos controllerPos) {
        if (world == null || controllerPos == null) {
            return;
        }
        BlockState controllerState = world.getBlockState(controllerPos);
        if (!controllerState.is(FusionBlocks.FUSION_CHAMBER.get())) {
            return;
        }
        FusionBlocks.FUSION_CHAMBER.get().tryPlaceAuxiliaryBlocks(world, controllerPos, controllerState);
    }

    /**
     * Discards every living Pokemon entity whose bounding box touches the single cell at pos, so
     * that a block about to be set there does not enclose it.
     */
    static void clearPokemonEntitiesForPlacement(ServerLevel world, BlockPos pos) {
        if (world == null || pos == null) {
            return;
        }

        AABB box = new AABB(pos.getX(), pos.getY(), pos.getZ(),
                pos.getX() + 1.0D, pos.getY() + 1.0D, pos.getZ() + 1.0D);
        for (PokemonEntity pokemon : world.getEntitiesOfClass(PokemonEntity.class, box, entity -> entity != null && entity.isAlive())) {
            pokemon.discard();
        }
    }

    /**
     * A null world or list is a no-op; the positions are cleared one cell at a time.
     */
    static void clearPokemonEntitiesForPlacements(ServerLevel world, Iterable<BlockPos> positions) {
        if (world == null || positions == null) {
            return;
        }

        for (BlockPos pos : positions) {
            clearPokemonEntitiesForPlacement(world, pos);
        }
    }

    /**
     * Only forwards the call; the fusion rules themselves are in FusionPedestalLogic.
     */
    public static boolean handleFusionTrigger(ServerLevel world, BlockPos controllerPos, ServerPlayer player) {
        return FusionPedestalLogic.get().handleFusionTrigger(world, controllerPos, player);
    }

    /**
     * If controllerPos does not hold a chamber, the nearest chamber within 24 blocks on each axis
     * is used instead, and nothing happens if none is found. Helper blocks are cleared before the
     * controller itself is removed.
     */
    public static void removeWholeStructure(ServerLevel world, BlockPos controllerPos) {
        if (world == null || controllerPos == null) {
            return;
        }

        BlockPos resolvedController = controllerPos;
        BlockState controllerState = world.getBlockState(resolvedController);
        if (!controllerState.is(FusionBlocks.FUSION_CHAMBER.get())) {
            resolvedController = findNearestController(world, controllerPos, 24);
            if (resolvedController == null) {
                return;
            }
            controllerState = world.getBlockState(resolvedController);
        }

        FusionBlocks.FUSION_CHAMBER.get().clearAuxiliaryBlocks(world, resolvedController, controllerState);
        world.removeBlock(resolvedController, false);
    }

    @Nullable
    public static String resolveNextInputSide(ServerLevel world, BlockPos controllerPos) {
        return resolveNextInputSide(world, controllerPos, false);
    }

    /**
     * Sneaking looks for the first occupied slot, otherwise for the first empty one, both in x1,
     * y1, z1 order.
     */
    @Nullable
    public static String resolveNextInputSide(ServerLevel world, BlockPos controllerPos, boolean removeRequested) {
        return removeRequested
                ? resolveNextOccupiedInputSide(world, controllerPos)
                : resolveNextEmptyInputSide(world, controllerPos);
    }

    /**
     * Returns the first side whose slot is free. Returns null if every side is occupied or has no
     * matching slot, or if there is no chamber block entity at the position.
     */
    @Nullable
    private static String resolveNextEmptyInputSide(ServerLevel world, BlockPos controllerPos) {
        if (world.getBlockEntity(controllerPos) instanceof FusionChamberBlockEntity chamberBlockEntity) {
            for (String side : INPUT_ORDER) {
                FusionChamberBlockEntity.VirtualPedestalSlot slot = FusionChamberBlockEntity.VirtualPedestalSlot.fromInputSide(side);
                if (slot == null || chamberBlockEntity.isSlotOccupied(slot)) {
                    continue;
                }
                return side;
            }

            return null;
        }

        return null;
    }

    /**
     * Mirrors resolveNextEmptyInputSide: returns the first side whose slot is occupied, or null if
     * none is or there is no chamber block entity.
     */
    @Nullable
    private static String resolveNextOccupiedInputSide(ServerLevel world, BlockPos controllerPos) {
        if (world.getBlockEntity(controllerPos) instanceof FusionChamberBlockEntity chamberBlockEntity) {
            for (String side : INPUT_ORDER) {
                FusionChamberBlockEntity.VirtualPedestalSlot slot = FusionChamberBlockEntity.VirtualPedestalSlot.fromInputSide(side);
                if (slot == null || !chamberBlockEntity.isSlotOccupied(slot)) {
                    continue;
                }
                return side;
            }

            return null;
        }

        return null;
    }

    /**
     * Scans the full cube with side 2*radius+1, so radius 24 reads 49^3 = 117,649 block states.
     * Only a strictly smaller distance replaces the best, so on a tie the first hit in dy, dx, dz
     * order wins. A negative radius scans nothing and returns null.
     */
    @Nullable
    public static BlockPos findNearestController(Level world, BlockPos origin, int radius) {
        long bestDistance = Long.MAX_VALUE;
        BlockPos bestPos = null;

        for (int dy = -radius; dy <= radius; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos candidate = origin.offset(dx, dy, dz);
                    if (!world.getBlockState(candidate).is(FusionBlocks.FUSION_CHAMBER.get())) {
                        continue;
                    }

                    long sqDistance = squaredDistance(candidate, origin);
                    if (sqDistance < bestDistance) {
                        bestDistance = sqDistance;
                        bestPos = candidate.immutable();
                    }
                }
            }
        }

        return bestPos;
    }

    /**
     * Rotation leaves the offset (0,1,0) unchanged, so facing NORTH gives (-1,1,0) from the
     * controller and WEST gives (0,1,0).
     */
    private static BlockPos getVirtualOutputPos(BlockPos controllerPos, Direction facing) {
        BlockPos basePos = controllerPos.offset(rotateLayoutOffset(VIRTUAL_OUTPUT_OFFSET, facing));
        return applyAuxiliaryPlacementOffset(basePos, facing);
    }

    /**
     * Any side other than x1 or z1 gets the y1 offset, so an unknown name still yields a position;
     * side must not be null, since switching on a null String throws. Example facing EAST: x1
     * (-2,1,0) turned three times is (0,1,2), and adding (-1,0,-1) gives (-1,1,1).
     */
    private static BlockPos getVirtualInputPos(BlockPos controllerPos, Direction facing, String side) {
        BlockPos basePos = switch (side) {
            case "x1" -> controllerPos.offset(rotateLayoutOffset(VIRTUAL_INPUT_X1_OFFSET, facing));
            case "z1" -> controllerPos.offset(rotateLayoutOffset(VIRTUAL_INPUT_Z1_OFFSET, facing));
            default -> controllerPos.offset(rotateLayoutOffset(VIRTUAL_INPUT_Y1_OFFSET, facing));
        };
        return applyAuxiliaryPlacementOffset(basePos, facing);
    }

    private static BlockPos getLegacyHiddenOutputPos(BlockPos controllerPos, Direction facing) {
        BlockPos basePos = controllerPos.offset(rotateLayoutOffset(LEGACY_HIDDEN_OUTPUT_OFFSET, facing));
        return applyAuxiliaryPlacementOffset(basePos, facing);
    }

    /**
     * Same side mapping as getVirtualInputPos, but using the offsets six blocks down.
     */
    private static BlockPos getLegacyHiddenInputPos(BlockPos controllerPos, Direction facing, String side) {
        BlockPos basePos = switch (side) {
            case "x1" -> controllerPos.offset(rotateLayoutOffset(LEGACY_HIDDEN_INPUT_X1_OFFSET, facing));
            case "z1" -> controllerPos.offset(rotateLayoutOffset(LEGACY_HIDDEN_INPUT_Z1_OFFSET, facing));
            default -> controllerPos.offset(rotateLayoutOffset(LEGACY_HIDDEN_INPUT_Y1_OFFSET, facing));
        };
        return applyAuxiliaryPlacementOffset(basePos, facing);
    }

    /**
     * Plans and places only tank blocks, not pedestals. Returns true only if no planned cell was
     * blocked by another block and no setBlock call failed; cells that already hold their planned
     * block count as done.
     */
    private boolean tryPlaceAuxiliaryBlocks(ServerLevel world, BlockPos origin, BlockState state) {
        Direction facing = state.getValue(FACING);
        Map<BlockPos, BlockState> optionalPlacements = new LinkedHashMap<>();
        addTankPlacements(optionalPlacements, origin, facing);

        boolean allOptionalPlaced = true;
        for (var entry : optionalPlacements.entrySet()) {
            BlockPos targetPos = entry.getKey();
            BlockState targetState = entry.getValue();

            BlockState currentState = world.getBlockState(targetPos);
            // Compares blocks, not full states, so an existing tank block with a different state
            // is kept as it is.
            if (currentState.is(targetState.getBlock())) {
                continue;
            }

            if (!canPlaceWithoutBreaking(world, origin, targetPos)) {
                allOptionalPlaced = false;
                continue;
            }

            // Entities are cleared only from cells that are actually about to be set.
            clearPokemonEntitiesForPlacement(world, targetPos);
            if (!world.setBlock(targetPos, targetState, 19)) {
                allOptionalPlaced = false;
            }
        }

        return allOptionalPlaced;
    }

    /**
     * The controller's own cell is never a target; any other cell qualifies if it is air,
     * replaceable, or already holds any helper block type, which may then be overwritten.
     */
    private static boolean canPlaceWithoutBreaking(ServerLevel world, BlockPos origin, BlockPos targetPos) {
        if (targetPos.equals(origin)) {
            return false;
        }

        BlockState currentState = world.getBlockState(targetPos);
        return currentState.isAir()
                || currentState.canBeReplaced()
                || isAuxiliaryBlock(currentState);
    }

    /**
     * Collects cells from the stored facing, the four horizontal facings and the legacy boxes into
     * an ordered set, so each cell is checked once even where the lists overlap. Only cells
     * holding a helper block type are removed; other blocks inside the boxes are left alone.
     */
    private void clearAuxiliaryBlocks(ServerLevel world, BlockPos origin, BlockState chamberState) {
        Set<BlockPos> toClear = new LinkedHashSet<>();
        if (chamberState.hasProperty(FACING)) {
            addAuxiliaryPositionsForFacing(toClear, origin, chamberState.getValue(FACING));
        }

        // Every facing is scanned so leftovers from an earlier orientation are removed too.
        for (Direction facing : HORIZONTAL_DIRECTIONS) {
            addAuxiliaryPositionsForFacing(toClear, origin, facing);
        }
        addLegacyTankBoxPositions(toClear, origin);

        for (BlockPos targetPos : toClear) {
            BlockState state = world.getBlockState(targetPos);
            if (!isAuxiliaryBlock(state)) {
                continue;
            }
            world.removeBlock(targetPos, false);
        }
    }

    /**
     * For one facing, lists the legacy pedestal cells together with the tank cells.
     */
    private void addAuxiliaryPositionsForFacing(Set<BlockPos> positions, BlockPos origin, Direction facing) {
        positions.add(getLegacyHiddenOutputPos(origin, facing));
        positions.add(getLegacyHiddenInputPos(origin, facing, "x1"));
        positions.add(getLegacyHiddenInputPos(origin, facing, "y1"));
        positions.add(getLegacyHiddenInputPos(origin, facing, "z1"));
        addTankPositions(positions, origin, facing);
    }

    /**
     * Interaction entries are put after physics entries, so if both lists share a cell the map
     * keeps the interaction block for it.
     */
    private void addTankPlacements(Map<BlockPos, BlockState> planned, BlockPos origin, Direction facing) {
        BlockPos shiftedOrigin = shiftTankOrigin(origin, facing);

        for (BlockPos offset : TANK_PHYSICS_OFFSETS) {
            BlockPos targetPos = shiftedOrigin.offset(rotateLayoutOffset(offset, facing));
            planned.put(applyAuxiliaryPlacementOffset(targetPos, facing), FusionBlocks.FUSION_TANK_PHYSICS.get().defaultBlockState());
        }

        for (BlockPos offset : TANK_INTERACTION_OFFSETS) {
            BlockPos targetPos = shiftedOrigin.offset(rotateLayoutOffset(offset, facing));
            planned.put(applyAuxiliaryPlacementOffset(targetPos, facing), FusionBlocks.FUSION_TANK_INTERACTION.get().defaultBlockState());
        }
    }

    /**
     * Must use the same shifted origin, rotation and correction as addTankPlacements, so that
     * clearing finds exactly the cells that placing filled.
     */
    private void addTankPositions(Set<BlockPos> positions, BlockPos origin, Direction facing) {
        BlockPos shiftedOrigin = shiftTankOrigin(origin, facing);

        for (BlockPos offset : TANK_PHYSICS_OFFSETS) {
            BlockPos targetPos = shiftedOrigin.offset(rotateLayoutOffset(offset, facing));
            positions.add(applyAuxiliaryPlacementOffset(targetPos, facing).immutable());
        }

        for (BlockPos offset : TANK_INTERACTION_OFFSETS) {
            BlockPos targetPos = shiftedOrigin.offset(rotateLayoutOffset(offset, facing));
            positions.add(applyAuxiliaryPlacementOffset(targetPos, facing).immutable());
        }
    }

    /**
     * Example facing NORTH with a shift of 1: origin (10,64,10) becomes (10,64,9) before the tank
     * offsets are rotated.
     */
    private static BlockPos shiftTankOrigin(BlockPos origin, Direction facing) {
        return origin.relative(facing, getTankForwardShiftBlocks(facing));
    }

    /**
     * Returns 1 for every facing.
     */
    public static int getTankForwardShiftBlocks(Direction facing) {
        return TANK_FORWARD_SHIFT_BLOCKS;
    }

    /**
     * WEST, UP and DOWN fall to the default branch and get BlockPos.ZERO.
     */
    public static BlockPos getAuxiliaryPlacementOffset(Direction facing) {
        return switch (facing) {
            case SOUTH -> SOUTH_FACING_AUXILIARY_OFFSET;
            case EAST -> EAST_FACING_AUXILIARY_OFFSET;
            case NORTH -> NORTH_FACING_AUXILIARY_OFFSET;
            default -> BlockPos.ZERO;
        };
    }

    private static BlockPos applyAuxiliaryPlacementOffset(BlockPos pos, Direction facing) {
        return pos.offset(getAuxiliaryPlacementOffset(facing));
    }

    /**
     * These boxes use fixed offsets whatever the facing, so they cover cells on both sides of the
     * controller.
     */
    private void addLegacyTankBoxPositions(Set<BlockPos> positions, BlockPos origin) {
        addTankBoxPositions(positions, origin, LEGACY_LEFT_TANK_BOX);
        addTankBoxPositions(positions, origin, LEGACY_MIDDLE_TANK_BOX);
        addTankBoxPositions(positions, origin, LEGACY_RIGHT_TANK_BOX);
    }

    /**
     * Bounds are inclusive on all three axes.
     */
    private void addTankBoxPositions(Set<BlockPos> positions, BlockPos origin, TankBox box) {
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int y = box.minY(); y <= box.maxY(); y++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    positions.add(origin.offset(x, y, z).immutable());
                }
            }
        }
    }

    /**
     * Lists every block type this class may remove or overwrite, including the left, middle and
     * right tank blocks, which this class never places.
     */
    private static boolean isAuxiliaryBlock(BlockState state) {
        return state.is(FusionBlocks.INPUT_PEDESTAL.get())
                || state.is(FusionBlocks.OUTPUT_PEDESTAL.get())
                || state.is(FusionBlocks.FUSION_TANK_PHYSICS.get())
                || state.is(FusionBlocks.FUSION_TANK_INTERACTION.get())
                || state.is(FusionBlocks.FUSION_TANK_LEFT.get())
                || state.is(FusionBlocks.FUSION_TANK_MIDDLE.get())
                || state.is(FusionBlocks.FUSION_TANK_RIGHT.get());
    }

    /**
     * Converts to long before subtracting, so large coordinate gaps cannot overflow int when
     * squared.
     */
    private static long squaredDistance(BlockPos first, BlockPos second) {
        long dx = (long) first.getX() - second.getX();
        long dy = (long) first.getY() - second.getY();
        long dz = (long) first.getZ() - second.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Falls back to NORTH when the position holds no chamber, which matches the overloads without
     * a Level.
     */
    private static Direction resolveFacing(Level world, BlockPos controllerPos) {
        BlockState state = world.getBlockState(controllerPos);
        if (state.is(FusionBlocks.FUSION_CHAMBER.get()) && state.hasProperty(FACING)) {
            return state.getValue(FACING);
        }

        return Direction.NORTH;
    }

    /**
     * Turns the quarter-turn count into degrees: SOUTH 0, WEST 90, NORTH 180, EAST 270.
     */
    public static float yawForFacing(Direction facing) {
        return rotationQuarterTurns(facing) * 90.0F;
    }

    public static BlockPos rotateLayoutOffset(BlockPos offset, Direction facing) {
        return rotateByQuarterTurns(offset, rotationQuarterTurns(facing));
    }

    /**
     * Quarter turns away from the SOUTH layout; NORTH and any vertical facing take the default of
     * 2.
     */
    private static int rotationQuarterTurns(Direction facing) {
        return switch (facing) {
            case SOUTH -> 0;
            case WEST -> 1;
            case EAST -> 3;
            default -> 2;
        };
    }

    /**
     * Each quarter turn maps (x, z) to (-z, x) around the vertical axis, and y never changes. The
     * & 3 maps any int, including negatives, to 0..3; for example -1 becomes 3.
     */
    private static BlockPos rotateByQuarterTurns(BlockPos offset, int quarterTurns) {
        int x = offset.getX();
        int y = offset.getY();
        int z = offset.getZ();
        return switch (quarterTurns & 3) {
            case 1 -> new BlockPos(-z, y, x);
            case 2 -> new BlockPos(-x, y, -z);
            case 3 -> new BlockPos(z, y, -x);
            default -> new BlockPos(x, y, z);
        };
    }

    /**
     * Inclusive integer bounds, relative to the controller.
     */
    private record TankBox(int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
    }
}
