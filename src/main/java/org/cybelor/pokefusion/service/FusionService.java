/*
 * Runs the server side of a fusion structure: players put party Pokemon onto input pedestals, take
 * them back, trigger a fusion, collect the result and break the structure's blocks. Each action
 * resolves the controller from a block position and checks that the fusion database is available.
 * Most actions then read an observed snapshot in one inTransaction block, check ownership and a
 * free party slot, and re-read and mutate in a second block that compares against the observation.
 * The party is changed only after that block returns; if the party change fails, the captured
 * before-state is written back. Every mutation stores a recomputed machine state, then
 * stateSyncService refreshes the visuals, or switches to degraded visuals on database failure.
 */
package org.cybelor.pokefusion.service;

import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.cybelor.pokefusion.PokeFusionMod;
import org.cybelor.pokefusion.block.FusionChamberBlock;
import org.cybelor.pokefusion.db.FusionRepository;
import org.cybelor.pokefusion.db.model.FusionControllerRecord;
import org.cybelor.pokefusion.db.model.FusionInputRecord;
import org.cybelor.pokefusion.db.model.FusionMachineStateRecord;
import org.cybelor.pokefusion.db.model.FusionMachineStatus;
import org.cybelor.pokefusion.db.model.FusionOutputRecord;
import org.cybelor.pokefusion.logic.FusionControllerResolver;
import org.cybelor.pokefusion.logic.FusionInputSnapshot;
import org.cybelor.pokefusion.logic.FusionResultRoller;
import org.cybelor.pokefusion.recipe.FusionRecipe;
import org.cybelor.pokefusion.recipe.FusionRecipeMatchResult;
import org.cybelor.pokefusion.recipe.FusionRecipeMatchState;
import org.cybelor.pokefusion.recipe.FusionRecipeRegistry;
import org.cybelor.pokefusion.recipe.FusionRecipeResult;

/**
 * Instance fields are all final collaborator references set once in the constructor, so durable
 * fusion state lives only in the repository and per-player slot data lives in
 * playerSettingsService.
 */
public final class FusionService {
    /**
     * Three visual-only bolts per completed fusion, each placed at a random horizontal distance
     * between the two radius constants below.
     */
    private static final int FUSION_COMPLETION_LIGHTNING_COUNT = 3;
    private static final double FUSION_COMPLETION_LIGHTNING_MIN_RADIUS = 3.0;
    private static final double FUSION_COMPLETION_LIGHTNING_MAX_RADIUS = 6.0;
    /**
     * Block radius handed to FusionChamberBlock.findNearestController when locating where the
     * completion effects are centred.
     */
    private static final int CONTROLLER_EFFECT_SEARCH_RADIUS = 18;
    /**
     * A random fraction of this gives a uniformly chosen strike angle around the effect centre.
     */
    private static final double FULL_CIRCLE_RADIANS = Math.PI * 2.0;
    private static final float GLOBAL_ENDER_DRAGON_VOLUME = 1.8F;
    /**
     * The growl pitch is base plus a random fraction of the variation, so it falls between 0.75
     * and 0.95.
     */
    private static final float GLOBAL_ENDER_DRAGON_BASE_PITCH = 0.75F;
    private static final float GLOBAL_ENDER_DRAGON_PITCH_VARIATION = 0.20F;
    /**
     * Each row lists the recipe-spec keys that count as an explicit IV for one stat, and row i
     * pairs with RESULT_IV_STATS[i]. Keys are compared after normalizeSpecKey, so spellings such
     * as "hp_iv" and "hpIv" both reduce to "hpiv" and match the same token.
     */
    private static final String[][] RESULT_IV_KEYS = new String[][]{
            {"hp", "hp_iv", "hpIv"},
            {"atk", "attack", "at", "atk_iv", "attack_iv", "at_iv", "atkIv", "attackIv", "atIv"},
            {"def", "defense", "defence", "def_iv", "defense_iv", "defence_iv", "defIv", "defenseIv", "defenceIv"},
            {"spa", "special_attack", "specialAttack", "spa_iv", "special_attack_iv", "specialAttackIv"},
            {"spd", "special_defense", "special_defence", "specialDefense", "specialDefence", "spd_iv", "special_defense_iv", "special_defence_iv", "specialDefenseIv", "specialDefenceIv"},
            {"spe", "speed", "spe_iv", "speed_iv", "speIv", "speedIv"}
    };
    /**
     * Order must stay aligned with the rows of RESULT_IV_KEYS, because applyInputAveragesIfMissing
     * pairs the two arrays by index.
     */
    private static final Stats[] RESULT_IV_STATS = new Stats[]{
            Stats.HP,
            Stats.ATTACK,
            Stats.DEFENCE,
            Stats.SPECIAL_ATTACK,
            Stats.SPECIAL_DEFENCE,
            Stats.SPEED
    };

    private final FusionRepository repository;
    private final FusionTransactionService transactionService;
    private final FusionStateSyncService stateSyncService;
    private final FusionControllerResolver controllerResolver;
    private final FusionRecipeRegistry recipeRegistry;
    private final CobblemonPartyAdapter partyAdapter;
    private final CobblemonPokemonSerialization pokemonSerialization;
    private final FusionPlayerSettingsService playerSettingsService;
    private final FusionFeedbackService feedbackService;
    private final FusionResultRoller resultRoller;

    public FusionService(
            FusionRepository repository,
            FusionTransactionService transactionService,
            FusionStateSyncService stateSyncService,
            FusionControllerResolver controllerResolver,
            FusionRecipeRegistry recipeRegistry,
            CobblemonPartyAdapter partyAdapter,
            CobblemonPokemonSerialization pokemonSerialization,
            FusionPlayerSettingsService playerSettingsService,
            FusionFeedbackService feedbackService,
            FusionResultRoller resultRoller
    ) {
        // Each collaborator is checked here, so a missing dependency fails at construction with
        // the parameter name, not later during a player interaction.
        this.repository = Objects.requireNonNull(repository, "repository");
        this.transactionService = Objects.requireNonNull(transactionService, "transactionService");
        this.stateSyncService = Objects.requireNonNull(stateSyncService, "stateSyncService");
        this.controllerResolver = Objects.requireNonNull(controllerResolver, "controllerResolver");
        this.recipeRegistry = Objects.requireNonNull(recipeRegistry, "recipeRegistry");
        this.partyAdapter = Objects.requireNonNull(partyAdapter, "partyAdapter");
        this.pokemonSerialization = Objects.requireNonNull(pokemonSerialization, "pokemonSerialization");
        this.playerSettingsService = Objects.requireNonNull(playerSettingsService, "playerSettingsService");
        this.feedbackService = Objects.requireNonNull(feedbackService, "feedbackService");
        this.resultRoller = Objects.requireNonNull(resultRoller, "resultRoller");
    }

    /**
     * AUTO mode withdraws when the pedestal already holds a Pokemon and deposits when it is empty.
     */
    public boolean onInputInteract(ServerPlayer player, ServerLevel world, BlockPos pos) {
        return onInputInteract(player, world, pos, InputInteractMode.AUTO);
    }

    public boolean onInputAddInteract(ServerPlayer player, ServerLevel world, BlockPos pos) {
        return onInputInteract(player, world, pos, InputInteractMode.ADD_ONLY);
    }

    public boolean onInputRemoveInteract(ServerPlayer player, ServerLevel world, BlockPos pos) {
        return onInputInteract(player, world, pos, InputInteractMode.REMOVE_ONLY);
    }

    /**
     * The side-based variants take the controller position plus a side name instead of the
     * pedestal's own position; the side is normalised before use.
     */
    public boolean onInputAddInteractForSide(ServerPlayer player, ServerLevel world, BlockPos controllerPos, String side) {
        return onInputInteractForSide(player, world, controllerPos, side, InputInteractMode.ADD_ONLY);
    }

    public boolean onInputRemoveInteractForSide(ServerPlayer player, ServerLevel world, BlockPos controllerPos, String side) {
        return onInputInteractForSide(player, world, controllerPos, side, InputInteractMode.REMOVE_ONLY);
    }

    /**
     * Resolution runs in a fixed order: the structure, then the pedestal side, then database
     * availability. Each failure stops with its own feedback key. The clicked position's packed
     * long becomes the stored pedestal position.
     */
    private boolean onInputInteract(ServerPlayer player, ServerLevel world, BlockPos pos, InputInteractMode mode) {
        FusionControllerResolver.ResolvedController resolved = controllerResolver.resolve(world, pos);
        if (resolved == null) {
            sendFeedback(player, "structure_invalid", "Invalid fusion structure.");
            return false;
        }
        // sideOf yields null or blank for blocks of the structure that are not input pedestals,
        // such as the output block.
        String side = resolved.sideOf(pos);
        if (side == null || side.isBlank()) {
            sendFeedback(player, "input_wrong_pedestal", "This pedestal does not accept input.");
            return false;
        }
        // Availability is checked before any inTransaction call; when it is down, the structure is
        // drawn as degraded and nothing is read or written.
        if (!PokeFusionMod.get().fusionDatabase().isAvailable()) {
            stateSyncService.applyDegradedVisual(world, resolved);
            sendFeedback(player, "db_unavailable", "Database unavailable. Degraded mode.");
            return false;
        }
        return handleResolvedInput(player, world, resolved, side, pos.asLong(), mode);
    }

