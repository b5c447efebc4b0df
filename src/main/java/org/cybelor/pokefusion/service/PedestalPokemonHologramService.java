/*
 * Keeps floating Pokemon displays for fusion chamber slots and pedestal positions, each a Polymer
 * element holder wrapping a Pokemon entity built from an SNBT string and attached to a ticking
 * chunk position. A sync call maps a slot or block position to a key (dimension id plus either
 * controller position and role, or a legacy packed position), works out an anchor and yaw, and
 * rebuilds the holder only when the Pokemon, anchor or yaw changed. Chamber anchors are the
 * chamber's reference position plus a per-role offset rotated by the reference facing. Positions
 * with no chamber get a fallback anchor above the block. The clear and sweep methods destroy
 * holders and drop their entries from the shared holograms map. Role offsets live only in memory
 * and return to the embedded defaults on each load.
 */
package org.cybelor.pokefusion.service;

import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import eu.pb4.polymer.virtualentity.api.ElementHolder;
import eu.pb4.polymer.virtualentity.api.attachment.ChunkAttachment;
import eu.pb4.polymer.virtualentity.api.elements.EntityElement;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.server.level.ServerLevel;

import org.cybelor.pokefusion.PokeFusionMod;
import org.cybelor.pokefusion.block.FusionChamberBlock;
import org.cybelor.pokefusion.block.entity.FusionChamberBlockEntity;
import org.cybelor.pokefusion.block.entity.PokemonPedestalBlockEntity;
import org.jetbrains.annotations.Nullable;

public final class PedestalPokemonHologramService {
    /**
     * Name of the offsets file that loadOrCreate deletes from the given directories.
     */
    private static final String OFFSETS_FILE_NAME = "hologram_offsets.json";
    /**
     * Limit on the absolute value of each offset component, enforced by isValidOffset: 40.0
     * passes, 40.1 is rejected.
     */
    private static final double MAX_ABS_OFFSET = 40.0D;
    /**
     * Fallback anchors sit this far above the position returned by atBottomCenterOf for the block.
     */
    private static final double HOLOGRAM_Y_OFFSET = 1.02D;
    /**
     * Yaw given to every fallback placement, whatever the block's facing.
     */
    private static final float DEFAULT_YAW = 180.0F;
    /**
     * Radius passed to findNearestController when mapping a block position to its chamber.
     */
    private static final int CONTROLLER_SEARCH_RADIUS = 12;
    /**
     * Offsets in the chamber's unrotated frame, added to the reference position after rotateOffset
     * turns them to match the reference facing. The keys are the four roles that normalizeRole
     * accepts.
     */
    private static final Map<String, Vec3> DEFAULT_ANCHOR_OFFSETS_BY_ROLE = Map.of(
            "x1", new Vec3(6.2D, 3.0D, 2.3D),
            "y1", new Vec3(-5.2D, 3.0D, 0.155D),
            "z1", new Vec3(-5.2D, 3.0D, -4.7D),
            "output", new Vec3(0.5D, 3.0D, 2.5D)
    );
    /**
     * All zero, so by default each role's yaw is just the yaw that faces the player.
     */
    private static final Map<String, Float> DEFAULT_YAW_OFFSETS_BY_ROLE = Map.of(
            "x1", 0.0F,
            "y1", 0.0F,
            "z1", 0.0F,
            "output", 0.0F
    );

    /**
     * One live holder per key. Each entry also keeps the NBT, anchor and yaw it was built from, so
     * a repeated sync can skip the rebuild.
     */
    private final Map<HologramKey, HologramEntry> holograms = new HashMap<>();
    /**
     * Working copies of the defaults. The setters change them and loadOrCreate and
     * resetAnchorOffsets restore them.
     */
    private final Map<String, Vec3> anchorOffsetsByRole = new HashMap<>(DEFAULT_ANCHOR_OFFSETS_BY_ROLE);
    private final Map<String, Float> yawOffsetsByRole = new HashMap<>(DEFAULT_YAW_OFFSETS_BY_ROLE);
    /**
     * loadOrCreate sets this to null, so offsetsFilePath returns null after a load.
     */
    private Path offsetsFilePath;

