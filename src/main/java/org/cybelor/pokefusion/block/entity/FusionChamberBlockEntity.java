/*
 * Keeps the contents of a fusion machine's three input slots and one output slot as in-memory
 * state on the controller block entity rather than in separate blocks. Callers write slots through
 * the insert, set and apply methods, which turn null strings into defaults, skip writes that
 * change nothing, and on a real change mark the entity dirty, push the slot to the hologram
 * service on the server and send a block update. The server tick runs a one-time migration that
 * copies data out of older pedestal block entities and removes them, then resyncs every hologram
 * every 40 ticks and emits particles around filled slots every 5 ticks. Slot data is saved as NBT,
 * with only non-default slots and fields written, and the same tag is the client's update payload.
 */
package org.cybelor.pokefusion.block.entity;

import java.util.EnumMap;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.cybelor.pokefusion.PokeFusionMod;
import org.cybelor.pokefusion.block.FusionChamberBlock;
import org.cybelor.pokefusion.service.PedestalPokemonHologramService;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Central controller for a Fusion Chamber.
 *
 * The input and output pedestal slots are not represented by physical blocks.
 * They are tracked as virtual slots here, and the controller is the only
 * physical piece that players see and interact with.
 */
public final class FusionChamberBlockEntity extends BlockEntity implements GeoBlockEntity {
    /**
     * Looping animations picked by handleAnimation: the active loop while isActive is true, the
     * idle loop otherwise.
     */
    private static final RawAnimation ANIM_IDLE = RawAnimation
            .begin().thenLoop("animation.fusion_chamber.idle");
    private static final RawAnimation ANIM_ACTIVE = RawAnimation
            .begin().thenLoop("animation.fusion_chamber.active");
    /**
     * Both periods are tested against tickCount with a modulo, so particles fire on every 5th tick
     * and a full hologram resync on every 40th; 40 is a multiple of 5, so each resync tick also
     * emits particles.
     */
    private static final long PARTICLE_TICK_INTERVAL = 5L;
    private static final long HOLOGRAM_RECONCILE_TICK_INTERVAL = 40L;
    /**
     * Each emission draws 3 plus nextInt(3) particles, so 3 to 5 for each filled slot.
     */
    private static final int BASE_BONEMEAL_PARTICLES_PER_EMISSION = 3;
    private static final int EXTRA_BONEMEAL_PARTICLES_PER_EMISSION = 2;
    /**
     * Horizontal radius is 0.3 plus up to 0.65, so 0.3 to 0.95 from the anchor, then shifted by up
     * to ±0.07 jitter; height runs from 0.45 below the anchor to 0.65 above it.
     */
    private static final double BONEMEAL_RING_RADIUS_MIN = 0.3;
    private static final double BONEMEAL_RING_RADIUS_RANGE = 0.65;
    private static final double BONEMEAL_HORIZONTAL_JITTER = 0.14;
    private static final double BONEMEAL_Y_MIN_OFFSET = -0.45;
    private static final double BONEMEAL_Y_RANGE = 1.1;
    private static final double FULL_CIRCLE_RADIANS = Math.PI * 2.0;
    /**
     * GeckoLib animation cache, handed back as-is by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * The constructor puts a state object in for every slot, but getters still null-check, and
     * applySlotState and loadAdditional recreate any missing entry.
     */
    private final EnumMap<VirtualPedestalSlot, VirtualSlotState> virtualSlots = new EnumMap<>(VirtualPedestalSlot.class);

    /**
     * Incremented once per tick on both sides and not saved, so after a reload the 5- and 40-tick
     * schedules restart from zero.
     */
    public long tickCount = 0;
    /**
     * Recomputed each tick from the output slot's ready flag on both sides; the client copy is
     * what handleAnimation reads.
     */
    public boolean isActive = false;
    /**
     * Null means "use the controller's own position", as getPlacementReferencePos falls back to
     * worldPosition.
     */
    private BlockPos placementReferencePos = null;
    private Direction placementReferenceFacing = Direction.SOUTH;
    /**
     * Saved to NBT so the legacy migration runs at most once per controller, even across reloads.
     */
    private boolean legacySlotsMigrated = false;