    private boolean onInputInteractForSide(
            ServerPlayer player,
            ServerLevel world,
            BlockPos controllerPos,
            String side,
            InputInteractMode mode
    ) {
        FusionControllerResolver.ResolvedController resolved = controllerResolver.resolve(world, controllerPos);
        if (resolved == null) {
            sendFeedback(player, "structure_invalid", "Invalid fusion structure.");
            return false;
        }
        // Aliases such as "left" or "center" become a canonical side. The side must also be a key
        // of this controller's inputPositions, so a valid name for a structure that lacks that
        // pedestal is refused.
        String normalizedSide = normalizeInputSide(side);
        if (normalizedSide.isBlank() || !resolved.inputPositions().containsKey(normalizedSide)) {
            sendFeedback(player, "input_wrong_pedestal", "This pedestal does not accept input.");
            return false;
        }
        if (!PokeFusionMod.get().fusionDatabase().isAvailable()) {
            stateSyncService.applyDegradedVisual(world, resolved);
            sendFeedback(player, "db_unavailable", "Database unavailable. Degraded mode.");
            return false;
        }
        BlockPos resolvedInputPos = resolved.inputPositions().get(normalizedSide);
        // The key is known to be present, but its mapped position may still be null; in that case
        // the controller position is stored as the pedestal position.
        long blockPosLong = resolvedInputPos == null ? controllerPos.asLong() : resolvedInputPos.asLong();
        return handleResolvedInput(player, world, resolved, normalizedSide, blockPosLong, mode);
    }

    /**
     * Output clicks need only a resolved structure and an available database; ownership and slot
     * checks happen in handleResolvedOutput.
     */
    public boolean onOutputInteract(ServerPlayer player, ServerLevel world, BlockPos pos) {
        FusionControllerResolver.ResolvedController resolved = controllerResolver.resolve(world, pos);
        if (resolved == null) {
            sendFeedback(player, "structure_invalid", "Invalid fusion structure.");
            return false;
        }
        if (!PokeFusionMod.get().fusionDatabase().isAvailable()) {
            stateSyncService.applyDegradedVisual(world, resolved);
            sendFeedback(player, "db_unavailable", "Database unavailable. Degraded mode.");
            return false;
        }
        return handleResolvedOutput(player, world, resolved);
    }

    /**
     * Read-only probe: false when the structure is unresolved, the database is down, or the query
     * throws. A thrown SQLException also switches the structure to degraded visuals.
     */
    public boolean hasOutputAt(ServerLevel world, BlockPos pos) {
        FusionControllerResolver.ResolvedController resolved = controllerResolver.resolve(world, pos);
        if (resolved == null || !PokeFusionMod.get().fusionDatabase().isAvailable()) {
            return false;
        }
        try {
            return transactionService.inTransaction(connection ->
                    repository.findOutputByController(connection, resolved.controllerId()).isPresent());
        } catch (SQLException e) {
            stateSyncService.applyDegradedVisual(world, resolved);
            return false;
        }
    }

    /**
     * Every path here and in handleResolvedFusionTrigger returns true, including invalid
     * structures and database failures; outcomes reach the player only through feedback messages.
     */
    public boolean onFusionTriggerInteract(ServerPlayer player, ServerLevel world, BlockPos pos) {
        FusionControllerResolver.ResolvedController resolved = controllerResolver.resolve(world, pos);
        if (resolved == null) {
            sendFeedback(player, "structure_invalid", "Invalid fusion structure.");
            return true;
        }
        if (!PokeFusionMod.get().fusionDatabase().isAvailable()) {
            stateSyncService.applyDegradedVisual(world, resolved);
            sendFeedback(player, "db_unavailable", "Database unavailable. Degraded mode.");
            return true;
        }
        return handleResolvedFusionTrigger(player, world, resolved);
    }

    /**
     * Returns true for positions not tied to a controller and for structure blocks that are
     * neither the output nor an input side. Returns false whenever the break is refused, and each
     * refusal is paired with feedback.
     */
    public boolean tryHandleBreak(ServerPlayer player, ServerLevel world, BlockPos pos) {
        // resolveForBreak is used instead of resolve, so controller resolution during a break goes
        // through its own lookup.
        FusionControllerResolver.ResolvedController controller = controllerResolver.resolveForBreak(world, pos);
        if (controller == null) {
            return true;
        }
        if (!PokeFusionMod.get().fusionDatabase().isAvailable()) {
            stateSyncService.applyDegradedVisual(world, controller);
            sendFeedback(player, "break_db_unavailable", "Break canceled for safety: database unavailable.");
            return false;
        }
        // The output position is tested before input sides, so a block matching both is handled as
        // the output.
        if (pos.equals(controller.outputPos())) {
            return handleOutputBreak(player, world, controller);
        }
        String side = controller.sideOf(pos);
        if (side != null && !side.isBlank()) {
            return handleInputBreak(player, world, controller, side);
        }
        return true;
    }

    /**
     * Deposits the Pokemon from the player's selected party slot, or withdraws through
     * handleResolvedInputWithdraw when the mode and occupancy call for it. The first inTransaction
     * block only observes; the second re-checks and writes. The Pokemon is removed from the party
     * only after the write returns, and failure there restores the before-state snapshot.
     */
    private boolean handleResolvedInput(
            ServerPlayer player,
            ServerLevel world,
            FusionControllerResolver.ResolvedController resolved,
            String side,
            long blockPosLong,
            InputInteractMode mode
    ) {
        // Observes the slot and output presence together, so mode decisions below use one
        // consistent view.
        InputSlotSnapshot inputSlotSnapshot;
        try {
            inputSlotSnapshot = transactionService.inTransaction(connection -> new InputSlotSnapshot(
                    repository.findInputByControllerAndSide(connection, resolved.controllerId(), side),
                    repository.findOutputByController(connection, resolved.controllerId()).isPresent()
            ));
        } catch (SQLException e) {
            stateSyncService.applyDegradedVisual(world, resolved);
            sendFeedback(player, "input_query_fail", "Failed to query input state.");
            return false;
        }
        Optional<FusionInputRecord> existingInput = inputSlotSnapshot.existingInput;
        // ADD_ONLY is refused while an output waits, and this check comes before the occupancy
        // check, so that message wins. AUTO and REMOVE_ONLY can still withdraw an occupied
        // pedestal while an output exists.
        if (inputSlotSnapshot.hasOutput && mode == InputInteractMode.ADD_ONLY) {
            sendFeedback(player, "collect_output_first", "Collect the fusion result before adding more Pokemon.");
            return false;
        }
        // For an occupied pedestal, AUTO and REMOVE_ONLY both go on to withdraw.
        if (existingInput.isPresent()) {
            if (mode == InputInteractMode.ADD_ONLY) {
                sendFeedback(player, "input_add_occupied", "Input pedestal is occupied.");
                return false;
            }
            return handleResolvedInputWithdraw(player, world, resolved, side, existingInput.get());
        }
        if (mode == InputInteractMode.REMOVE_ONLY) {
            sendFeedback(player, "input_remove_no_action", "No Pokemon stored on this pedestal.");
            return false;
        }
        // Reached only in AUTO mode on an empty pedestal: depositing is still blocked while an
        // uncollected output exists.
        if (inputSlotSnapshot.hasOutput) {
            sendFeedback(player, "collect_output_first", "Collect the fusion result before adding more Pokemon.");
            return false;
        }

        // Read from the party before any write, so a missing or unusable Pokemon costs no database
        // work.
        CobblemonPartyAdapter.StoredPartyPokemon storedPartyPokemon = resolveInputPartyPokemon(player);
        if (storedPartyPokemon == null) {
            sendFeedback(player, "slot_empty", "No Pokemon in selected party slot.");
            return false;
        }
        // A stored input must carry serialized data and a species id, because withdraw and fusion
        // rely on both later.
        if (storedPartyPokemon.pokemonNbt() == null || storedPartyPokemon.pokemonNbt().isBlank()) {
            sendFeedback(player, "pokemon_serialize_fail", "Failed to serialize Pokemon.");
            return false;
        }
        if (storedPartyPokemon.speciesId() == null || storedPartyPokemon.speciesId().isBlank()) {
            sendFeedback(player, "pokemon_invalid", "Invalid Pokemon for fusion.");
            return false;
        }

        final InputMutationResult mutationResult;
        try {
            // Output and occupancy are re-checked inside this block because another interaction
            // may have changed them since the first read. beforeInputs and beforeOutput are
            // captured first, so they describe the rows as they were before this deposit.
            mutationResult = transactionService.inTransaction(connection -> {
                long now = System.currentTimeMillis();
                ensureController(connection, resolved, now);
                List<FusionInputRecord> beforeInputs = repository.listInputsByController(connection, resolved.controllerId());
                Optional<FusionOutputRecord> beforeOutput = repository.findOutputByController(connection, resolved.controllerId());
                if (beforeOutput.isPresent()) {
                    return InputMutationResult.rejected(
                            "Collect the fusion result before adding more Pokemon.",
                            new ControllerSnapshot(beforeInputs, beforeOutput.orElse(null))
                    );
                }
                Optional<FusionInputRecord> existing = repository.findInputByControllerAndSide(connection, resolved.controllerId(), side);
                if (existing.isPresent()) {
                    return InputMutationResult.rejected(
                            "Input pedestal is occupied.",
                            new ControllerSnapshot(beforeInputs, beforeOutput.orElse(null))
                    );
                }
                // The record stores the owner's UUID, the pedestal position and the serialized
                // Pokemon. Owner checks for withdraw, break and trigger all read this UUID.
                repository.upsertInput(connection, new FusionInputRecord(
                        resolved.controllerId(),
                        side,
                        blockPosLong,
                        player.getUUID().toString(),
                        storedPartyPokemon.pokemonUuid(),
                        storedPartyPokemon.speciesId(),
                        storedPartyPokemon.inputSpec(),
                        storedPartyPokemon.pokemonNbt(),
                        now
                ));
                // Re-listed after the upsert, so classification sees every stored input, including
                // this one.
                List<FusionInputRecord> authoritativeInputs = repository.listInputsByController(connection, resolved.controllerId());
                FusionRecipeMatchState matchState = recipeRegistry.classify(new FusionInputSnapshot(authoritativeInputs));
                // fusionReady only selects the "ready" message after the deposit; an EXACT match
                // does not create an output here.
                boolean fusionReady = matchState == FusionRecipeMatchState.EXACT;

                repository.removeOutput(connection, resolved.controllerId());

                // With the new input listed, the count is at least one and no output is passed, so
                // the stored status comes out PARTIAL.
                FusionMachineStateRecord machineState = recomputeMachineState(
                        resolved.controllerId(),
                        resolved.worldId(),
                        resolved.outputPosLong(),
                        authoritativeInputs,
                        null,
                        false,
                        now
                );
                repository.upsertMachineState(connection, machineState);
                return InputMutationResult.committed(
                        fusionReady,
                        matchState,
                        new ControllerSnapshot(beforeInputs, beforeOutput.orElse(null))
                );
            });
        } catch (SQLException e) {
            stateSyncService.applyDegradedVisual(world, resolved);
            sendFeedback(player, "db_write_fail", "Failed to persist fusion.");
            return false;
        }

        // A rejection from inside the block wrote nothing. Visuals are resynced and the block's
        // own message is shown.
        if (!mutationResult.committed) {
            stateSyncService.syncController(world, resolved);
            sendFeedback(player, "input_rejected", mutationResult.feedbackMessage);
            return false;
        }

        // First tries the remembered slot, giving the UUID alongside it. If that fails, it looks
        // for the same UUID anywhere in the party, in case the player reordered the party between
        // read and write.
        boolean removedFromParty = partyAdapter.removePokemonAtConfiguredSlot(
                player,
                storedPartyPokemon.slotOneBased(),
                storedPartyPokemon.pokemonUuid()
        );
        if (!removedFromParty) {
            removedFromParty = partyAdapter.removePokemonByUuidFromParty(player, storedPartyPokemon.pokemonUuid());
        }
        // The input row is already stored but the Pokemon could not be taken from the party.
        // Writing back beforeState removes the row, and the message depends on whether that write
        // succeeded.
        if (!removedFromParty) {
            boolean restored = restoreControllerSnapshot(player, resolved, mutationResult.beforeState);
            if (!restored) {
                sendFeedback(player, "input_restore_fail", "Critical failure while rolling back input after commit.");
            } else {
                sendFeedback(player, "slot_changed_after_commit", "Input canceled for safety. Pokemon not found.");
            }
            stateSyncService.syncController(world, resolved);
            return false;
        }

        // The slot is remembered both per player and per Pokemon UUID. resolveInsertSlotForPokemon
        // reads the per-Pokemon slot so a withdrawal can return the Pokemon where it came from.
        playerSettingsService.setPendingReturnSlot(player, storedPartyPokemon.slotOneBased());
        playerSettingsService.setPendingReturnSlotForPokemon(player, storedPartyPokemon.pokemonUuid(), storedPartyPokemon.slotOneBased());
        syncAfterMutation(world, resolved);
        if (mutationResult.fusionReady) {
            sendFeedback(player, "fusion_ready_manual", "Fusion ready. Left-click the fusion structure to execute.");
        }
        return true;
    }