    /**
     * Same as the two-directory form with no legacy directory.
     */
    public void loadOrCreate(Path modDirectory) {
        loadOrCreate(modDirectory, null);
    }

    /**
     * Discards any offsets set through the setters by restoring both maps, then deletes the
     * offsets file from each directory given. A null legacy directory is skipped.
     */
    public void loadOrCreate(Path primaryDirectory, @Nullable Path legacyDirectory) {
        // Pedestal hologram placement comes from the embedded defaults, not an external JSON file.
        this.offsetsFilePath = null;
        anchorOffsetsByRole.clear();
        anchorOffsetsByRole.putAll(DEFAULT_ANCHOR_OFFSETS_BY_ROLE);
        yawOffsetsByRole.clear();
        yawOffsetsByRole.putAll(DEFAULT_YAW_OFFSETS_BY_ROLE);

        // Remove any leftover external offsets file.
        removeExternalOffsetsFile(primaryDirectory);
        removeExternalOffsetsFile(legacyDirectory);
    }

    public Path offsetsFilePath() {
        return offsetsFilePath;
    }

    /**
     * Returns false and changes nothing for a null offset, an unknown role or a component outside
     * the allowed range. The role is matched case-insensitively and stored in lower case. The
     * role's yaw offset is left as it was.
     */
    public boolean setAnchorOffset(String role, Vec3 offset) {
        if (offset == null) {
            return false;
        }

        String normalized = normalizeRole(role);
        if (normalized.isBlank()) {
            return false;
        }
        if (!isValidOffset(offset)) {
            return false;
        }

        anchorOffsetsByRole.put(normalized, offset);
        persistOffsets();
        return true;
    }

    /**
     * Both values are checked before either map changes, so a rejected call leaves both untouched.
     * The yaw is stored normalised to the range 0 to 360, for example -90 becomes 270.
     */
    public boolean setAnchorPlacement(String role, Vec3 offset, float yawOffsetDegrees) {
        if (offset == null) {
            return false;
        }

        String normalized = normalizeRole(role);
        if (normalized.isBlank()) {
            return false;
        }
        if (!isValidOffset(offset) || !isValidYawOffset(yawOffsetDegrees)) {
            return false;
        }

        anchorOffsetsByRole.put(normalized, offset);
        yawOffsetsByRole.put(normalized, normalizeYaw(yawOffsetDegrees));
        persistOffsets();
        return true;
    }

    /**
     * Puts both maps back to the embedded defaults, undoing every setter call.
     */
    public void resetAnchorOffsets() {
        anchorOffsetsByRole.clear();
        anchorOffsetsByRole.putAll(DEFAULT_ANCHOR_OFFSETS_BY_ROLE);
        yawOffsetsByRole.clear();
        yawOffsetsByRole.putAll(DEFAULT_YAW_OFFSETS_BY_ROLE);
        persistOffsets();
    }

    /**
     * Always contains exactly the four known roles. A role without an entry is reported as
     * Vec3.ZERO.
     */
    public Map<String, Vec3> anchorOffsetsSnapshot() {
        // The returned map is unmodifiable, and Map.copyOf does not promise the insertion order
        // built here.
        Map<String, Vec3> snapshot = new LinkedHashMap<>();
        snapshot.put("x1", anchorOffsetsByRole.getOrDefault("x1", Vec3.ZERO));
        snapshot.put("y1", anchorOffsetsByRole.getOrDefault("y1", Vec3.ZERO));
        snapshot.put("z1", anchorOffsetsByRole.getOrDefault("z1", Vec3.ZERO));
        snapshot.put("output", anchorOffsetsByRole.getOrDefault("output", Vec3.ZERO));
        return Map.copyOf(snapshot);
    }

    /**
     * Returns Vec3.ZERO when any argument is null. Otherwise the world is not consulted and the
     * anchor comes from the chamber and role alone.
     */
    public Vec3 resolveAnchorForSlot(
            ServerLevel world,
            FusionChamberBlockEntity chamber,
            FusionChamberBlockEntity.VirtualPedestalSlot slot
    ) {
        if (world == null || chamber == null || slot == null) {
            return Vec3.ZERO;
        }

        return resolvePlacement(chamber, slot.role()).anchor();
    }

