/*
 * Pushes machine state stored in the fusion database onto fusion chamber block entities, so that
 * each chamber's output pedestal and its three input pedestals show their current contents and
 * status. The entry points widen from one resolved controller, to a set of output positions, to
 * one loaded chunk, to every loaded chunk near each player; the wider ones collect controllers and
 * read them in one transaction per batch. Reads run inside FusionTransactionService.inTransaction
 * and are packed into SyncSnapshot objects, which applySnapshot and applyVisual write to the world
 * only after the transaction returns. When the database reports itself unavailable or a
 * SQLException escapes, the affected slots are cleared and marked DEGRADED instead.
 */
package org.cybelor.pokefusion.service;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.cybelor.pokefusion.PokeFusionMod;
import org.cybelor.pokefusion.block.entity.FusionChamberBlockEntity;
import org.cybelor.pokefusion.db.FusionRepository;
import org.cybelor.pokefusion.db.model.FusionInputRecord;
import org.cybelor.pokefusion.db.model.FusionMachineStateRecord;
import org.cybelor.pokefusion.db.model.FusionMachineStatus;
import org.cybelor.pokefusion.db.model.FusionOutputRecord;
import org.cybelor.pokefusion.logic.FusionControllerResolver;
import org.cybelor.pokefusion.logic.FusionPokemonDataHelper;
import org.jetbrains.annotations.Nullable;

public final class FusionStateSyncService {
    /**
     * Caps how many chamber positions syncChunk passes on from one chunk; chambers beyond this
     * count in that chunk are left unsynced by that call.
     */
    private static final int MAX_CHAMBERS_PER_CHUNK_SYNC = 8;
    private final FusionRepository repository;
    private final FusionTransactionService transactionService;
    private final FusionControllerResolver controllerResolver;
    private final FusionPokemonDataHelper pokemonDataHelper;

    public FusionStateSyncService(
            FusionRepository repository,
            FusionTransactionService transactionService,
            FusionControllerResolver controllerResolver,
            FusionPokemonDataHelper pokemonDataHelper
    ) {
        this.repository = repository;
        this.transactionService = transactionService;
        this.controllerResolver = controllerResolver;
        this.pokemonDataHelper = pokemonDataHelper;
    }

    /**
     * The chamber is resolved before any database work, so an unloaded or missing chamber costs no
     * query. When no machine-state row exists, the status is derived from what was read: for
     * example, two inputs and no output gives PARTIAL.
     */
    public void syncController(ServerLevel world, FusionControllerResolver.ResolvedController controller) {
        if (controller == null) {
            return;
        }
        FusionChamberBlockEntity chamber = resolveChamber(world, controller);
        if (chamber == null) {
            return;
        }
        // Checking availability first lets a database that is down show DEGRADED without opening a
        // connection or raising.
        if (!PokeFusionMod.get().fusionDatabase().isAvailable()) {
            applyDegradedVisual(world, controller);
            return;
        }

        try {
            // The three repository reads share one connection and are committed together; the
            // lambda only reads and builds the snapshot.
            SyncSnapshot snapshot = transactionService.inTransaction(connection -> {
                Optional<FusionMachineStateRecord> machineState = repository.findMachineState(connection, controller.controllerId());
                List<FusionInputRecord> inputs = repository.listInputsByController(connection, controller.controllerId());
                Optional<FusionOutputRecord> output = repository.findOutputByController(connection, controller.controllerId());

                FusionMachineStatus status = machineState.map(FusionMachineStateRecord::machineStatus)
                        .orElseGet(() -> deriveMachineStatus(inputs.size(), output.isPresent()));
                return new SyncSnapshot(status, inputs, output.orElse(null));
            });
            // World changes happen only after inTransaction has returned, so block entity updates
            // never run while the connection is open.
            applySnapshot(world, controller, snapshot);
        } catch (SQLException exception) {
            applyDegradedVisual(world, controller);
        }
    }

    /**
     * Resolution is skipped when the chunk holding outputPos is not loaded, so it is never
     * attempted against an unloaded chunk.
     */
    public void syncControllerByOutputPos(ServerLevel world, BlockPos outputPos) {
        if (outputPos == null) {
            return;
        }
        if (!isChunkLoaded(world, outputPos)) {
            return;
        }
        FusionControllerResolver.ResolvedController controller = controllerResolver.resolveForBreak(world, outputPos);
        if (controller == null) {
            return;
        }
        syncController(world, controller);
    }