    /**
     * Withdraws the observed input back into the player's party. Ownership and slot are checked
     * before any write. The mutation block requires the stored row to still match the observed
     * one; it then deletes the input and any output. The Pokemon is inserted into the party only
     * after that, with the snapshot restored if insertion fails.
     */
    private boolean handleResolvedInputWithdraw(
            ServerPlayer player,
            ServerLevel world,
            FusionControllerResolver.ResolvedController resolved,
            String side,
            FusionInputRecord observedInput
    ) {
        String playerUuid = player.getUUID().toString();
        // This early check avoids a database write for non-owners; the same rule is checked again
        // inside the mutation block against the current row.
        if (!playerUuid.equals(observedInput.ownerUuid())) {
            sendFeedback(player, "input_remove_not_owner", "Only the owner can remove this input.");
            return false;
        }
        if (observedInput.pokemonNbt() == null || observedInput.pokemonNbt().isBlank()) {
            sendFeedback(player, "input_remove_invalid", "Stored Pokemon data is invalid.");
            stateSyncService.syncController(world, resolved);
            return false;
        }

        // Returns -1 when no party slot accepts the Pokemon. Checking before the write means a
        // full party leaves the pedestal untouched.
        int insertSlot = resolveInsertSlotForPokemon(player, observedInput.pokemonNbt(), observedInput.pokemonUuid());
        if (insertSlot < 1) {
            sendFeedback(player, "input_remove_no_space", "Selected party slot is not available.");
            return false;
        }

        InputWithdrawMutationResult mutationResult;
        try {
            mutationResult = transactionService.inTransaction(connection -> {
                long now = System.currentTimeMillis();
                ensureController(connection, resolved, now);
                List<FusionInputRecord> currentInputs = repository.listInputsByController(connection, resolved.controllerId());
                Optional<FusionOutputRecord> currentOutput = repository.findOutputByController(connection, resolved.controllerId());
                // At most one input per side is expected; findFirst takes the first row listed for
                // this side.
                Optional<FusionInputRecord> currentTarget = currentInputs.stream()
                        .filter(input -> side.equals(input.side()))
                        .findFirst();
                // The pedestal was emptied since the observation, so nothing is written and the
                // caller reports "no Pokemon stored".
                if (currentTarget.isEmpty()) {
                    return InputWithdrawMutationResult.noAction();
                }
                FusionInputRecord target = currentTarget.get();
                // sameInput compares controller, side, position, Pokemon UUID and data. A
                // different Pokemon placed on the side since the first read is rejected rather
                // than handed out.
                if (!sameInput(observedInput, target)) {
                    return InputWithdrawMutationResult.rejected("Input changed during remove.");
                }
                if (!playerUuid.equals(target.ownerUuid())) {
                    return InputWithdrawMutationResult.rejected("Only the owner can remove this input.");
                }

                // Removing an input also deletes any output for the controller, and the state is
                // recomputed from the inputs that remain.
                repository.removeInput(connection, resolved.controllerId(), side);
                List<FusionInputRecord> remainingInputs = repository.listInputsByController(connection, resolved.controllerId());
                repository.removeOutput(connection, resolved.controllerId());
                FusionMachineStateRecord machineState = recomputeMachineState(
                        resolved.controllerId(),
                        resolved.worldId(),
                        resolved.outputPosLong(),
                        remainingInputs,
                        null,
                        false,
                        now
                );
                repository.upsertMachineState(connection, machineState);
                // beforeState holds the inputs and output as they were before the removal, and is
                // used by restoreControllerSnapshot if insertion fails. The data to insert comes
                // from the current row, not the observed one.
                return InputWithdrawMutationResult.committed(
                        new ControllerSnapshot(currentInputs, currentOutput.orElse(null)),
                        target.pokemonNbt()
                );
            });
        } catch (SQLException e) {
            stateSyncService.applyDegradedVisual(world, resolved);
            sendFeedback(player, "input_remove_tx_fail", "Failed to persist remove.");
            return false;
        }

        if (!mutationResult.committed) {
            stateSyncService.syncController(world, resolved);
            if (mutationResult.noAction) {
                sendFeedback(player, "input_remove_no_action", "No Pokemon stored on this pedestal.");
            } else {
                sendFeedback(player, "input_remove_rejected", mutationResult.feedbackMessage);
            }
            return false;
        }

        // insertSlot was chosen before the write; if the party changed since, insertion can fail,
        // and the stored snapshot is put back so the Pokemon stays on the pedestal.
        boolean restored = partyAdapter.insertIntoConfiguredSlot(player, insertSlot, mutationResult.pokemonNbt);
        if (!restored) {
            boolean restoredSnapshot = restoreControllerSnapshot(player, resolved, mutationResult.beforeState);
            if (!restoredSnapshot) {
                sendFeedback(player, "input_remove_restore_fail", "Critical failure while restoring input.");
            } else {
                sendFeedback(player, "input_remove_no_space_race", "Remove canceled for safety.");
            }
            stateSyncService.syncController(world, resolved);
            return false;
        }

        // Both pending return slots are cleared once the Pokemon is back, so later inserts fall
        // back to the preferred slot.
        playerSettingsService.clearPendingReturnSlotForPokemon(player, observedInput.pokemonUuid());
        playerSettingsService.clearPendingReturnSlot(player);
        syncAfterMutation(world, resolved);
        sendFeedback(player, "input_remove_success", "Pokemon removed from input pedestal.");
        return true;
    }

