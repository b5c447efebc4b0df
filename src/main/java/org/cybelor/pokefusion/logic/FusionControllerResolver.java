/*
 * Maps a clicked block position to the fusion chamber that owns it, along with that chamber's id,
 * its output position and its three input positions. The lookup first treats the clicked block
 * itself as a chamber. Failing that, it scans a box around the click for chamber blocks in loaded
 * chunks, builds each one nearest first, and returns the first whose output or input positions
 * include the click. build takes slot positions from the chamber's block entity when one exists
 * and otherwise from FusionChamberBlock's static helpers. The controller id joins the dimension id
 * and the packed legacy hidden output position.
 */
package org.cybelor.pokefusion.logic;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;

import org.cybelor.pokefusion.block.FusionBlocks;
import org.cybelor.pokefusion.block.FusionChamberBlock;
import org.cybelor.pokefusion.block.entity.FusionChamberBlockEntity;
import org.jetbrains.annotations.Nullable;

public final class FusionControllerResolver {
    /**
     * The fallback scan covers plus or minus 16 blocks in X and Z and plus or minus 8 in Y. That
     * is 33 by 17 by 33, or 18,513 positions checked each time the direct lookup misses.
     */
    private static final int CONTROLLER_SEARCH_HORIZONTAL_RADIUS = 16;
    private static final int CONTROLLER_SEARCH_VERTICAL_RADIUS = 8;

    /**
     * inputPositions is keyed by the side names x1, y1 and z1. It comes from Map.copyOf, so it
     * cannot be modified and has no fixed iteration order.
     */
    public record ResolvedController(
            String controllerId,
            String worldId,
            long outputPosLong,
            BlockPos controllerPos,
            BlockPos outputPos,
            Map<String, BlockPos> inputPositions
    ) {
        @Nullable
        public String sideOf(BlockPos pos) {
            for (Map.Entry<String, BlockPos> entry : inputPositions.entrySet()) {
                if (entry.getValue().equals(pos)) {
                    return entry.getKey();
                }
            }
            return null;
        }

        public boolean isOutputPos(BlockPos pos) {
            return outputPos.equals(pos);
        }
    }

    @Nullable
    public ResolvedController resolve(ServerLevel world, BlockPos interactedPos) {
        return resolveInternal(world, interactedPos);
    }

    /**
     * Uses exactly the same lookup as resolve, so both return the same result for the same world
     * state.
     */
    @Nullable
    public ResolvedController resolveForBreak(ServerLevel world, BlockPos interactedPos) {
        return resolveInternal(world, interactedPos);
    }

    @Nullable
    private ResolvedController resolveInternal(ServerLevel world, BlockPos interactedPos) {
        // A missing world or position yields null rather than an exception.
        if (world == null || interactedPos == null) {
            return null;
        }

        // Taking an immutable copy means a mutable position passed in by the caller cannot change
        // while the scan compares against it.
        BlockPos immutableInteracted = interactedPos.immutable();
        // If the clicked block is itself a chamber, it wins at once, without checking whether it
        // also sits in another chamber's slot.
        ResolvedController directController = resolveDirectController(world, immutableInteracted);
        if (directController != null) {
            return directController;
        }

        List<BlockPos> nearbyControllers = collectNearbyControllers(world, immutableInteracted);
        for (BlockPos controllerPos : nearbyControllers) {
            ResolvedController resolved = build(world, controllerPos);
            if (resolved == null) {
                continue;
            }
            // Nearest chamber first: when two chambers' slots overlap, the closer chamber claims
            // the click. build can still return null here, for example when the chamber's chunk is
            // not loaded, and that candidate is skipped.
            if (resolved.isOutputPos(immutableInteracted) || resolved.sideOf(immutableInteracted) != null) {
                return resolved;
            }
        }

        return null;
    }

    @Nullable
    private ResolvedController resolveDirectController(ServerLevel world, BlockPos interactedPos) {
        if (!world.getBlockState(interactedPos).is(FusionBlocks.FUSION_CHAMBER.get())) {
            return null;
        }
        return build(world, interactedPos);
    }