    /**
     * Several output positions that resolve to the same controller are merged into one entry, so
     * each controller gets one snapshot. LinkedHashMap keeps first-seen order for the later apply
     * loop.
     */
    public void syncOutputsInChunk(ServerLevel world, Collection<BlockPos> outputPositions) {
        if (outputPositions == null || outputPositions.isEmpty()) {
            return;
        }
        Map<Long, FusionControllerResolver.ResolvedController> controllers = new LinkedHashMap<>();
        for (BlockPos outputPos : outputPositions) {
            if (outputPos == null || !isChunkLoaded(world, outputPos)) {
                continue;
            }
            FusionControllerResolver.ResolvedController resolved = controllerResolver.resolveForBreak(world, outputPos);
            if (resolved == null) {
                continue;
            }
            // putIfAbsent keeps the first controller resolved for a controller position, and later
            // duplicates are dropped.
            controllers.putIfAbsent(resolved.controllerPos().asLong(), resolved);
        }
        if (controllers.isEmpty()) {
            return;
        }

        if (!PokeFusionMod.get().fusionDatabase().isAvailable()) {
            for (FusionControllerResolver.ResolvedController controller : controllers.values()) {
                applyDegradedVisual(world, controller);
            }
            return;
        }

        try {
            Map<Long, SyncSnapshot> snapshots = transactionService.inTransaction(connection -> {
                // Machine states for all collected controllers come from one query, keyed by
                // output position within this world's dimension id. Inputs and output are still
                // read per controller.
                Map<Long, FusionMachineStateRecord> states = repository.findStatesForOutputPositions(
                        connection,
                        world.dimension().location().toString(),
                        controllers.values().stream().map(FusionControllerResolver.ResolvedController::outputPosLong).toList()
                );
                Map<Long, SyncSnapshot> result = new LinkedHashMap<>();
                for (FusionControllerResolver.ResolvedController controller : controllers.values()) {
                    // A controller with no matching state row falls back to deriveMachineStatus,
                    // just as syncController does.
                    FusionMachineStateRecord state = states.get(controller.outputPosLong());
                    List<FusionInputRecord> inputs = repository.listInputsByController(connection, controller.controllerId());
                    Optional<FusionOutputRecord> output = repository.findOutputByController(connection, controller.controllerId());
                    FusionMachineStatus status = state == null
                            ? deriveMachineStatus(inputs.size(), output.isPresent())
                            : state.machineStatus();
                    // Keyed by controller position so the apply loop below can look it up with the
                    // same key.
                    result.put(
                            controller.controllerPos().asLong(),
                            new SyncSnapshot(status, inputs, output.orElse(null))
                    );
                }
                return result;
            });

            for (FusionControllerResolver.ResolvedController controller : controllers.values()) {
                SyncSnapshot snapshot = snapshots.get(controller.controllerPos().asLong());
                if (snapshot == null) {
                    applyDegradedVisual(world, controller);
                    continue;
                }
                applySnapshot(world, controller, snapshot);
            }
        } catch (SQLException exception) {
            for (FusionControllerResolver.ResolvedController controller : controllers.values()) {
                applyDegradedVisual(world, controller);
            }
        }
    }

    /**
     * Positions of chamber block entities are handed to syncOutputsInChunk as its output positions
     * and resolved there through resolveForBreak.
     */
    public void syncChunk(ServerLevel world, LevelChunk chunk) {
        if (world == null || chunk == null) {
            return;
        }
        List<BlockPos> chamberPositions = chunk.getBlockEntities().entrySet().stream()
                .filter(entry -> entry.getValue() instanceof FusionChamberBlockEntity)
                .map(Map.Entry::getKey)
                .toList();
        if (chamberPositions.isEmpty()) {
            return;
        }
        // Only the first eight positions are kept, in the iteration order of the chunk's block
        // entity map.
        if (chamberPositions.size() > MAX_CHAMBERS_PER_CHUNK_SYNC) {
            chamberPositions = chamberPositions.subList(0, MAX_CHAMBERS_PER_CHUNK_SYNC);
        }
        syncOutputsInChunk(world, chamberPositions);
    }