    /**
     * Runs the fusion in one inTransaction block. If no output exists and the caller owns every
     * input, a result is rolled and stored, the inputs are consumed, and the state becomes READY.
     * Completion effects play only after a committed result.
     */
    private boolean handleResolvedFusionTrigger(
            ServerPlayer player,
            ServerLevel world,
            FusionControllerResolver.ResolvedController resolved
    ) {
        FusionTriggerMutationResult mutationResult;
        try {
            mutationResult = transactionService.inTransaction(connection -> {
                long now = System.currentTimeMillis();
                ensureController(connection, resolved, now);
                List<FusionInputRecord> currentInputs = repository.listInputsByController(connection, resolved.controllerId());
                Optional<FusionOutputRecord> existingOutput = repository.findOutputByController(connection, resolved.controllerId());
                // An existing output ends the trigger with no message and no change.
                if (existingOutput.isPresent()) {
                    return FusionTriggerMutationResult.alreadyHasOutput();
                }
                String playerUuid = player.getUUID().toString();
                // Any input owned by someone else blocks the fusion. With no inputs, anyMatch is
                // false and the call proceeds to matching.
                if (currentInputs.stream().anyMatch(input -> !playerUuid.equals(input.ownerUuid()))) {
                    return FusionTriggerMutationResult.notOwner();
                }

                // Optional.empty() means no earlier output can be reused, so a match always rolls
                // a fresh result.
                OutputRecomputeResult outputResult = recomputeOutputForInputs(
                        connection,
                        player,
                        resolved,
                        currentInputs,
                        Optional.empty(),
                        now
                );
                // A null output means either no recipe matched or the result could not be built;
                // matchState tells these apart in the messages below.
                if (outputResult.output == null) {
                    return FusionTriggerMutationResult.notReady(outputResult.matchState);
                }

                // Inputs are deleted only after the output has been upserted, so a match consumes
                // them and leaves the output as the controller's only content.
                repository.removeInputsByController(connection, resolved.controllerId());
                repository.upsertMachineState(connection, recomputeMachineState(
                        resolved.controllerId(),
                        resolved.worldId(),
                        resolved.outputPosLong(),
                        List.of(),
                        outputResult.output,
                        false,
                        now
                ));
                return FusionTriggerMutationResult.committed();
            });
        } catch (SQLException e) {
            stateSyncService.applyDegradedVisual(world, resolved);
            sendFeedback(player, "fusion_trigger_tx_fail", "Failed to execute fusion.");
            return true;
        }

        if (mutationResult.committed) {
            syncAfterMutation(world, resolved);
            playFusionCompletionEffects(world, resolved);
            sendFeedback(player, "output_ready", "Output ready to collect.");
            return true;
        }
        if (mutationResult.alreadyHasOutput) {
            return true;
        }
        if (mutationResult.notOwner) {
            sendFeedback(player, "fusion_not_owner", "Only the owner of every input can execute this fusion.");
            return true;
        }
        // EXACT with no output means the recipe matched but rolling or serializing the result
        // produced nothing.
        if (mutationResult.matchState == FusionRecipeMatchState.EXACT) {
            sendFeedback(player, "fusion_trigger_no_output", "Failed to generate fusion output.");
            return true;
        }
        // The "&c" prefix makes sendFeedback render this message in red instead of the default
        // aqua.
        sendFeedback(player, "fusion_invalid", "&cInvalid match");
        return true;
    }

    /**
     * Collects the output into the party with the same observe, check, mutate, then insert order
     * as withdrawal. The mutation block clears both the output and any inputs, leaving the
     * controller EMPTY.
     */
    private boolean handleResolvedOutput(ServerPlayer player, ServerLevel world, FusionControllerResolver.ResolvedController resolved) {
        ControllerSnapshot observedSnapshot;
        try {
            observedSnapshot = transactionService.inTransaction(connection -> new ControllerSnapshot(
                    repository.listInputsByController(connection, resolved.controllerId()),
                    repository.findOutputByController(connection, resolved.controllerId()).orElse(null)
            ));
        } catch (SQLException e) {
            stateSyncService.applyDegradedVisual(world, resolved);
            sendFeedback(player, "output_query_fail", "Failed to query output.");
            return false;
        }
        // Resyncs visuals so a block still showing an output that the database no longer holds is
        // corrected.
        if (observedSnapshot.output == null) {
            stateSyncService.syncController(world, resolved);
            sendFeedback(player, "no_output", "No output to collect.");
            return false;
        }
        if (!player.getUUID().toString().equals(observedSnapshot.output.ownerUuid())) {
            sendFeedback(player, "collect_not_owner", "Only the owner can collect this output.");
            return false;
        }

        // Uses the player's preferred or pending slot. No per-Pokemon return slot applies, because
        // the output never came from the party.
        int insertSlot = resolveInsertSlot(player, observedSnapshot.output.pokemonNbt());
        if (insertSlot < 1) {
            sendFeedback(player, "collect_no_space", "Selected party slot is not available.");
            return false;
        }

        OutputMutationResult mutationResult;
        try {
            mutationResult = transactionService.inTransaction(connection -> {
                long now = System.currentTimeMillis();
                ensureController(connection, resolved, now);
                List<FusionInputRecord> currentInputs = repository.listInputsByController(connection, resolved.controllerId());
                FusionOutputRecord currentOutput = repository.findOutputByController(connection, resolved.controllerId()).orElse(null);
                if (currentOutput == null) {
                    return OutputMutationResult.rejected("No output to collect.");
                }
                // sameOutput compares controller, recipe, fingerprint, Pokemon UUID and data. An
                // output replaced between the two reads is refused, not collected.
                if (!sameOutput(observedSnapshot.output, currentOutput)) {
                    return OutputMutationResult.rejected("Output changed during collect.");
                }
                repository.removeOutput(connection, resolved.controllerId());
                repository.removeInputsByController(connection, resolved.controllerId());
                repository.upsertMachineState(connection, recomputeMachineState(
                        resolved.controllerId(),
                        resolved.worldId(),
                        resolved.outputPosLong(),
                        List.of(),
                        null,
                        false,
                        now
                ));
                // The before-state keeps both inputs and output, so a failed insert can restore
                // the controller exactly.
                return OutputMutationResult.committed(new ControllerSnapshot(currentInputs, currentOutput), currentOutput.pokemonNbt());
            });
        } catch (SQLException e) {
            stateSyncService.applyDegradedVisual(world, resolved);
            sendFeedback(player, "collect_cleanup_fail", "Failed to clear state after collect.");
            return false;
        }

        if (!mutationResult.committed) {
            stateSyncService.syncController(world, resolved);
            sendFeedback(player, "collect_rejected", mutationResult.feedbackMessage);
            return false;
        }

        boolean inserted = partyAdapter.insertIntoConfiguredSlot(player, insertSlot, mutationResult.pokemonNbt);
        if (!inserted) {
            boolean restored = restoreControllerSnapshot(player, resolved, mutationResult.beforeState);
            if (!restored) {
                sendFeedback(player, "collect_restore_fail", "Critical failure while restoring output.");
            } else {
                sendFeedback(player, "collect_no_space_race", "Collect canceled for safety.");
            }
            stateSyncService.syncController(world, resolved);
            return false;
        }

        // Only the per-player pending slot is cleared here; per-Pokemon entries are keyed by input
        // UUIDs, and this Pokemon has none.
        playerSettingsService.clearPendingReturnSlot(player);
        syncAfterMutation(world, resolved);
        sendFeedback(player, "collect_success", "Output collected successfully.");
        return true;
    }