    /**
     * A null world, or a position that belongs to no chamber slot, gives the fallback anchor 1.02
     * above the block's bottom centre without a chamber lookup.
     */
    public Vec3 resolveAnchorForPedestal(ServerLevel world, BlockPos pedestalPos) {
        if (pedestalPos == null) {
            return Vec3.ZERO;
        }

        if (world == null) {
            return fallbackAnchor(pedestalPos);
        }

        ResolvedTarget target = resolveTarget(world, pedestalPos);
        if (target == null || target.chamber == null) {
            return fallbackAnchor(pedestalPos);
        }

        return resolvePlacement(target.chamber, target.role).anchor();
    }

    /**
     * Empty or blank NBT, or an unoccupied slot, removes the hologram. Otherwise the NBT is
     * trimmed, so strings differing only in surrounding whitespace count as the same Pokemon.
     */
    public void syncVirtualSlot(
            ServerLevel world,
            FusionChamberBlockEntity chamber,
            FusionChamberBlockEntity.VirtualPedestalSlot slot,
            String pokemonNbt,
            boolean occupied
    ) {
        if (world == null || chamber == null || slot == null) {
            return;
        }

        String role = slot.role();
        HologramKey key = keyForVirtualSlot(world, chamber.getControllerPos(), role);

        if (!occupied || pokemonNbt == null || pokemonNbt.isBlank()) {
            remove(key);
            return;
        }

        String normalizedNbt = pokemonNbt.trim();
        ResolvedPlacement placement = resolvePlacement(chamber, role);
        HologramEntry existing = holograms.get(key);
        // The rebuild is skipped only when the NBT matches exactly, the anchor moved less than
        // 0.001 (squared distance under 1e-6) and the yaw differs by under 0.001 degrees.
        if (existing != null
                && existing.pokemonNbt.equals(normalizedNbt)
                && existing.anchor.distanceToSqr(placement.anchor) < 0.000001D
                && Math.abs(existing.yaw - placement.yaw) < 0.001F) {
            return;
        }

        // The old holder is destroyed before the new entity is built, so if creation fails the key
        // is left with no hologram at all.
        remove(key);

        PokemonEntity pokemonEntity = createPokemonEntity(world, normalizedNbt, placement.yaw);
        if (pokemonEntity == null) {
            return;
        }

        ElementHolder holder = new ElementHolder();
        holder.addElement(new EntityElement(pokemonEntity, world));
        // Ties the holder's lifetime to the chunk that holds the anchor, so it is shown to players
        // tracking that chunk.
        ChunkAttachment.ofTicking(holder, world, placement.anchor);
        holograms.put(key, new HologramEntry(holder, normalizedNbt, placement.anchor, placement.yaw));
    }