    /**
     * Visits the 5 by 5 block of chunks (radius 2) around each player's chunk, syncs only chunks
     * that are already loaded, and syncs each chunk once even when players' areas overlap.
     */
    public void syncLoadedWorldState(ServerLevel world) {
        if (world == null) {
            return;
        }
        Set<Long> syncedChunks = new HashSet<>();
        final int radius = 2;
        for (ServerPlayer player : world.players()) {
            // Shifting right by 4 turns a block coordinate into a chunk coordinate and rounds down
            // for negatives: x = -1 gives chunk -1, and x = 33 gives chunk 2.
            int centerChunkX = player.blockPosition().getX() >> 4;
            int centerChunkZ = player.blockPosition().getZ() >> 4;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    int chunkX = centerChunkX + dx;
                    int chunkZ = centerChunkZ + dz;
                    // With false, an unloaded chunk is returned as null rather than loaded, and is
                    // skipped.
                    LevelChunk chunk = world.getChunkSource().getChunk(chunkX, chunkZ, false);
                    if (chunk == null) {
                        continue;
                    }
                    long key = ChunkPos.asLong(chunkX, chunkZ);
                    // add returns false for a chunk that was already synced while handling an
                    // earlier player.
                    if (!syncedChunks.add(key)) {
                        continue;
                    }
                    syncChunk(world, chunk);
                }
            }
        }
    }

    /**
     * Clears all four slots (empty species, NBT and owner, with every flag false) and tags each
     * with DEGRADED. Each call resolves the chamber again, so nothing changes if the chamber is
     * not loaded.
     */
    public void applyDegradedVisual(ServerLevel world, FusionControllerResolver.ResolvedController controller) {
        applyVisual(world, controller, FusionChamberBlockEntity.VirtualPedestalSlot.OUTPUT, "", "", "", false, false, false, FusionMachineStatus.DEGRADED.name());
        applyVisual(world, controller, FusionChamberBlockEntity.VirtualPedestalSlot.X_INPUT, "", "", "", false, false, false, FusionMachineStatus.DEGRADED.name());
        applyVisual(world, controller, FusionChamberBlockEntity.VirtualPedestalSlot.Y_INPUT, "", "", "", false, false, false, FusionMachineStatus.DEGRADED.name());
        applyVisual(world, controller, FusionChamberBlockEntity.VirtualPedestalSlot.Z_INPUT, "", "", "", false, false, false, FusionMachineStatus.DEGRADED.name());
    }

    private void applySnapshot(
            ServerLevel world,
            FusionControllerResolver.ResolvedController controller,
            SyncSnapshot snapshot
    ) {
        // A stored DEGRADED status overrides any inputs or output in the snapshot.
        if (snapshot.machineStatus == FusionMachineStatus.DEGRADED) {
            applyDegradedVisual(world, controller);
            return;
        }

        // Inputs are indexed by their side string; if two records share a side, the later one in
        // the list wins.
        Map<String, FusionInputRecord> inputsBySide = new LinkedHashMap<>();
        for (FusionInputRecord input : snapshot.inputs) {
            inputsBySide.put(input.side(), input);
        }

        // Only the sides "x1", "y1" and "z1" are displayed, so input records with any other side
        // value are not shown.
        applyInputSnapshot(world, controller, FusionChamberBlockEntity.VirtualPedestalSlot.X_INPUT, "x1", inputsBySide, snapshot.machineStatus);
        applyInputSnapshot(world, controller, FusionChamberBlockEntity.VirtualPedestalSlot.Y_INPUT, "y1", inputsBySide, snapshot.machineStatus);
        applyInputSnapshot(world, controller, FusionChamberBlockEntity.VirtualPedestalSlot.Z_INPUT, "z1", inputsBySide, snapshot.machineStatus);

        // When an output exists, all three flags are set and the status is forced to READY,
        // whatever the stored machine status is.
        if (snapshot.output != null) {
            String outputSpecies = pokemonDataHelper.extractSpeciesId(snapshot.output.pokemonNbt());
            applyVisual(
                    world,
                    controller,
                    FusionChamberBlockEntity.VirtualPedestalSlot.OUTPUT,
                    outputSpecies,
                    snapshot.output.pokemonNbt(),
                    snapshot.output.ownerUuid(),
                    true,
                    true,
                    true,
                    FusionMachineStatus.READY.name()
            );
        } else {
            // With no output, the slot is cleared but still carries the snapshot's machine status.
            applyVisual(world, controller, FusionChamberBlockEntity.VirtualPedestalSlot.OUTPUT, "", "", "", false, false, false, snapshot.machineStatus.name());
        }
    }

    /**
     * An input slot with no record for its side is cleared. One with a record is marked occupied
     * and ready, but outputReady stays false, because only the OUTPUT slot sets it.
     */
    private void applyInputSnapshot(
            ServerLevel world,
            FusionControllerResolver.ResolvedController controller,
            FusionChamberBlockEntity.VirtualPedestalSlot slot,
            String side,
            Map<String, FusionInputRecord> inputsBySide,
            FusionMachineStatus machineStatus
    ) {
        FusionInputRecord record = inputsBySide.get(side);
        if (record == null) {
            applyVisual(world, controller, slot, "", "", "", false, false, false, machineStatus.name());
            return;
        }
        applyVisual(world, controller, slot, record.speciesId(), record.pokemonNbt(), record.ownerUuid(), true, false, true, machineStatus.name());
    }

    /**
     * The chamber is resolved on every call, and the call does nothing when the chunk is unloaded
     * or the block is no longer a chamber. ownerUuid moves to the last argument of
     * applySlotVisualState.
     */
    private void applyVisual(
            ServerLevel world,
            FusionControllerResolver.ResolvedController controller,
            FusionChamberBlockEntity.VirtualPedestalSlot slot,
            String speciesId,
            String pokemonNbt,
            String ownerUuid,
            boolean occupied,
            boolean outputReady,
            boolean ready,
            String machineStatus
    ) {
        FusionChamberBlockEntity chamber = resolveChamber(world, controller);
        if (chamber == null) {
            return;
        }
        chamber.applySlotVisualState(slot, speciesId, pokemonNbt, occupied, outputReady, ready, machineStatus, ownerUuid);
    }

    /**
     * An output takes precedence over inputs: (3, true) gives READY, (1, false) gives PARTIAL, and
     * (0, false) gives EMPTY.
     */
    private FusionMachineStatus deriveMachineStatus(int inputCount, boolean hasOutput) {
        if (hasOutput) {
            return FusionMachineStatus.READY;
        }
        if (inputCount > 0) {
            return FusionMachineStatus.PARTIAL;
        }
        return FusionMachineStatus.EMPTY;
    }

    /**
     * A null world or position counts as not loaded. The chunk is looked up without loading it.
     */
    private boolean isChunkLoaded(ServerLevel world, BlockPos pos) {
        if (world == null || pos == null) {
            return false;
        }
        int chunkX = pos.getX() >> 4;
        int chunkZ = pos.getZ() >> 4;
        return world.getChunkSource().getChunk(chunkX, chunkZ, false) != null;
    }

    /**
     * Load state is checked before getBlockEntity, so the lookup is never made against an unloaded
     * chunk. The method returns null unless a chamber block entity sits at the controller
     * position.
     */
    @Nullable
    private FusionChamberBlockEntity resolveChamber(ServerLevel world, FusionControllerResolver.ResolvedController controller) {
        if (world == null || controller == null) {
            return null;
        }
        if (!isChunkLoaded(world, controller.controllerPos())) {
            return null;
        }
        if (!(world.getBlockEntity(controller.controllerPos()) instanceof FusionChamberBlockEntity chamberBlockEntity)) {
            return null;
        }
        return chamberBlockEntity;
    }

    /**
     * Carries the read results out of the transaction. A null input list becomes an empty list so
     * applySnapshot can iterate it; output stays null when there is none.
     */
    private static final class SyncSnapshot {
        private final FusionMachineStatus machineStatus;
        private final List<FusionInputRecord> inputs;
        private final FusionOutputRecord output;

        private SyncSnapshot(FusionMachineStatus machineStatus, List<FusionInputRecord> inputs, FusionOutputRecord output) {
            this.machineStatus = machineStatus;
            this.inputs = inputs == null ? new ArrayList<>() : inputs;
            this.output = output;
        }
    }
}