    /**
     * Decides whether breaking an input pedestal may proceed. An empty pedestal allows it. A
     * stored Pokemon must belong to the breaker and fit in the party; it is then removed from the
     * database, with the output, and returned before the break is allowed.
     */
    private boolean handleInputBreak(
            ServerPlayer player,
            ServerLevel world,
            FusionControllerResolver.ResolvedController controller,
            String side
    ) {
        InputBreakSnapshot snapshot;
        try {
            snapshot = transactionService.inTransaction(connection -> {
                List<FusionInputRecord> inputs = repository.listInputsByController(connection, controller.controllerId());
                FusionInputRecord target = inputs.stream()
                        .filter(input -> side.equals(input.side()))
                        .findFirst()
                        .orElse(null);
                return new InputBreakSnapshot(target);
            });
        } catch (SQLException e) {
            stateSyncService.applyDegradedVisual(world, controller);
            sendFeedback(player, "break_input_query_fail", "Failed to validate input break.");
            return false;
        }

        // Nothing stored on this side, so the block can be broken without any database change.
        if (snapshot.targetInput == null) {
            return true;
        }

        String playerUuid = player.getUUID().toString();
        if (!playerUuid.equals(snapshot.targetInput.ownerUuid())) {
            sendFeedback(player, "break_input_not_owner", "Break canceled: only the owner can break this input.");
            return false;
        }

        // The slot is resolved before writing, so a full party refuses the break with the Pokemon
        // still stored.
        int insertSlot = resolveInsertSlotForPokemon(player, snapshot.targetInput.pokemonNbt(), snapshot.targetInput.pokemonUuid());
        if (insertSlot < 1) {
            sendFeedback(player, "break_no_space", "Break canceled: selected party slot unavailable.");
            return false;
        }

        InputBreakMutationResult mutationResult;
        try {
            mutationResult = transactionService.inTransaction(connection -> {
                long now = System.currentTimeMillis();
                ensureController(connection, controller, now);
                List<FusionInputRecord> currentInputs = repository.listInputsByController(connection, controller.controllerId());
                FusionOutputRecord currentOutput = repository.findOutputByController(connection, controller.controllerId()).orElse(null);
                FusionInputRecord currentTarget = currentInputs.stream()
                        .filter(input -> side.equals(input.side()))
                        .findFirst()
                        .orElse(null);
                if (currentTarget == null) {
                    return InputBreakMutationResult.noAction();
                }
                // Same rule as withdrawal: a different Pokemon on this side since the first read
                // refuses the break.
                if (!sameInput(snapshot.targetInput, currentTarget)) {
                    return InputBreakMutationResult.rejected("Input changed during break.");
                }
                if (!playerUuid.equals(currentTarget.ownerUuid())) {
                    return InputBreakMutationResult.rejected("Only the owner can break this input.");
                }
                repository.removeInput(connection, controller.controllerId(), side);
                List<FusionInputRecord> remainingInputs = repository.listInputsByController(connection, controller.controllerId());
                repository.removeOutput(connection, controller.controllerId());
                FusionMachineStateRecord machineState = recomputeMachineState(
                        controller.controllerId(),
                        controller.worldId(),
                        controller.outputPosLong(),
                        remainingInputs,
                        null,
                        false,
                        now
                );
                repository.upsertMachineState(connection, machineState);
                return InputBreakMutationResult.committed(
                        new ControllerSnapshot(currentInputs, currentOutput),
                        currentTarget.pokemonNbt()
                );
            });
        } catch (SQLException e) {
            stateSyncService.applyDegradedVisual(world, controller);
            sendFeedback(player, "break_input_tx_fail", "Transaction failure while breaking input.");
            return false;
        }

        if (!mutationResult.committed) {
            if (mutationResult.noAction) {
                // The input vanished between reads, so there is nothing to return and the break
                // may go on.
                return true;
            }
            stateSyncService.syncController(world, controller);
            sendFeedback(player, "break_input_rejected", mutationResult.feedbackMessage);
            return false;
        }

        boolean inserted = partyAdapter.insertIntoConfiguredSlot(player, insertSlot, mutationResult.pokemonNbt);
        if (!inserted) {
            boolean restored = restoreControllerSnapshot(player, controller, mutationResult.beforeState);
            if (!restored) {
                sendFeedback(player, "break_restore_fail", "Critical restore failure after break.");
            } else {
                sendFeedback(player, "break_no_space_race", "Break canceled for safety.");
            }
            stateSyncService.syncController(world, controller);
            return false;
        }

        playerSettingsService.clearPendingReturnSlotForPokemon(player, snapshot.targetInput.pokemonUuid());
        playerSettingsService.clearPendingReturnSlot(player);
        // Calls stateSyncService directly; syncAfterMutation would do the same call.
        stateSyncService.syncController(world, controller);
        sendFeedback(player, "break_input_success", "Input broken with safe return.");
        return true;
    }

    /**
     * Decides whether breaking the output block may proceed. With no output, the break is allowed
     * only when no inputs are stored either. With an output, the owner must collect it into the
     * party, which also clears the inputs.
     */
    private boolean handleOutputBreak(ServerPlayer player, ServerLevel world, FusionControllerResolver.ResolvedController controller) {
        ControllerSnapshot snapshot;
        try {
            snapshot = transactionService.inTransaction(connection -> new ControllerSnapshot(
                    repository.listInputsByController(connection, controller.controllerId()),
                    repository.findOutputByController(connection, controller.controllerId()).orElse(null)
            ));
        } catch (SQLException e) {
            stateSyncService.applyDegradedVisual(world, controller);
            sendFeedback(player, "break_output_query_fail", "Failed to validate output break.");
            return false;
        }

        // Refusing while inputs exist keeps the output block standing while deposited Pokemon
        // remain; with no inputs and no output the break is free.
        if (snapshot.output == null) {
            if (!snapshot.inputs.isEmpty()) {
                sendFeedback(player, "break_safety_cancel", "Break canceled: clear inputs first.");
                return false;
            }
            return true;
        }
        if (!player.getUUID().toString().equals(snapshot.output.ownerUuid())) {
            sendFeedback(player, "break_output_not_owner", "Break canceled: only the owner can break this output.");
            return false;
        }

        int insertSlot = resolveInsertSlot(player, snapshot.output.pokemonNbt());
        if (insertSlot < 1) {
            sendFeedback(player, "break_no_space", "Break canceled: selected party slot unavailable.");
            return false;
        }

        OutputMutationResult mutationResult;
        try {
            mutationResult = transactionService.inTransaction(connection -> {
                long now = System.currentTimeMillis();
                ensureController(connection, controller, now);
                List<FusionInputRecord> currentInputs = repository.listInputsByController(connection, controller.controllerId());
                FusionOutputRecord currentOutput = repository.findOutputByController(connection, controller.controllerId()).orElse(null);
                if (currentOutput == null) {
                    return OutputMutationResult.rejected("No output to break.");
                }
                if (!sameOutput(snapshot.output, currentOutput)) {
                    return OutputMutationResult.rejected("Output changed during break.");
                }
                repository.removeOutput(connection, controller.controllerId());
                // Inputs are deleted with the output, so a successful break leaves the controller
                // EMPTY.
                repository.removeInputsByController(connection, controller.controllerId());
                repository.upsertMachineState(connection, recomputeMachineState(
                        controller.controllerId(),
                        controller.worldId(),
                        controller.outputPosLong(),
                        List.of(),
                        null,
                        false,
                        now
                ));
                return OutputMutationResult.committed(new ControllerSnapshot(currentInputs, currentOutput), currentOutput.pokemonNbt());
            });
        } catch (SQLException e) {
            stateSyncService.applyDegradedVisual(world, controller);
            sendFeedback(player, "break_output_tx_fail", "Transaction failure while breaking output.");
            return false;
        }

        if (!mutationResult.committed) {
            stateSyncService.syncController(world, controller);
            sendFeedback(player, "break_output_rejected", mutationResult.feedbackMessage);
            return false;
        }

        boolean inserted = partyAdapter.insertIntoConfiguredSlot(player, insertSlot, mutationResult.pokemonNbt);
        if (!inserted) {
            boolean restored = restoreControllerSnapshot(player, controller, mutationResult.beforeState);
            if (!restored) {
                sendFeedback(player, "break_restore_fail", "Critical restore failure after break.");
            } else {
                sendFeedback(player, "break_no_space_race", "Break canceled for safety.");
            }
            stateSyncService.syncController(world, controller);
            return false;
        }

        playerSettingsService.clearPendingReturnSlot(player);
        stateSyncService.syncController(world, controller);
        sendFeedback(player, "break_output_success", "Output broken with safe return.");
        return true;
    }

    /**
     * Matches the inputs against the recipe registry. An existing output with the same recipe id
     * and input fingerprint is returned unchanged. Otherwise a new output is rolled and upserted,
     * and a failed match or build deletes any output row. The only call shown passes
     * Optional.empty(), so there the reuse branch is skipped.
     */
    private OutputRecomputeResult recomputeOutputForInputs(
            Connection connection,
            ServerPlayer player,
            FusionControllerResolver.ResolvedController controller,
            List<FusionInputRecord> authoritativeInputs,
            Optional<FusionOutputRecord> existingOutput,
            long now
    ) throws SQLException {
        FusionInputSnapshot snapshot = new FusionInputSnapshot(authoritativeInputs);
        FusionRecipeMatchResult matchResult = recipeRegistry.matchResult(snapshot);
        if (matchResult.recipe().isPresent()) {
            FusionRecipe recipe = matchResult.recipe().get();
            String fingerprint = snapshot.fingerprint();
            if (existingOutput.isPresent()
                    && recipe.id().equals(existingOutput.get().recipeId())
                    && fingerprint.equals(existingOutput.get().fingerprint())) {
                // Reuse needs both the recipe id and the fingerprint to match. The same recipe
                // with different inputs rebuilds the output.
                return new OutputRecomputeResult(existingOutput.get(), matchResult.state());
            }
            Optional<FusionOutputRecord> rebuiltOutput = serializeResultPokemon(
                    player,
                    controller.controllerId(),
                    recipe,
                    authoritativeInputs,
                    fingerprint,
                    now
            );
            if (rebuiltOutput.isPresent()) {
                repository.upsertOutput(connection, rebuiltOutput.get());
                return new OutputRecomputeResult(rebuiltOutput.get(), matchResult.state());
            }
        }
        // Reached when no recipe matched or the result could not be built, so no output row is
        // left for inputs that produced nothing.
        repository.removeOutput(connection, controller.controllerId());
        return new OutputRecomputeResult(null, matchResult.state());
    }