    /**
     * A position that resolves to a chamber slot uses the same key as syncVirtualSlot for that
     * role, so both calls update one hologram. Any other position falls back to a legacy key and a
     * placement above the block.
     */
    public void sync(ServerLevel world, BlockPos pos, String pokemonNbt, boolean occupied) {
        if (world == null || pos == null) {
            return;
        }

        ResolvedTarget target = resolveTarget(world, pos);
        if (target != null && target.chamber != null) {
            HologramKey key = keyForVirtualSlot(world, target.chamber.getControllerPos(), target.role);
            if (!occupied || pokemonNbt == null || pokemonNbt.isBlank()) {
                remove(key);
                return;
            }

            String normalizedNbt = pokemonNbt.trim();
            ResolvedPlacement placement = resolvePlacement(target.chamber, target.role);
            HologramEntry existing = holograms.get(key);
            if (existing != null
                    && existing.pokemonNbt.equals(normalizedNbt)
                    && existing.anchor.distanceToSqr(placement.anchor) < 0.000001D
                    && Math.abs(existing.yaw - placement.yaw) < 0.001F) {
                return;
            }

            remove(key);

            PokemonEntity pokemonEntity = createPokemonEntity(world, normalizedNbt, placement.yaw);
            if (pokemonEntity == null) {
                return;
            }

            ElementHolder holder = new ElementHolder();
            holder.addElement(new EntityElement(pokemonEntity, world));
            ChunkAttachment.ofTicking(holder, world, placement.anchor);
            holograms.put(key, new HologramEntry(holder, normalizedNbt, placement.anchor, placement.yaw));
            return;
        }

        // No chamber matched, so the hologram sits directly above the given block with the default
        // yaw.
        HologramKey key = keyForLegacyPos(world, pos);
        if (!occupied || pokemonNbt == null || pokemonNbt.isBlank()) {
            remove(key);
            return;
        }
        String normalizedNbt = pokemonNbt.trim();
        ResolvedPlacement placement = fallbackPlacement(pos);
        HologramEntry existing = holograms.get(key);
        if (existing != null
                && existing.pokemonNbt.equals(normalizedNbt)
                && existing.anchor.distanceToSqr(placement.anchor) < 0.000001D
                && Math.abs(existing.yaw - placement.yaw) < 0.001F) {
            return;
        }
        remove(key);

        PokemonEntity pokemonEntity = createPokemonEntity(world, normalizedNbt, placement.yaw);
        if (pokemonEntity == null) {
            return;
        }

        ElementHolder holder = new ElementHolder();
        holder.addElement(new EntityElement(pokemonEntity, world));

        ChunkAttachment.ofTicking(holder, world, placement.anchor);
        holograms.put(key, new HologramEntry(holder, normalizedNbt, placement.anchor, placement.yaw));
    }

    /**
     * A position can be stored under a legacy key or a virtual-slot key, so both are removed. The
     * early return on an empty map avoids the controller search.
     */
    public void clear(ServerLevel world, BlockPos pos) {
        if (world == null || pos == null) {
            return;
        }

        if (holograms.isEmpty()) {
            return;
        }

        remove(keyForLegacyPos(world, pos));

        ResolvedTarget target = resolveTarget(world, pos);
        if (target != null && target.chamber != null) {
            remove(keyForVirtualSlot(world, target.chamber.getControllerPos(), target.role));
        }
    }

    /**
     * Removes the key for every virtual slot role of this controller. Roles with no hologram are
     * ignored by remove.
     */
    public void clearController(ServerLevel world, BlockPos controllerPos) {
        if (world == null || controllerPos == null) {
            return;
        }

        if (holograms.isEmpty()) {
            return;
        }

        for (FusionChamberBlockEntity.VirtualPedestalSlot slot : FusionChamberBlockEntity.VirtualPedestalSlot.values()) {
            HologramKey key = keyForVirtualSlot(world, controllerPos, slot.role());
            remove(key);
        }
    }