    @Nullable
    private ResolvedController build(ServerLevel world, BlockPos controllerPos) {
        if (controllerPos == null) {
            return null;
        }
        // getChunk with false returns null for an unloaded chunk instead of loading it. Checking
        // first keeps getBlockState from pulling a chunk in.
        if (!isChunkLoaded(world, controllerPos)) {
            return null;
        }
        if (!world.getBlockState(controllerPos).is(FusionBlocks.FUSION_CHAMBER.get())) {
            return null;
        }

        // A chamber block may have no block entity. In that case every slot position below is
        // computed from FusionChamberBlock instead.
        FusionChamberBlockEntity chamberBlockEntity = world.getBlockEntity(controllerPos) instanceof FusionChamberBlockEntity chamber
                ? chamber
                : null;

        BlockPos immutableControllerPos = controllerPos.immutable();
        BlockPos outputPos = chamberBlockEntity == null
                ? FusionChamberBlock.getVirtualOutputPos(world, immutableControllerPos).immutable()
                : chamberBlockEntity.getVirtualSlotPos(FusionChamberBlockEntity.VirtualPedestalSlot.OUTPUT).immutable();

        Map<String, BlockPos> inputPositions = new LinkedHashMap<>();
        // Insertion order x1, y1, z1 matches the X, Y and Z input slots. Map.copyOf later drops
        // this order.
        inputPositions.put("x1", chamberBlockEntity == null
                ? FusionChamberBlock.getVirtualInputPos(world, immutableControllerPos, "x1").immutable()
                : chamberBlockEntity.getVirtualSlotPos(FusionChamberBlockEntity.VirtualPedestalSlot.X_INPUT).immutable());
        inputPositions.put("y1", chamberBlockEntity == null
                ? FusionChamberBlock.getVirtualInputPos(world, immutableControllerPos, "y1").immutable()
                : chamberBlockEntity.getVirtualSlotPos(FusionChamberBlockEntity.VirtualPedestalSlot.Y_INPUT).immutable());
        inputPositions.put("z1", chamberBlockEntity == null
                ? FusionChamberBlock.getVirtualInputPos(world, immutableControllerPos, "z1").immutable()
                : chamberBlockEntity.getVirtualSlotPos(FusionChamberBlockEntity.VirtualPedestalSlot.Z_INPUT).immutable());

        // The dimension id is a resource location such as minecraft:overworld. With an
        // outputPosLong of 42, the controllerId would be minecraft:overworld:42.
        String worldId = world.dimension().location().toString();
        // The id is built from the legacy hidden output position, not from outputPos. The stored
        // id therefore need not equal the output slot reported in the record.
        long outputPosLong = FusionChamberBlock.getLegacyHiddenOutputPos(world, immutableControllerPos).asLong();
        String controllerId = worldId + ":" + outputPosLong;

        return new ResolvedController(
                controllerId,
                worldId,
                outputPosLong,
                immutableControllerPos,
                outputPos,
                Map.copyOf(inputPositions)
        );
    }

    private List<BlockPos> collectNearbyControllers(ServerLevel world, BlockPos origin) {
        // The set removes duplicates and keeps scan order until the sort below.
        LinkedHashSet<BlockPos> controllers = new LinkedHashSet<>();

        for (int dy = -CONTROLLER_SEARCH_VERTICAL_RADIUS; dy <= CONTROLLER_SEARCH_VERTICAL_RADIUS; dy++) {
            for (int dx = -CONTROLLER_SEARCH_HORIZONTAL_RADIUS; dx <= CONTROLLER_SEARCH_HORIZONTAL_RADIUS; dx++) {
                for (int dz = -CONTROLLER_SEARCH_HORIZONTAL_RADIUS; dz <= CONTROLLER_SEARCH_HORIZONTAL_RADIUS; dz++) {
                    BlockPos candidate = origin.offset(dx, dy, dz);
                    if (!isChunkLoaded(world, candidate)) {
                        continue;
                    }
                    if (world.getBlockState(candidate).is(FusionBlocks.FUSION_CHAMBER.get())) {
                        controllers.add(candidate.immutable());
                    }
                }
            }
        }

        // Nearest first, ties broken by Y, X, Z so the order is deterministic
        List<BlockPos> ordered = new ArrayList<>(controllers);
        // For example, with origin (0,64,0) and chambers at (3,64,0) and (0,64,3), both have
        // squared distance 9 and equal Y. X then decides, so (0,64,3) comes first.
        ordered.sort(Comparator
                .comparingLong((BlockPos pos) -> squaredDistance(pos, origin))
                .thenComparingInt(Vec3i::getY)
                .thenComparingInt(Vec3i::getX)
                .thenComparingInt(Vec3i::getZ));
        return ordered;
    }

    private boolean isChunkLoaded(ServerLevel world, BlockPos pos) {
        if (world == null || pos == null) {
            return false;
        }
        // Shifting right by 4 floor-divides by 16, including for negatives: x = -1 gives chunk -1
        // and x = 15 gives chunk 0.
        int chunkX = pos.getX() >> 4;
        int chunkZ = pos.getZ() >> 4;
        return world.getChunkSource().getChunk(chunkX, chunkZ, false) != null;
    }

    private long squaredDistance(BlockPos first, BlockPos second) {
        // Casting to long before subtracting keeps the differences and their squares from
        // overflowing int.
        long dx = (long) first.getX() - second.getX();
        long dy = (long) first.getY() - second.getY();
        long dz = (long) first.getZ() - second.getZ();
        return dx * dx + dy * dy + dz * dz;
    }
}