    /**
     * Writes a captured snapshot back as the controller's state: the inputs, the output or its
     * absence, and a matching machine state. Returns true when inTransaction returns normally, and
     * false after an SQLException, with its own feedback sent in addition to the caller's message.
     */
    private boolean restoreControllerSnapshot(
            ServerPlayer player,
            FusionControllerResolver.ResolvedController controller,
            ControllerSnapshot snapshot
    ) {
        try {
            transactionService.inTransaction(connection -> {
                long now = System.currentTimeMillis();
                ensureController(connection, controller, now);
                // All inputs are deleted before the snapshot is re-inserted, so rows added since
                // the snapshot do not survive the restore.
                repository.removeInputsByController(connection, controller.controllerId());
                for (FusionInputRecord input : snapshot.inputs) {
                    repository.upsertInput(connection, input);
                }
                if (snapshot.output == null) {
                    repository.removeOutput(connection, controller.controllerId());
                } else {
                    repository.upsertOutput(connection, snapshot.output);
                }
                FusionMachineStateRecord machineState = recomputeMachineState(
                        controller.controllerId(),
                        controller.worldId(),
                        controller.outputPosLong(),
                        snapshot.inputs,
                        snapshot.output,
                        false,
                        now
                );
                repository.upsertMachineState(connection, machineState);
                return null;
            });
            return true;
        } catch (SQLException e) {
            sendFeedback(player, "restore_sql_fail", "Failed to restore authoritative state.");
            return false;
        }
    }

    /**
     * Tries the preferred slot, then the pending return slot, then the first slot from 1 to 6 that
     * accepts the Pokemon. Example: preferred slot 2 is full, pending slot is 0 and is skipped,
     * slot 4 is the first open one, so the result is 4. The result is -1 when no slot accepts.
     */
    private int resolveInsertSlot(ServerPlayer player, String pokemonNbt) {
        int preferredSlot = playerSettingsService.getPreferredSlot(player);
        if (partyAdapter.canInsertIntoConfiguredSlot(player, preferredSlot, pokemonNbt)) {
            return preferredSlot;
        }

        int pendingReturnSlot = playerSettingsService.getPendingReturnSlot(player);
        if (pendingReturnSlot >= 1 && partyAdapter.canInsertIntoConfiguredSlot(player, pendingReturnSlot, pokemonNbt)) {
            return pendingReturnSlot;
        }

        return findFirstAvailableInsertSlot(player, pokemonNbt);
    }

    /**
     * Uses the Pokemon at the preferred slot. Only off a dedicated server, that is on an
     * integrated server, does it fall back to the first Pokemon in the party. It then stores that
     * slot as the new preference, so later lookups agree with it.
     */
    private CobblemonPartyAdapter.StoredPartyPokemon resolveInputPartyPokemon(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        int preferredSlot = playerSettingsService.getPreferredSlot(player);
        CobblemonPartyAdapter.StoredPartyPokemon stored = partyAdapter.getPokemonAtConfiguredSlot(player, preferredSlot);
        if (stored != null) {
            return stored;
        }

        MinecraftServer server = player.getServer();
        if (server == null || server.isDedicatedServer()) {
            return null;
        }

        CobblemonPartyAdapter.StoredPartyPokemon fallback = partyAdapter.getFirstAvailablePokemon(player);
        if (fallback == null) {
            return null;
        }
        playerSettingsService.updatePreferredSlotFromClientSync(player, fallback.slotOneBased());
        return fallback;
    }

    /**
     * A slot remembered for this exact Pokemon UUID is tried first, so a deposited Pokemon goes
     * back where it was taken from. Otherwise the general order of resolveInsertSlot applies.
     */
    private int resolveInsertSlotForPokemon(ServerPlayer player, String pokemonNbt, String pokemonUuid) {
        int pendingReturnSlot = playerSettingsService.getPendingReturnSlotForPokemon(player, pokemonUuid);
        if (pendingReturnSlot >= 1 && partyAdapter.canInsertIntoConfiguredSlot(player, pendingReturnSlot, pokemonNbt)) {
            return pendingReturnSlot;
        }
        return resolveInsertSlot(player, pokemonNbt);
    }

    private int findFirstAvailableInsertSlot(ServerPlayer player, String pokemonNbt) {
        // Slots are one-based, matching a six-slot party.
        for (int slotOneBased = 1; slotOneBased <= 6; slotOneBased++) {
            if (partyAdapter.canInsertIntoConfiguredSlot(player, slotOneBased, pokemonNbt)) {
                return slotOneBased;
            }
        }
        return -1;
    }

    /**
     * Upserts the controller row on every mutation, looked up by world and output position.
     * createdAt is taken from an existing row, so only the update time changes on later calls; the
     * first call sets both to now.
     */
    private void ensureController(Connection connection, FusionControllerResolver.ResolvedController resolved, long now) throws SQLException {
        Optional<FusionControllerRecord> existingController = repository.findControllerByOutputPos(
                connection,
                resolved.worldId(),
                resolved.outputPosLong()
        );
        long createdAt = existingController.map(FusionControllerRecord::createdAt).orElse(now);
        repository.upsertController(connection, new FusionControllerRecord(
                resolved.controllerId(),
                resolved.worldId(),
                resolved.outputPosLong(),
                createdAt,
                now
        ));
    }

    /**
     * Status follows a fixed priority: degraded, then an output present (READY), then any inputs
     * (PARTIAL), otherwise EMPTY. Example: two inputs and no output give PARTIAL with inputCount 2
     * and hasOutput false. A null input list counts as zero. Every call here passes false for
     * degraded.
     */
    private FusionMachineStateRecord recomputeMachineState(
            String controllerId,
            String worldId,
            long outputPosLong,
            List<FusionInputRecord> inputs,
            FusionOutputRecord output,
            boolean degraded,
            long updatedAt
    ) {
        int inputCount = inputs == null ? 0 : inputs.size();
        boolean hasOutput = output != null;
        FusionMachineStatus machineStatus;
        if (degraded) {
            machineStatus = FusionMachineStatus.DEGRADED;
        } else if (hasOutput) {
            machineStatus = FusionMachineStatus.READY;
        } else if (inputCount > 0) {
            machineStatus = FusionMachineStatus.PARTIAL;
        } else {
            machineStatus = FusionMachineStatus.EMPTY;
        }
        return new FusionMachineStateRecord(controllerId, worldId, outputPosLong, machineStatus, inputCount, hasOutput, updatedAt);
    }

    /**
     * Builds the output record for a matched recipe. Results with null entries, non-positive
     * weight or a blank species are dropped. One is rolled by weight and turned into a Pokemon,
     * then given input averages and serialized. Any empty step yields Optional.empty(), which the
     * caller treats as "no output".
     */
    private Optional<FusionOutputRecord> serializeResultPokemon(
            ServerPlayer player,
            String controllerId,
            FusionRecipe recipe,
            List<FusionInputRecord> inputs,
            String fingerprint,
            long now
    ) {
        List<FusionResultRoller.WeightedResult<FusionRecipeResult>> weightedResults = recipe.results().stream()
                .filter(result -> result != null && result.weight() > 0 && result.speciesId() != null && !result.speciesId().isBlank())
                .map(result -> new FusionResultRoller.WeightedResult<>(result, result.weight()))
                .toList();
        if (weightedResults.isEmpty()) {
            return Optional.empty();
        }
        // The roll uses ThreadLocalRandom, so the same inputs can produce different results on
        // different triggers.
        FusionRecipeResult selectedResult = resultRoller.roll(weightedResults, ThreadLocalRandom.current());
        Optional<Pokemon> pokemonResult = pokemonSerialization.createPokemonForResult(
                player,
                selectedResult.effectiveSpec(),
                selectedResult.level()
        );
        if (pokemonResult.isEmpty()) {
            return Optional.empty();
        }
        // Averages are applied before serialization, so the stored data already carries the
        // averaged level and IVs.
        applyInputAveragesIfMissing(player, pokemonResult.get(), selectedResult, inputs);
        String speciesId = pokemonSerialization.extractSpeciesId(pokemonResult.get());
        Optional<String> serializedPokemon = pokemonSerialization.serializePokemon(player, pokemonResult.get());
        if (serializedPokemon.isEmpty() || speciesId.isBlank()) {
            return Optional.empty();
        }
        // A Pokemon without a UUID is stored with an empty UUID string. sameOutput still compares
        // that value, together with the serialized data.
        String pokemonUuid = pokemonResult.get().getUuid() == null ? "" : pokemonResult.get().getUuid().toString();
        return Optional.of(new FusionOutputRecord(
                controllerId,
                recipe.id(),
                fingerprint,
                player.getUUID().toString(),
                pokemonUuid,
                serializedPokemon.get(),
                false,
                now
        ));
    }