    /**
     * Chambers are cleared through their controller position, which may lie outside this chunk.
     * Pedestals are cleared by their own position, which also removes any chamber slot that
     * position maps to.
     */
    public void clearChunk(ServerLevel world, LevelChunk chunk) {
        if (world == null || chunk == null) {
            return;
        }

        if (holograms.isEmpty()) {
            return;
        }

        for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
            if (blockEntity instanceof FusionChamberBlockEntity chamberBlockEntity) {
                clearController(world, chamberBlockEntity.getControllerPos());
            } else if (blockEntity instanceof PokemonPedestalBlockEntity pedestalBlockEntity) {
                clear(world, pedestalBlockEntity.getBlockPos());
            }
        }
    }

    /**
     * Removes this level's holograms whose chamber or legacy pedestal is no longer there. Each key
     * holds the position it was made for, so no block scan is needed.
     */
    public void sweepOrphanedHolograms(ServerLevel world) {
        if (world == null || holograms.isEmpty()) {
            return;
        }

        // Keys from other dimensions are skipped because their positions mean nothing in this
        // level.
        String worldId = world.dimension().location().toString();
        List<HologramKey> orphaned = new ArrayList<>();
        for (HologramKey key : holograms.keySet()) {
            if (!worldId.equals(key.worldId())) {
                continue;
            }
            // Virtual-slot keys are "<controller pos>:<role>" and legacy keys "legacy:<pos>".
            boolean legacy = key.keyId().startsWith("legacy:");
            // For example "123456:x1" gives "123456" and "legacy:-5" gives "-5". A packed long
            // holds no colon, so the first colon marks the end of the position.
            String packedPos = legacy
                    ? key.keyId().substring("legacy:".length())
                    : key.keyId().substring(0, key.keyId().indexOf(':'));
            BlockEntity owner = world.getBlockEntity(BlockPos.of(Long.parseLong(packedPos)));
            boolean present = legacy
                    ? owner instanceof PokemonPedestalBlockEntity
                    : owner instanceof FusionChamberBlockEntity;
            // A virtual-slot key needs a chamber block entity at its controller, and a legacy key
            // needs a pedestal at its position.
            if (!present) {
                orphaned.add(key);
            }
        }
        // Removal happens after the loop because removing entries while iterating keySet would
        // throw ConcurrentModificationException.
        orphaned.forEach(this::remove);
    }

    /**
     * Destroys every holder before emptying the map, so no element stays attached to a chunk.
     */
    public void clearAll() {
        for (HologramEntry entry : holograms.values()) {
            entry.holder.destroy();
        }
        holograms.clear();
    }

    /**
     * Removing a missing key does nothing. An entry found here has its holder destroyed.
     */
    private void remove(HologramKey key) {
        HologramEntry existing = holograms.remove(key);
        if (existing != null) {
            existing.holder.destroy();
        }
    }

    /**
     * Produces "<packed controller position>:<role>", the format sweepOrphanedHolograms parses
     * back.
     */
    private HologramKey keyForVirtualSlot(ServerLevel world, BlockPos controllerPos, String role) {
        return new HologramKey(world.dimension().location().toString(), controllerPos.asLong() + ":" + role);
    }

    private HologramKey keyForLegacyPos(ServerLevel world, BlockPos pos) {
        return new HologramKey(world.dimension().location().toString(), "legacy:" + pos.asLong());
    }

    /**
     * An unknown role is placed above the controller, and a known role with no stored offset above
     * its slot position. Otherwise the anchor is the reference block's minimum corner plus the
     * rotated offset. For example, a facing whose yaw is 90 turns the x1 offset (6.2, 3, 2.3) into
     * (-2.3, 3, 6.2).
     */
    private ResolvedPlacement resolvePlacement(FusionChamberBlockEntity chamber, String role) {
        String normalizedRole = normalizeRole(role);
        if (normalizedRole.isBlank()) {
            return fallbackPlacement(chamber.getControllerPos());
        }

        Vec3 roleOffset = anchorOffsetsByRole.get(normalizedRole);
        if (roleOffset == null) {
            FusionChamberBlockEntity.VirtualPedestalSlot slot =
                    FusionChamberBlockEntity.VirtualPedestalSlot.fromRole(normalizedRole);
            if (slot == null) {
                return fallbackPlacement(chamber.getControllerPos());
            }
            return fallbackPlacement(chamber.getVirtualSlotPos(slot));
        }

        Direction referenceFacing = chamber.getPlacementReferenceFacing();
        BlockPos referencePos = chamber.getPlacementReferencePos();
        // Uses the block's integer corner rather than its centre, so the offsets are measured from
        // that corner.
        Vec3 referenceOrigin = new Vec3(referencePos.getX(), referencePos.getY(), referencePos.getZ());
        Vec3 rotatedOffset = rotateOffset(roleOffset, referenceFacing);
        Vec3 anchor = referenceOrigin.add(rotatedOffset);
        float yawOffset = yawOffsetsByRole.getOrDefault(normalizedRole, 0.0F);
        // The role's yaw offset is added to the player-facing yaw and wrapped, for example 270 +
        // 180 gives 90.
        float yaw = normalizeYaw(yawFacingPlayer(referenceFacing) + yawOffset);
        return new ResolvedPlacement(anchor, yaw);
    }

    /**
     * Finds the nearest controller and checks current slot positions first, then the legacy hidden
     * output and the x1, y1 and z1 input positions in that order. The first match wins, and null
     * means the position belongs to no slot of that chamber.
     */
    @Nullable
    private ResolvedTarget resolveTarget(ServerLevel world, BlockPos worldPos) {
        BlockPos controllerPos = FusionChamberBlock.findNearestController(world, worldPos, CONTROLLER_SEARCH_RADIUS);
        if (controllerPos == null) {
            return null;
        }

        if (!(world.getBlockEntity(controllerPos) instanceof FusionChamberBlockEntity chamber)) {
            return null;
        }

        for (FusionChamberBlockEntity.VirtualPedestalSlot slot : FusionChamberBlockEntity.VirtualPedestalSlot.values()) {
            if (chamber.getVirtualSlotPos(slot).equals(worldPos)) {
                return new ResolvedTarget(chamber, slot.role());
            }
        }

        if (FusionChamberBlock.getLegacyHiddenOutputPos(world, controllerPos).equals(worldPos)) {
            return new ResolvedTarget(chamber, FusionChamberBlockEntity.VirtualPedestalSlot.OUTPUT.role());
        }
        if (FusionChamberBlock.getLegacyHiddenInputPos(world, controllerPos, "x1").equals(worldPos)) {
            return new ResolvedTarget(chamber, FusionChamberBlockEntity.VirtualPedestalSlot.X_INPUT.role());
        }
        if (FusionChamberBlock.getLegacyHiddenInputPos(world, controllerPos, "y1").equals(worldPos)) {
            return new ResolvedTarget(chamber, FusionChamberBlockEntity.VirtualPedestalSlot.Y_INPUT.role());
        }
        if (FusionChamberBlock.getLegacyHiddenInputPos(world, controllerPos, "z1").equals(worldPos)) {
            return new ResolvedTarget(chamber, FusionChamberBlockEntity.VirtualPedestalSlot.Z_INPUT.role());
        }

        return null;
    }

    private Vec3 rotateOffset(Vec3 offset, Direction facing) {
        // Rounds the facing's yaw to quarter turns and masks with 3, so negative yaws wrap: -90
        // gives -1 & 3 = 3, and 270 also gives 3.
        int quarterTurns = Math.round(FusionChamberBlock.yawForFacing(facing) / 90.0F) & 3;
        double x = offset.x;
        double y = offset.y;
        double z = offset.z;

        return switch (quarterTurns) {
            // Each case turns x and z by that many quarter turns about the vertical axis and
            // leaves y alone. For example (1, 0, 0) becomes (0, 0, 1) here.
            case 1 -> new Vec3(-z, y, x);
            case 2 -> new Vec3(-x, y, -z);
            case 3 -> new Vec3(z, y, -x);
            default -> new Vec3(x, y, z);
        };
    }

    private Vec3 fallbackAnchor(BlockPos pos) {
        return Vec3.atBottomCenterOf(pos).add(0.0D, HOLOGRAM_Y_OFFSET, 0.0D);
    }

    private ResolvedPlacement fallbackPlacement(BlockPos pos) {
        return new ResolvedPlacement(fallbackAnchor(pos), DEFAULT_YAW);
    }

    /**
     * The Pokemon takes the yaw of the facing opposite the placement facing.
     */
    private float yawFacingPlayer(Direction placementFacing) {
        Direction pokemonFacing = placementFacing.getOpposite();
        return FusionChamberBlock.yawForFacing(pokemonFacing);
    }

    /**
     * Matches case-insensitively and returns the lower-case role. Null or any other string gives
     * "", which callers treat as invalid.
     */
    private String normalizeRole(String role) {
        if (role == null) {
            return "";
        }
        return switch (role.toLowerCase()) {
            case "x1", "y1", "z1", "output" -> role.toLowerCase();
            default -> "";
        };
    }

    /**
     * Setters call this after changing the maps, so their changes last only until the next
     * loadOrCreate restores the defaults.
     */
    private void persistOffsets() {
        // Intentionally no-op; offsets are not written to disk.
    }

    /**
     * Any IOException from creating the directory or deleting the file is logged as a warning and
     * not rethrown, so loading carries on.
     */
    private void removeExternalOffsetsFile(@Nullable Path directory) {
        if (directory == null) {
            return;
        }

        try {
            Files.createDirectories(directory);
            Path candidate = directory.resolve(OFFSETS_FILE_NAME);
            if (Files.deleteIfExists(candidate)) {
                PokeFusionMod.LOGGER.info("Removed external hologram offsets file {}. Using embedded defaults.", candidate.toAbsolutePath());
            }
        } catch (IOException exception) {
            PokeFusionMod.LOGGER.warn("Could not clean hologram offsets file in {}", directory, exception);
        }
    }

    /**
     * Rejects NaN and infinite components as well as any beyond plus or minus 40.
     */
    private boolean isValidOffset(Vec3 offset) {
        if (offset == null) {
            return false;
        }
        return Double.isFinite(offset.x)
                && Double.isFinite(offset.y)
                && Double.isFinite(offset.z)
                && Math.abs(offset.x) <= MAX_ABS_OFFSET
                && Math.abs(offset.y) <= MAX_ABS_OFFSET
                && Math.abs(offset.z) <= MAX_ABS_OFFSET;
    }

    private boolean isValidYawOffset(float yawOffsetDegrees) {
        // Accepts any finite value from -360 to 360 inclusive.
        return Float.isFinite(yawOffsetDegrees) && Math.abs(yawOffsetDegrees) <= 360.0F;
    }

    /**
     * Java's % keeps the sign of the dividend, so negatives need the added 360: -450 gives -90 and
     * then 270, 360 gives 0 and 725 gives 5.
     */
    private float normalizeYaw(float yaw) {
        float normalized = yaw % 360.0F;
        if (normalized < 0.0F) {
            normalized += 360.0F;
        }
        return normalized;
    }

    /**
     * Parses the SNBT into a fresh Pokemon and returns null if no species results. It also returns
     * null, logged at debug level, on a parse error or any other exception, so callers just get no
     * hologram.
     */
    private PokemonEntity createPokemonEntity(ServerLevel world, String pokemonNbt, float yaw) {
        try {
            CompoundTag compound = TagParser.parseTag(pokemonNbt);
            Pokemon pokemon = new Pokemon();
            pokemon.loadFromNBT(world.registryAccess(), compound);
            if (pokemon.getSpecies() == null) {
                return null;
            }

            PokemonSquirtleScaleAdapter.apply(pokemon);

            // The entity is never added to the level here. It is only shown through the
            // EntityElement that the sync methods wrap it in.
            PokemonEntity entity = new PokemonEntity(world, pokemon, CobblemonEntities.POKEMON);
            entity.hideNameRendering();
            // No gravity, invulnerability and silence, plus one yaw for body, head and facing,
            // keep the displayed Pokemon still and turned the chosen way.
            entity.setNoGravity(true);
            entity.setInvulnerable(true);
            entity.setSilent(true);
            entity.setYRot(yaw);
            entity.setYHeadRot(yaw);
            entity.setYBodyRot(yaw);
            return entity;
        } catch (CommandSyntaxException exception) {
            PokeFusionMod.LOGGER.debug("Could not parse Pokemon NBT for pedestal hologram", exception);
            return null;
        } catch (Exception exception) {
            PokeFusionMod.LOGGER.debug("Could not create pedestal hologram entity", exception);
            return null;
        }
    }

    /**
     * Equality uses both strings, so the same position in two dimensions gives two keys.
     */
    private record HologramKey(String worldId, String keyId) {
    }

    private record ResolvedTarget(FusionChamberBlockEntity chamber, String role) {
    }

    /**
     * Where a hologram is attached and the yaw its entity is turned to.
     */
    private record ResolvedPlacement(Vec3 anchor, float yaw) {
    }

    /**
     * Keeps the holder together with the inputs it was built from, which the sync methods compare
     * before deciding to rebuild.
     */
    private static final class HologramEntry {
        private final ElementHolder holder;
        private final String pokemonNbt;
        private final Vec3 anchor;
        private final float yaw;

        private HologramEntry(ElementHolder holder, String pokemonNbt, Vec3 anchor, float yaw) {
            this.holder = holder;
            this.pokemonNbt = pokemonNbt;
            this.anchor = anchor;
            this.yaw = yaw;
        }
    }
}