    /**
     * Defaults the placement reference to the controller's own position and to its FACING value,
     * keeping SOUTH when the state has no such property, and seeds an empty state for each slot.
     */
    public FusionChamberBlockEntity(BlockPos pos, BlockState state) {
        super(FusionBlockEntities.FUSION_CHAMBER_BE.get(), pos, state);
        this.placementReferencePos = pos.immutable();

        if (state.hasProperty(FusionChamberBlock.FACING)) {
            this.placementReferenceFacing = state.getValue(FusionChamberBlock.FACING);
        }

        for (VirtualPedestalSlot slot : VirtualPedestalSlot.values()) {
            this.virtualSlots.put(slot, new VirtualSlotState());
        }
    }

    @Override
    public void registerControllers(AnimatableManager.@NotNull ControllerRegistrar controllers) {
        // One controller with a 5-tick transition between loops; GeckoLib calls handleAnimation
        // again as it runs, so a flip of isActive switches loops.
        controllers.add(new AnimationController<>(this, "main_controller", 5, this::handleAnimation));
    }

    private PlayState handleAnimation(
            AnimationState<FusionChamberBlockEntity> state
    ) {
        if (this.isActive) {
            return state.setAndContinue(ANIM_ACTIVE);
        }

        return state.setAndContinue(ANIM_IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    /**
     * Ignores null arguments. Comparing against the getters rather than the raw fields means a
     * value equal to the fallbacks (own position, SOUTH) counts as unchanged and does not mark the
     * entity dirty.
     */
    public void setPlacementReference(BlockPos referencePos, Direction referenceFacing) {
        if (referencePos == null || referenceFacing == null) {
            return;
        }

        BlockPos normalizedPos = referencePos.immutable();
        if (normalizedPos.equals(this.getPlacementReferencePos()) && referenceFacing == this.getPlacementReferenceFacing()) {
            return;
        }

        this.placementReferencePos = normalizedPos;
        this.placementReferenceFacing = referenceFacing;
        this.setChanged();
    }

    public BlockPos getPlacementReferencePos() {
        return this.placementReferencePos == null ? this.worldPosition : this.placementReferencePos;
    }

    public Direction getPlacementReferenceFacing() {
        return this.placementReferenceFacing == null ? Direction.SOUTH : this.placementReferenceFacing;
    }

    public BlockPos getControllerPos() {
        return this.worldPosition.immutable();
    }

    /**
     * Positions come from FusionChamberBlock: the overload that takes the level once this entity
     * has one, the position-only overload before that. A null slot resolves to the controller
     * itself.
     */
    public BlockPos getVirtualSlotPos(VirtualPedestalSlot slot) {
        if (slot == null) {
            return this.worldPosition.immutable();
        }

        Level currentWorld = this.level;

        return switch (slot) {
            case X_INPUT ->
                    currentWorld == null ? FusionChamberBlock.getVirtualInputPos(this.worldPosition, "x1") : FusionChamberBlock.getVirtualInputPos(currentWorld, this.worldPosition, "x1");
            case Y_INPUT ->
                    currentWorld == null ? FusionChamberBlock.getVirtualInputPos(this.worldPosition, "y1") : FusionChamberBlock.getVirtualInputPos(currentWorld, this.worldPosition, "y1");
            case Z_INPUT ->
                    currentWorld == null ? FusionChamberBlock.getVirtualInputPos(this.worldPosition, "z1") : FusionChamberBlock.getVirtualInputPos(currentWorld, this.worldPosition, "z1");
            case OUTPUT ->
                    currentWorld == null ? FusionChamberBlock.getVirtualOutputPos(this.worldPosition) : FusionChamberBlock.getVirtualOutputPos(currentWorld, this.worldPosition);
        };
    }

    /**
     * Recomputes each slot position in enum order and returns the first one equal to the clicked
     * position. Null or unmatched input yields null.
     */
    @Nullable
    public VirtualPedestalSlot resolveSlotByVirtualPos(BlockPos interactedPos) {
        if (interactedPos == null) {
            return null;
        }

        for (VirtualPedestalSlot slot : VirtualPedestalSlot.values()) {
            if (this.getVirtualSlotPos(slot).equals(interactedPos)) {
                return slot;
            }
        }

        return null;
    }

    /**
     * True when any slot is occupied, has output ready or holds Pokémon NBT. Species, owner,
     * status or the ready flag alone do not count.
     */
    public boolean hasAnyVirtualData() {
        for (VirtualSlotState state : this.virtualSlots.values()) {
            if (state != null && (state.occupied || state.outputReady || !state.pokemonNbt.isBlank())) {
                return true;
            }
        }

        return false;
    }

    public boolean isSlotOccupied(VirtualPedestalSlot slot) {
        VirtualSlotState state = this.virtualSlots.get(slot);
        return state != null && state.occupied;
    }

    public boolean isOutputReady() {
        VirtualSlotState output = this.virtualSlots.get(VirtualPedestalSlot.OUTPUT);
        return output != null && output.outputReady;
    }

    public boolean isOutputSlotOccupied() {
        return this.isSlotOccupied(VirtualPedestalSlot.OUTPUT);
    }

    /**
     * These slot getters never return null: a missing state reads as an empty string, as EMPTY
     * status or as false.
     */
    public String getSlotPokemonNbt(VirtualPedestalSlot slot) {
        VirtualSlotState state = this.virtualSlots.get(slot);
        return state == null ? "" : state.pokemonNbt;
    }

    public String getSlotSpeciesId(VirtualPedestalSlot slot) {
        VirtualSlotState state = this.virtualSlots.get(slot);
        return state == null ? "" : state.speciesId;
    }

    public String getSlotMachineStatus(VirtualPedestalSlot slot) {
        VirtualSlotState state = this.virtualSlots.get(slot);
        return state == null ? "EMPTY" : state.machineStatus;
    }

    public boolean isSlotReady(VirtualPedestalSlot slot) {
        VirtualSlotState state = this.virtualSlots.get(slot);
        return state != null && state.ready;
    }

    public String getSlotOwnerUuid(VirtualPedestalSlot slot) {
        VirtualSlotState state = this.virtualSlots.get(slot);
        return state == null ? "" : state.ownerUuid;
    }

    /**
     * Fills an empty input slot as occupied and ready with outputReady false. It returns false
     * without changes for null, the output slot, or an already occupied slot. Occupancy is set
     * true whether or not pokemonNbt is blank.
     */
    public boolean insertPokemonInInputSlot(
            VirtualPedestalSlot slot,
            String speciesId,
            String pokemonNbt,
            String ownerUuid,
            String machineStatus
    ) {
        if (slot == null || !slot.isInput()) {
            return false;
        }

        if (this.isSlotOccupied(slot)) {
            return false;
        }

        this.applySlotState(slot, speciesId, pokemonNbt, true, false, true, machineStatus, ownerUuid);
        return true;
    }

    /**
     * Accepts the side names x1, y1 or z1 in any case; any other name returns false.
     */
    public boolean insertPokemonInInputSlot(
            String side,
            String speciesId,
            String pokemonNbt,
            String ownerUuid,
            String machineStatus
    ) {
        VirtualPedestalSlot slot = VirtualPedestalSlot.fromInputSide(side);
        if (slot == null) {
            return false;
        }

        return this.insertPokemonInInputSlot(slot, speciesId, pokemonNbt, ownerUuid, machineStatus);
    }

    /**
     * Occupancy follows the NBT, so null or blank pokemonNbt leaves the output unoccupied, and
     * ready mirrors outputReady. Returns true in every case, including when nothing changed.
     */
    public boolean setOutputSlot(String speciesId, String pokemonNbt, String ownerUuid, boolean outputReady, String machineStatus) {
        this.applySlotState(
                VirtualPedestalSlot.OUTPUT,
                speciesId,
                pokemonNbt,
                !isBlank(pokemonNbt),
                outputReady,
                outputReady,
                machineStatus,
                ownerUuid
        );

        return true;
    }

    /**
     * Public pass-through that sets every flag directly, for any slot, without the occupancy check
     * the insert path makes.
     */
    public void applySlotVisualState(
            VirtualPedestalSlot slot,
            String speciesId,
            String pokemonNbt,
            boolean occupied,
            boolean outputReady,
            boolean ready,
            String machineStatus,
            String ownerUuid
    ) {
        this.applySlotState(slot, speciesId, pokemonNbt, occupied, outputReady, ready, machineStatus, ownerUuid);
    }

    /**
     * Resets a slot and notifies only if it held something, so clearing an empty slot sends no
     * block update and no hologram sync.
     */
    public void clearSlot(VirtualPedestalSlot slot) {
        VirtualSlotState state = this.virtualSlots.get(slot);
        if (state == null) {
            return;
        }

        if (state.isDefault()) {
            return;
        }

        state.clear();
        this.notifySlotChanged(slot);
    }

    /**
     * Clears slot by slot, so up to four separate notifications and block updates are sent.
     */
    public void clearAllVirtualSlots() {
        for (VirtualPedestalSlot slot : VirtualPedestalSlot.values()) {
            this.clearSlot(slot);
        }
    }

    /**
     * Shared write path. Null strings become empty, a blank status becomes EMPTY, and the write is
     * skipped when these normalized values equal what is stored. For example, re-sending the same
     * species and NBT with a null status matches a stored EMPTY status and causes no update.
     */
    private void applySlotState(
            VirtualPedestalSlot slot,
            String speciesId,
            String pokemonNbt,
            boolean occupied,
            boolean outputReady,
            boolean ready,
            String machineStatus,
            String ownerUuid
    ) {
        if (slot == null) {
            return;
        }

        String normalizedSpeciesId = sanitize(speciesId);
        String normalizedPokemonNbt = sanitize(pokemonNbt);
        String normalizedMachineStatus = sanitizeStatus(machineStatus);
        String normalizedOwnerUuid = sanitize(ownerUuid);

        // Recreates a missing entry so the write always has a target.
        VirtualSlotState state = this.virtualSlots.get(slot);
        if (state == null) {
            state = new VirtualSlotState();
            this.virtualSlots.put(slot, state);
        }

        if (state.matches(
                normalizedSpeciesId,
                normalizedPokemonNbt,
                occupied,
                outputReady,
                ready,
                normalizedMachineStatus,
                normalizedOwnerUuid
        )) {
            return;
        }

        state.speciesId = normalizedSpeciesId;
        state.pokemonNbt = normalizedPokemonNbt;
        state.occupied = occupied;
        state.outputReady = outputReady;
        state.ready = ready;
        state.machineStatus = normalizedMachineStatus;
        state.ownerUuid = normalizedOwnerUuid;

        this.notifySlotChanged(slot);
    }

    /**
     * Order matters: setChanged marks the chunk for saving, then on the server the hologram
     * service gets the slot's current NBT and occupancy, then the block update goes out. The
     * hologram step is skipped when no mod instance is available.
     */
    private void notifySlotChanged(VirtualPedestalSlot slot) {
        this.setChanged();

        if (this.level instanceof ServerLevel serverWorld) {
            PokeFusionMod mod = PokeFusionMod.get();

            if (mod != null) {
                VirtualSlotState state = this.virtualSlots.get(slot);

                if (state == null) {
                    mod.pedestalPokemonHologramService().syncVirtualSlot(serverWorld, this, slot, "", false);
                } else {
                    mod.pedestalPokemonHologramService().syncVirtualSlot(serverWorld, this, slot, state.pokemonNbt, state.occupied);
                }
            }
        }

        if (this.level != null) {
            // UPDATE_ALL notifies neighbours and sends the change to clients. The client copy then
            // arrives through getUpdatePacket and getUpdateTag.
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Pushes all four slots to the hologram service whether or not they changed, which corrects
     * any drift; the tick calls it every 40 ticks and the migration calls it when it imported
     * data.
     */
    public void refreshHolograms(ServerLevel world) {
        if (world == null) {
            return;
        }

        PokeFusionMod mod = PokeFusionMod.get();
        if (mod == null) {
            return;
        }

        for (VirtualPedestalSlot slot : VirtualPedestalSlot.values()) {
            VirtualSlotState state = this.virtualSlots.get(slot);
            if (state == null) {
                mod.pedestalPokemonHologramService().syncVirtualSlot(world, this, slot, "", false);
            } else {
                mod.pedestalPokemonHologramService().syncVirtualSlot(world, this, slot, state.pokemonNbt, state.occupied);
            }
        }
    }

    public boolean wasLegacyMigrationCompleted() {
        return this.legacySlotsMigrated;
    }

    /**
     * Runs on every server tick until it has finished once. For each slot it looks up the legacy
     * hidden pedestal position, imports from an input or output pedestal block entity found there,
     * and removes that block. Empty positions and other block entity types are left alone. The
     * flag is set even when nothing was found, so later ticks return at once.
     */
    public void runLegacyHiddenPedestalMigration(ServerLevel world) {
        if (this.legacySlotsMigrated || world == null) {
            return;
        }

        boolean hadLegacyData = false;
        for (VirtualPedestalSlot slot : VirtualPedestalSlot.values()) {
            BlockPos legacyPos = switch (slot) {
                case X_INPUT -> FusionChamberBlock.getLegacyHiddenInputPos(world, this.worldPosition, "x1");
                case Y_INPUT -> FusionChamberBlock.getLegacyHiddenInputPos(world, this.worldPosition, "y1");
                case Z_INPUT -> FusionChamberBlock.getLegacyHiddenInputPos(world, this.worldPosition, "z1");
                case OUTPUT -> FusionChamberBlock.getLegacyHiddenOutputPos(world, this.worldPosition);
            };

            BlockEntity legacyBlockEntity = world.getBlockEntity(legacyPos);
            if (legacyBlockEntity == null) {
                continue;
            }

            boolean isInputLegacy = legacyBlockEntity instanceof InputPedestalBlockEntity;
            boolean isOutputLegacy = legacyBlockEntity instanceof OutputPedestalBlockEntity;

            if (!isInputLegacy && !isOutputLegacy) {
                continue;
            }

            hadLegacyData = true;
            this.importLegacySlot(slot, legacyBlockEntity);
            world.removeBlock(legacyPos, false);
        }

        this.legacySlotsMigrated = true;
        this.setChanged();

        if (hadLegacyData) {
            this.refreshHolograms(world);
        }
    }

    /**
     * Legacy data never overwrites a slot that already has occupancy, NBT or a ready flag. The
     * branch taken depends on the legacy entity's class, not on the slot, and the owner is written
     * as empty.
     */
    private void importLegacySlot(VirtualPedestalSlot slot, BlockEntity legacyBlockEntity) {
        if (slot == null || legacyBlockEntity == null) {
            return;
        }

        if (this.isSlotOccupied(slot) || !this.getSlotPokemonNbt(slot).isBlank() || this.isSlotReady(slot) || (slot == VirtualPedestalSlot.OUTPUT && this.isOutputReady())) {
            return;
        }

        if (legacyBlockEntity instanceof InputPedestalBlockEntity inputPedestal) {
            // Input pedestals give no output-ready value, so ready mirrors occupancy.
            this.applySlotState(
                    slot,
                    inputPedestal.getSpeciesId(),
                    inputPedestal.getPokemonNbt(),
                    inputPedestal.isOccupied(),
                    false,
                    inputPedestal.isOccupied(),
                    inputPedestal.getMachineStatus(),
                    ""
            );
            return;
        }

        if (legacyBlockEntity instanceof OutputPedestalBlockEntity outputPedestal) {
            // For output pedestals both outputReady and ready take the pedestal's output-ready
            // value.
            this.applySlotState(
                    slot,
                    outputPedestal.getSpeciesId(),
                    outputPedestal.getPokemonNbt(),
                    outputPedestal.isOccupied(),
                    outputPedestal.isOutputReady(),
                    outputPedestal.isOutputReady(),
                    outputPedestal.getMachineStatus(),
                    ""
            );
        }
    }

    /**
     * Writes the placement reference through the getters, so the fallbacks are stored explicitly,
     * with facing by its serialized name such as "south". Only non-default slots go into
     * virtual_slots, so an empty chamber saves an empty compound.
     */
    @Override
    protected void saveAdditional(@NotNull CompoundTag nbt, HolderLookup.@NotNull Provider registries) {
        super.saveAdditional(nbt, registries);

        BlockPos refPos = this.getPlacementReferencePos();
        nbt.putInt("placement_ref_x", refPos.getX());
        nbt.putInt("placement_ref_y", refPos.getY());
        nbt.putInt("placement_ref_z", refPos.getZ());
        nbt.putString("placement_ref_facing", this.getPlacementReferenceFacing().getSerializedName());
        nbt.putBoolean("legacy_slots_migrated", this.legacySlotsMigrated);

        CompoundTag slotsTag = new CompoundTag();
        for (VirtualPedestalSlot slot : VirtualPedestalSlot.values()) {
            VirtualSlotState state = this.virtualSlots.get(slot);
            if (state == null || state.isDefault()) {
                continue;
            }

            CompoundTag slotTag = new CompoundTag();
            state.write(slotTag);
            slotsTag.put(slot.nbtKey(), slotTag);
        }

        nbt.put("virtual_slots", slotsTag);
    }

    /**
     * Missing coordinates fall back to the controller's position; a missing or unknown facing name
     * falls back to the block state's FACING, then SOUTH.
     */
    @Override
    protected void loadAdditional(@NotNull CompoundTag nbt, HolderLookup.@NotNull Provider registries) {
        super.loadAdditional(nbt, registries);

        if (nbt.contains("placement_ref_x") && nbt.contains("placement_ref_y") && nbt.contains("placement_ref_z")) {
            int x = nbt.getInt("placement_ref_x");
            int y = nbt.getInt("placement_ref_y");
            int z = nbt.getInt("placement_ref_z");
            this.placementReferencePos = new BlockPos(x, y, z);
        } else {
            this.placementReferencePos = this.worldPosition.immutable();
        }

        Direction fallbackFacing = this.getBlockState().hasProperty(FusionChamberBlock.FACING)
                ? this.getBlockState().getValue(FusionChamberBlock.FACING)
                : Direction.SOUTH;
        String facingName = nbt.getString("placement_ref_facing");
        Direction parsedFacing = Direction.byName(facingName);
        this.placementReferenceFacing = parsedFacing == null ? fallbackFacing : parsedFacing;
        this.legacySlotsMigrated = nbt.getBoolean("legacy_slots_migrated");

        CompoundTag slotsTag = nbt.getCompound("virtual_slots");
        // Slots absent from the tag are cleared rather than kept, matching the save side, which
        // leaves default slots out; otherwise a slot emptied since the last save would keep its
        // stale contents after loading.
        for (VirtualPedestalSlot slot : VirtualPedestalSlot.values()) {
            VirtualSlotState state = this.virtualSlots.computeIfAbsent(slot, ignored -> new VirtualSlotState());
            if (slotsTag.contains(slot.nbtKey())) {
                state.read(slotsTag.getCompound(slot.nbtKey()));
            } else {
                state.clear();
            }
        }
    }

    /**
     * The packet carries getUpdateTag, a full save without metadata, so clients receive every
     * non-default slot including its Pokémon NBT string.
     */
    @Override
    public @NotNull Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public @NotNull CompoundTag getUpdateTag(HolderLookup.@NotNull Provider registries) {
        return this.saveWithoutMetadata(registries);
    }

    /**
     * On the server, asks the hologram service to drop everything for this controller's position
     * before the vanilla removal; on the client or without a mod instance only the vanilla removal
     * runs.
     */
    @Override
    public void setRemoved() {
        if (this.level instanceof ServerLevel serverWorld) {
            PokeFusionMod mod = PokeFusionMod.get();

            if (mod != null) {
                mod.pedestalPokemonHologramService().clearController(serverWorld, this.worldPosition);
            }
        }

        super.setRemoved();
    }

    /**
     * isActive is set on both sides before the client returns, so the client animation follows the
     * output-ready flag it got in the update tag. Server steps then run in order: migration,
     * hologram resync on multiples of 40, particles. tickCount starts at 0, so the first resync is
     * at tick 40.
     */
    public static void tick(Level world, BlockPos pos, BlockState state, FusionChamberBlockEntity be) {
        be.tickCount++;
        be.isActive = be.isOutputReady();

        if (world.isClientSide) {
            return;
        }

        ServerLevel serverWorld = (ServerLevel) world;
        be.runLegacyHiddenPedestalMigration(serverWorld);

        if (be.tickCount % HOLOGRAM_RECONCILE_TICK_INTERVAL == 0L) {
            be.refreshHolograms(serverWorld);
        }

        spawnTankBonemealParticles(serverWorld, be);
    }

    /**
     * Gated to every 5th tick; the service is looked up once and shared by all four slots.
     */
    private static void spawnTankBonemealParticles(ServerLevel world, FusionChamberBlockEntity be) {
        if (be.tickCount % PARTICLE_TICK_INTERVAL != 0L) {
            return;
        }

        PokeFusionMod mod = PokeFusionMod.get();
        if (mod == null) {
            return;
        }

        PedestalPokemonHologramService hologramService = mod.pedestalPokemonHologramService();

        for (VirtualPedestalSlot slot : VirtualPedestalSlot.values()) {
            spawnBonemealIfOccupied(world, be, slot, hologramService);
        }
    }

    /**
     * Needs both the occupied flag and non-blank NBT, so a slot marked occupied without Pokémon
     * data gets no particles. Particles centre on the anchor the hologram service computes for the
     * slot.
     */
    private static void spawnBonemealIfOccupied(
            ServerLevel world,
            FusionChamberBlockEntity be,
            VirtualPedestalSlot slot,
            PedestalPokemonHologramService hologramService
    ) {
        if (!be.isSlotOccupied(slot)) {
            return;
        }

        String pokemonNbt = be.getSlotPokemonNbt(slot);
        if (pokemonNbt == null || pokemonNbt.isBlank()) {
            return;
        }

        Vec3 anchor = hologramService.resolveAnchorForSlot(world, be, slot);

        // Scatter particles in a jittered ring around the slot's hologram anchor.
        int particleCount = BASE_BONEMEAL_PARTICLES_PER_EMISSION + world.getRandom().nextInt(EXTRA_BONEMEAL_PARTICLES_PER_EMISSION + 1);
        for (int i = 0; i < particleCount; i++) {
            double angle = world.getRandom().nextDouble() * FULL_CIRCLE_RADIANS;
            double radius = BONEMEAL_RING_RADIUS_MIN + world.getRandom().nextDouble() * BONEMEAL_RING_RADIUS_RANGE;

            // With angle 0 and radius 0.3, cos gives 1 and sin gives 0, so the particle lands 0.3
            // along +X from the anchor, within ±0.07 of jitter on each axis.
            double particleX = anchor.x + Math.cos(angle) * radius + (world.getRandom().nextDouble() - 0.5) * BONEMEAL_HORIZONTAL_JITTER;
            double particleY = anchor.y + BONEMEAL_Y_MIN_OFFSET + world.getRandom().nextDouble() * BONEMEAL_Y_RANGE;
            double particleZ = anchor.z + Math.sin(angle) * radius + (world.getRandom().nextDouble() - 0.5) * BONEMEAL_HORIZONTAL_JITTER;

            // Count 1 with zero offsets and zero speed places one particle exactly at the computed
            // point, with no extra spread.
            world.sendParticles(
                    ParticleTypes.HAPPY_VILLAGER,
                    particleX,
                    particleY,
                    particleZ,
                    1,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D
            );
        }
    }

    private static String sanitize(String value) {
        return value == null ? "" : value;
    }

    /**
     * Blank includes whitespace-only, so "  " also becomes EMPTY.
     */
    private static String sanitizeStatus(String machineStatus) {
        String normalized = sanitize(machineStatus);
        return normalized.isBlank() ? "EMPTY" : normalized;
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * nbtKey names the slot's compound inside virtual_slots; role holds x1, y1, z1 or output;
     * input is false only for OUTPUT.
     */
    public enum VirtualPedestalSlot {
        X_INPUT("x_input", "x1", true),
        Y_INPUT("y_input", "y1", true),
        Z_INPUT("z_input", "z1", true),
        OUTPUT("output", "output", false);

        private final String nbtKey;
        private final String role;
        private final boolean input;

        VirtualPedestalSlot(String nbtKey, String role, boolean input) {
            this.nbtKey = nbtKey;
            this.role = role;
            this.input = input;
        }

        public String nbtKey() {
            return this.nbtKey;
        }

        public String role() {
            return this.role;
        }

        public boolean isInput() {
            return this.input;
        }

        /**
         * Case-insensitive with the ROOT locale, so "X1" gives X_INPUT; the output slot is never
         * returned.
         */
        @Nullable
        public static VirtualPedestalSlot fromInputSide(String side) {
            if (side == null) {
                return null;
            }

            return switch (side.toLowerCase(Locale.ROOT)) {
                case "x1" -> X_INPUT;
                case "y1" -> Y_INPUT;
                case "z1" -> Z_INPUT;
                default -> null;
            };
        }

        /**
         * Accepts both the role and the NBT-key spelling in any case, so "Y_INPUT" lowercases to
         * y_input and gives Y_INPUT.
         */
        @Nullable
        public static VirtualPedestalSlot fromRole(String role) {
            if (role == null) {
                return null;
            }

            return switch (role.toLowerCase(Locale.ROOT)) {
                case "x1", "x_input" -> X_INPUT;
                case "y1", "y_input" -> Y_INPUT;
                case "z1", "z_input" -> Z_INPUT;
                case "output" -> OUTPUT;
                default -> null;
            };
        }
    }

    /**
     * State of one slot. Its strings start non-null and applySlotState stores only sanitized
     * values, which matches and isDefault depend on by calling methods on them directly.
     */
    private static final class VirtualSlotState {
        private String speciesId = "";
        private String pokemonNbt = "";
        private String machineStatus = "EMPTY";
        private String ownerUuid = "";
        private boolean occupied;
        private boolean outputReady;
        private boolean ready;

        private void clear() {
            this.speciesId = "";
            this.pokemonNbt = "";
            this.machineStatus = "EMPTY";
            this.ownerUuid = "";
            this.occupied = false;
            this.outputReady = false;
            this.ready = false;
        }

        /**
         * Compares every field, so any single difference, even in owner or status text, counts as
         * a change and triggers a notification.
         */
        private boolean matches(
                String speciesId,
                String pokemonNbt,
                boolean occupied,
                boolean outputReady,
                boolean ready,
                String machineStatus,
                String ownerUuid
        ) {
            return this.occupied == occupied
                    && this.outputReady == outputReady
                    && this.ready == ready
                    && this.speciesId.equals(speciesId)
                    && this.pokemonNbt.equals(pokemonNbt)
                    && this.machineStatus.equals(machineStatus)
                    && this.ownerUuid.equals(ownerUuid);
        }

        /**
         * A blank status or EMPTY in any case counts as default, so "empty" qualifies; a slot with
         * only ready set is not default and is still saved.
         */
        private boolean isDefault() {
            return !this.occupied
                    && !this.outputReady
                    && !this.ready
                    && this.speciesId.isBlank()
                    && this.pokemonNbt.isBlank()
                    && this.ownerUuid.isBlank()
                    && (this.machineStatus.isBlank() || "EMPTY".equalsIgnoreCase(this.machineStatus));
        }

        /**
         * Leaves out each field at its default value, and read restores those defaults for absent
         * keys. A status of "empty" in lower case is not written and reads back as EMPTY.
         */
        private void write(CompoundTag nbt) {
            if (!this.speciesId.isBlank()) {
                nbt.putString("species_id", this.speciesId);
            }

            if (!this.pokemonNbt.isBlank()) {
                nbt.putString("pokemon_nbt", this.pokemonNbt);
            }

            if (!this.machineStatus.isBlank() && !"EMPTY".equalsIgnoreCase(this.machineStatus)) {
                nbt.putString("machine_status", this.machineStatus);
            }

            if (!this.ownerUuid.isBlank()) {
                nbt.putString("owner_uuid", this.ownerUuid);
            }

            if (this.occupied) {
                nbt.putBoolean("occupied", true);
            }

            if (this.outputReady) {
                nbt.putBoolean("output_ready", true);
            }

            if (this.ready) {
                nbt.putBoolean("ready", true);
            }
        }

        /**
         * Absent keys read as empty strings and false, matching what write left out; a blank
         * status becomes EMPTY so the non-null, non-blank status rule still holds after loading.
         */
        private void read(CompoundTag nbt) {
            this.speciesId = nbt.getString("species_id");
            this.pokemonNbt = nbt.getString("pokemon_nbt");
            String loadedStatus = nbt.getString("machine_status");
            this.machineStatus = loadedStatus == null || loadedStatus.isBlank() ? "EMPTY" : loadedStatus;
            this.ownerUuid = nbt.getString("owner_uuid");
            this.occupied = nbt.getBoolean("occupied");
            this.outputReady = nbt.getBoolean("output_ready");
            this.ready = nbt.getBoolean("ready");
        }
    }
}