    /**
     * Fills in level and IVs from the input Pokemon, but only for values the selected result does
     * not fix itself. The level is kept when the result sets a level or its spec has a level key.
     * Each IV is kept when the spec names that stat with any alias from RESULT_IV_KEYS. Returns
     * without change on null or empty arguments.
     */
    private void applyInputAveragesIfMissing(
            ServerPlayer player,
            Pokemon outputPokemon,
            FusionRecipeResult selectedResult,
            List<FusionInputRecord> inputs
    ) {
        if (player == null || outputPokemon == null || selectedResult == null || inputs == null || inputs.isEmpty()) {
            return;
        }
        // Inputs whose data fails to deserialize are skipped; if none deserialize, the output
        // keeps the values it was created with.
        List<Pokemon> inputPokemon = deserializeInputPokemon(player, inputs);
        if (inputPokemon.isEmpty()) {
            return;
        }

        String resultSpec = selectedResult.effectiveSpec();
        if (!hasResultLevelOverride(selectedResult, resultSpec)) {
            // Example: inputs at levels 10 and 15 average to 12.5, which rounds to 13 and lies
            // inside 1–100.
            outputPokemon.setLevel(clampLevel(averageLevel(inputPokemon)));
        }
        for (int index = 0; index < RESULT_IV_STATS.length; index++) {
            Stats stat = RESULT_IV_STATS[index];
            if (!hasResultIvOverride(resultSpec, RESULT_IV_KEYS[index])) {
                outputPokemon.setIV(stat, clampIv(averageIv(inputPokemon, stat)));
            }
        }
    }

    private List<Pokemon> deserializeInputPokemon(ServerPlayer player, List<FusionInputRecord> inputs) {
        List<Pokemon> pokemon = new ArrayList<>();
        for (FusionInputRecord input : inputs) {
            if (input == null || input.pokemonNbt() == null || input.pokemonNbt().isBlank()) {
                continue;
            }
            pokemonSerialization.deserializePokemon(player, input.pokemonNbt())
                    .ifPresent(pokemon::add);
        }
        return pokemon;
    }

    /**
     * Rounds the mean level to the nearest integer, with halves rounded up by Math.round. Returns
     * 1 when no non-null Pokemon is present.
     */
    private int averageLevel(List<Pokemon> inputPokemon) {
        int total = 0;
        int count = 0;
        for (Pokemon pokemon : inputPokemon) {
            if (pokemon == null) {
                continue;
            }
            total += pokemon.getLevel();
            count++;
        }
        return count == 0 ? 1 : Math.round((float) total / count);
    }

    /**
     * Example: IVs 31 and 0 give 15.5, which rounds to 16. Pokemon with no IV object are left out
     * of both total and count. Returns 0 when none remain.
     */
    private int averageIv(List<Pokemon> inputPokemon, Stats stat) {
        int total = 0;
        int count = 0;
        for (Pokemon pokemon : inputPokemon) {
            if (pokemon == null || pokemon.getIvs() == null) {
                continue;
            }
            total += pokemon.getIvs().getOrDefault(stat);
            count++;
        }
        return count == 0 ? 0 : Math.round((float) total / count);
    }

    private boolean hasResultLevelOverride(FusionRecipeResult selectedResult, String resultSpec) {
        return selectedResult.level() != null || specHasAnyKey(resultSpec, "level", "lvl");
    }

    private boolean hasResultIvOverride(String resultSpec, String[] keys) {
        return specHasAnyKey(resultSpec, keys);
    }

    /**
     * Splits the spec on whitespace and treats each "key=value" token's key as a candidate. Tokens
     * with no '=' or a leading '=' are skipped. Both sides go through normalizeSpecKey. Example:
     * in "pikachu level=50 hp_iv=31", the key "hp_iv" becomes "hpiv" and matches the HP row.
     */
    private boolean specHasAnyKey(String spec, String... keys) {
        if (spec == null || spec.isBlank() || keys == null || keys.length == 0) {
            return false;
        }
        Set<String> normalizedKeys = new LinkedHashSet<>();
        for (String key : keys) {
            String normalizedKey = normalizeSpecKey(key);
            if (!normalizedKey.isEmpty()) {
                normalizedKeys.add(normalizedKey);
            }
        }
        if (normalizedKeys.isEmpty()) {
            return false;
        }
        for (String token : spec.split("\\s+")) {
            int separatorIndex = token.indexOf('=');
            if (separatorIndex <= 0) {
                continue;
            }
            String key = normalizeSpecKey(token.substring(0, separatorIndex));
            if (normalizedKeys.contains(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: " Special-Attack_IV " becomes "specialattackiv". Null becomes empty, and
     * specHasAnyKey drops empty keys.
     */
    private String normalizeSpecKey(String key) {
        if (key == null) {
            return "";
        }
        return key.trim()
                .toLowerCase(Locale.ROOT)
                .replace("_", "")
                .replace("-", "");
    }

    /**
     * Levels are clamped to 1–100, IVs below to 0–31.
     */
    private int clampLevel(int level) {
        return Math.max(1, Math.min(100, level));
    }

    private int clampIv(int iv) {
        return Math.max(0, Math.min(31, iv));
    }

    /**
     * Owner, collected flag and timestamp are not compared, so only a change in what the output is
     * counts as a different output.
     */
    private boolean sameOutput(FusionOutputRecord first, FusionOutputRecord second) {
        if (first == null || second == null) {
            return false;
        }
        return Objects.equals(first.controllerId(), second.controllerId())
                && Objects.equals(first.recipeId(), second.recipeId())
                && Objects.equals(first.fingerprint(), second.fingerprint())
                && Objects.equals(first.pokemonUuid(), second.pokemonUuid())
                && Objects.equals(first.pokemonNbt(), second.pokemonNbt());
    }

    /**
     * Owner, species, spec and timestamp are not compared; a different Pokemon UUID or data on the
     * same pedestal marks a different input.
     */
    private boolean sameInput(FusionInputRecord first, FusionInputRecord second) {
        if (first == null || second == null) {
            return false;
        }
        return Objects.equals(first.controllerId(), second.controllerId())
                && Objects.equals(first.side(), second.side())
                && first.blockPosLong() == second.blockPosLong()
                && Objects.equals(first.pokemonUuid(), second.pokemonUuid())
                && Objects.equals(first.pokemonNbt(), second.pokemonNbt());
    }

    private void syncAfterMutation(ServerLevel world, FusionControllerResolver.ResolvedController controller) {
        stateSyncService.syncController(world, controller);
    }

    /**
     * Runs only after a committed fusion: lightning around the tank centre, then a growl for
     * players on the server.
     */
    private void playFusionCompletionEffects(ServerLevel world, FusionControllerResolver.ResolvedController controller) {
        BlockPos strikeCenter = resolveTankEffectCenter(world, controller);
        spawnCosmeticLightningBurst(world, strikeCenter);
        playGlobalEnderDragonGrowl(world);
    }

    /**
     * Searches for a chamber controller first from six blocks above the output, then from the
     * output itself; if neither finds one, that raised point is the centre. With a FACING
     * property, the centre is shifted forward by the tank offset for that direction and then by
     * the auxiliary placement offset.
     */
    private BlockPos resolveTankEffectCenter(ServerLevel world, FusionControllerResolver.ResolvedController controller) {
        BlockPos fallbackCenter = controller.outputPos().above(6);
        BlockPos controllerPos = FusionChamberBlock.findNearestController(world, fallbackCenter, CONTROLLER_EFFECT_SEARCH_RADIUS);
        if (controllerPos == null) {
            controllerPos = FusionChamberBlock.findNearestController(world, controller.outputPos(), CONTROLLER_EFFECT_SEARCH_RADIUS);
        }
        if (controllerPos == null) {
            return fallbackCenter;
        }

        BlockState controllerState = world.getBlockState(controllerPos);
        if (!controllerState.hasProperty(FusionChamberBlock.FACING)) {
            return controllerPos.immutable();
        }

        Direction facing = controllerState.getValue(FusionChamberBlock.FACING);
        int forwardShift = FusionChamberBlock.getTankForwardShiftBlocks(facing);
        BlockPos center = forwardShift == 0
                ? controllerPos.immutable()
                : controllerPos.relative(facing, forwardShift).immutable();
        return center.offset(FusionChamberBlock.getAuxiliaryPlacementOffset(facing)).immutable();
    }

    /**
     * Each bolt gets a random angle and a radius between 3 and 6 blocks from the centre of the
     * centre block. Example: angle 0 and radius 4 strike four blocks east. Height comes from the
     * motion-blocking heightmap at that column. Bolts are visual only.
     */
    private void spawnCosmeticLightningBurst(ServerLevel world, BlockPos centerPos) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        double centerX = centerPos.getX() + 0.5D;
        double centerZ = centerPos.getZ() + 0.5D;

        for (int i = 0; i < FUSION_COMPLETION_LIGHTNING_COUNT; i++) {
            double angle = random.nextDouble() * FULL_CIRCLE_RADIANS;
            double radius = FUSION_COMPLETION_LIGHTNING_MIN_RADIUS + random.nextDouble()
                    * (FUSION_COMPLETION_LIGHTNING_MAX_RADIUS - FUSION_COMPLETION_LIGHTNING_MIN_RADIUS);
            double strikeX = centerX + Math.cos(angle) * radius;
            double strikeZ = centerZ + Math.sin(angle) * radius;
            int blockX = (int) Math.floor(strikeX);
            int blockZ = (int) Math.floor(strikeZ);
            int strikeY = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, blockX, blockZ);

            LightningBolt lightning = new LightningBolt(EntityType.LIGHTNING_BOLT, world);
            lightning.setVisualOnly(true);
            lightning.moveTo(strikeX, strikeY, strikeZ);
            world.addFreshEntity(lightning);
        }
    }

    /**
     * Iterates the whole server's player list, not only this world's players, so everyone online
     * hears the growl at a slightly varied pitch.
     */
    private void playGlobalEnderDragonGrowl(ServerLevel world) {
        if (world.getServer() == null) {
            return;
        }
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (ServerPlayer onlinePlayer : world.getServer().getPlayerList().getPlayers()) {
            float pitch = GLOBAL_ENDER_DRAGON_BASE_PITCH + random.nextFloat() * GLOBAL_ENDER_DRAGON_PITCH_VARIATION;
            onlinePlayer.playNotifySound(
                    SoundEvents.ENDER_DRAGON_GROWL,
                    SoundSource.HOSTILE,
                    GLOBAL_ENDER_DRAGON_VOLUME,
                    pitch
            );
        }
    }

    /**
     * Each key is checked with feedbackService using a 500 ms window before anything is shown. A
     * null message prints empty. A leading "&c" or "&C" is stripped and switches the colour from
     * aqua to red.
     */
    private void sendFeedback(ServerPlayer player, String key, String message) {
        long now = System.currentTimeMillis();
        if (!feedbackService.shouldSend(player, key, now, 500L)) {
            return;
        }
        String renderedMessage = message == null ? "" : message;
        ChatFormatting renderedFormatting = ChatFormatting.AQUA;
        if (renderedMessage.length() >= 2
                && renderedMessage.charAt(0) == '&'
                && Character.toLowerCase(renderedMessage.charAt(1)) == 'c') {
            renderedMessage = renderedMessage.substring(2);
            renderedFormatting = ChatFormatting.RED;
        }
        player.displayClientMessage(Component.literal(renderedMessage).withStyle(renderedFormatting), false);
    }

    /**
     * Lower-cased aliases map to the three canonical sides; for example "Left" becomes "x1".
     * Anything else, including padded text such as " left", becomes "" and is refused by the
     * caller.
     */
    private String normalizeInputSide(String side) {
        if (side == null) {
            return "";
        }
        return switch (side.toLowerCase(Locale.ROOT)) {
            case "x1", "x", "left" -> "x1";
            case "y1", "y", "middle", "center" -> "y1";
            case "z1", "z", "right" -> "z1";
            default -> "";
        };
    }

    /**
     * AUTO picks deposit or withdraw from occupancy; the other two allow only their named action.
     */
    private enum InputInteractMode {
        AUTO,
        ADD_ONLY,
        REMOVE_ONLY
    }

    private record OutputRecomputeResult(FusionOutputRecord output, FusionRecipeMatchState matchState) {
        private OutputRecomputeResult {
            // A null match state becomes NONE, so callers never compare against null.
            matchState = matchState == null ? FusionRecipeMatchState.NONE : matchState;
        }
    }

    /**
     * Serves both as the observed view checked before a mutation and as the before-state that
     * restoreControllerSnapshot writes back; a null output means none existed.
     */
    private record ControllerSnapshot(List<FusionInputRecord> inputs, FusionOutputRecord output) {
    }

    private record InputBreakSnapshot(FusionInputRecord targetInput) {
    }

    /**
     * A null Optional is replaced with an empty one, so callers can call isPresent safely.
     */
    private record InputSlotSnapshot(Optional<FusionInputRecord> existingInput, boolean hasOutput) {
        private InputSlotSnapshot {
            existingInput = existingInput == null ? Optional.empty() : existingInput;
        }
    }

    /**
     * Outcome of the deposit block. beforeState is set on both paths, but only a committed result
     * uses it, to undo the deposit when party removal fails.
     */
    private static final class InputMutationResult {
        private final boolean committed;
        private final String feedbackMessage;
        private final boolean fusionReady;
        private final FusionRecipeMatchState matchState;
        private final ControllerSnapshot beforeState;

        private InputMutationResult(
                boolean committed,
                String feedbackMessage,
                boolean fusionReady,
                FusionRecipeMatchState matchState,
                ControllerSnapshot beforeState
        ) {
            this.committed = committed;
            this.feedbackMessage = feedbackMessage;
            this.fusionReady = fusionReady;
            // Missing match states become NONE, as in the record results above.
            this.matchState = matchState == null ? FusionRecipeMatchState.NONE : matchState;
            this.beforeState = beforeState;
        }

        private static InputMutationResult rejected(String feedbackMessage, ControllerSnapshot beforeState) {
            return new InputMutationResult(false, feedbackMessage, false, FusionRecipeMatchState.NONE, beforeState);
        }

        private static InputMutationResult committed(boolean fusionReady, FusionRecipeMatchState matchState, ControllerSnapshot beforeState) {
            return new InputMutationResult(true, "", fusionReady, matchState, beforeState);
        }
    }

    /**
     * notOwner is the only non-final field, set only by its own factory; the other outcomes are
     * fixed at construction.
     */
    private static final class FusionTriggerMutationResult {
        private final boolean committed;
        private final boolean alreadyHasOutput;
        private final FusionRecipeMatchState matchState;
        private boolean notOwner;

        private FusionTriggerMutationResult(boolean committed, boolean alreadyHasOutput, FusionRecipeMatchState matchState) {
            this.committed = committed;
            this.alreadyHasOutput = alreadyHasOutput;
            this.matchState = matchState == null ? FusionRecipeMatchState.NONE : matchState;
        }

        private static FusionTriggerMutationResult notOwner() {
            FusionTriggerMutationResult result = new FusionTriggerMutationResult(false, false, FusionRecipeMatchState.NONE);
            result.notOwner = true;
            return result;
        }

        private static FusionTriggerMutationResult committed() {
            return new FusionTriggerMutationResult(true, false, FusionRecipeMatchState.EXACT);
        }

        private static FusionTriggerMutationResult alreadyHasOutput() {
            // alreadyHasOutput carries EXACT, but the caller checks the alreadyHasOutput flag
            // first, so the state is not read there.
            return new FusionTriggerMutationResult(false, true, FusionRecipeMatchState.EXACT);
        }

        private static FusionTriggerMutationResult notReady(FusionRecipeMatchState matchState) {
            return new FusionTriggerMutationResult(false, false, matchState);
        }
    }

    /**
     * Shared by collect and output break. Rejected results carry no beforeState, and it is read
     * only on the committed path.
     */
    private static final class OutputMutationResult {
        private final boolean committed;
        private final String feedbackMessage;
        private final ControllerSnapshot beforeState;
        private final String pokemonNbt;

        private OutputMutationResult(boolean committed, String feedbackMessage, ControllerSnapshot beforeState, String pokemonNbt) {
            this.committed = committed;
            this.feedbackMessage = feedbackMessage;
            this.beforeState = beforeState;
            // Null data is stored as empty so the later party insert never receives null.
            this.pokemonNbt = pokemonNbt == null ? "" : pokemonNbt;
        }

        private static OutputMutationResult rejected(String feedbackMessage) {
            return new OutputMutationResult(false, feedbackMessage, null, "");
        }

        private static OutputMutationResult committed(ControllerSnapshot beforeState, String pokemonNbt) {
            return new OutputMutationResult(true, "", beforeState, pokemonNbt);
        }
    }

    /**
     * noAction means the input disappeared between reads; the caller lets the break go on without
     * any message.
     */
    private static final class InputBreakMutationResult {
        private final boolean committed;
        private final boolean noAction;
        private final String feedbackMessage;
        private final ControllerSnapshot beforeState;
        private final String pokemonNbt;

        private InputBreakMutationResult(boolean committed, boolean noAction, String feedbackMessage, ControllerSnapshot beforeState, String pokemonNbt) {
            this.committed = committed;
            this.noAction = noAction;
            this.feedbackMessage = feedbackMessage;
            this.beforeState = beforeState;
            this.pokemonNbt = pokemonNbt == null ? "" : pokemonNbt;
        }

        private static InputBreakMutationResult noAction() {
            return new InputBreakMutationResult(false, true, "", null, "");
        }

        private static InputBreakMutationResult rejected(String feedbackMessage) {
            return new InputBreakMutationResult(false, false, feedbackMessage, null, "");
        }

        private static InputBreakMutationResult committed(ControllerSnapshot beforeState, String pokemonNbt) {
            return new InputBreakMutationResult(true, false, "", beforeState, pokemonNbt);
        }
    }

    /**
     * Same shape as the break result. Here noAction leads the caller to report an empty pedestal
     * instead of allowing a break.
     */
    private static final class InputWithdrawMutationResult {
        private final boolean committed;
        private final boolean noAction;
        private final String feedbackMessage;
        private final ControllerSnapshot beforeState;
        private final String pokemonNbt;

        private InputWithdrawMutationResult(boolean committed, boolean noAction, String feedbackMessage, ControllerSnapshot beforeState, String pokemonNbt) {
            this.committed = committed;
            this.noAction = noAction;
            this.feedbackMessage = feedbackMessage;
            this.beforeState = beforeState;
            this.pokemonNbt = pokemonNbt == null ? "" : pokemonNbt;
        }

        private static InputWithdrawMutationResult noAction() {
            return new InputWithdrawMutationResult(false, true, "", null, "");
        }

        private static InputWithdrawMutationResult rejected(String feedbackMessage) {
            return new InputWithdrawMutationResult(false, false, feedbackMessage, null, "");
        }

        private static InputWithdrawMutationResult committed(ControllerSnapshot beforeState, String pokemonNbt) {
            return new InputWithdrawMutationResult(true, false, "", beforeState, pokemonNbt);
        }
    }

}
