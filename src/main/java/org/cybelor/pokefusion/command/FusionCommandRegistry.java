/*
 * Registers the operator-only /pokefusion command tree. Its subcommands give Fusion Chamber items,
 * show or edit the hologram anchor offsets held by the pedestal hologram service, and record
 * per-player reference frames for tank placement. The editing commands share one path: find a
 * chamber controller from the player's look or from nearby blocks, derive a reference origin and
 * facing, turn a world point into a chamber-local offset by undoing that facing's rotation, store
 * it in the service, then clear and resync holograms in every loaded level. Handlers return 1 when
 * their change is applied and 0 after sending an error.
 */
package org.cybelor.pokefusion.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.cybelor.pokefusion.PokeFusionMod;
import org.cybelor.pokefusion.block.FusionBlocks;
import org.cybelor.pokefusion.block.FusionChamberBlock;
import org.cybelor.pokefusion.block.entity.FusionChamberBlockEntity;
import org.cybelor.pokefusion.service.PedestalPokemonHologramService;

public final class FusionCommandRegistry {
    /**
     * Holds the last reference frame captured for each player, keyed by UUID string; placedTanks
     * overwrites it, and the tank subcommands reuse it so that every tank offset is measured from
     * the same origin and facing.
     */
    private static final Map<String, ReferenceFrame> POSITION_BASELINE_BY_PLAYER = new ConcurrentHashMap<>();

    private FusionCommandRegistry() {
    }

    /**
     * The permission check (level 2) sits on the root literal, so every subcommand below inherits
     * it.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Without an argument one item is given; Brigadier rejects an amount outside 1..64 before
        // executeGiveAll runs.
        LiteralArgumentBuilder<CommandSourceStack> giveNode = Commands.literal("give")
                .executes(context -> executeGiveAll(context, 1))
                .then(Commands.argument("amount", IntegerArgumentType.integer(1, 64))
                        .executes(context -> executeGiveAll(context, IntegerArgumentType.getInteger(context, "amount"))));

        // Takes the offset already in chamber-local coordinates and stores it without any
        // conversion.
        LiteralArgumentBuilder<CommandSourceStack> hologramSetNode = Commands.literal("set")
                .then(Commands.argument("role", StringArgumentType.word())
                        .then(Commands.argument("x", DoubleArgumentType.doubleArg())
                                .then(Commands.argument("y", DoubleArgumentType.doubleArg())
                                        .then(Commands.argument("z", DoubleArgumentType.doubleArg())
                                                .executes(FusionCommandRegistry::executeSetHologramOffset)))));

        // Takes absolute world coordinates, which are converted to a chamber-local offset against
        // the nearest chamber's reference frame.
        LiteralArgumentBuilder<CommandSourceStack> hologramSetWorldNode = Commands.literal("setworld")
                .then(Commands.argument("role", StringArgumentType.word())
                        .then(Commands.argument("x", DoubleArgumentType.doubleArg())
                                .then(Commands.argument("y", DoubleArgumentType.doubleArg())
                                        .then(Commands.argument("z", DoubleArgumentType.doubleArg())
                                                .executes(FusionCommandRegistry::executeSetHologramOffsetFromWorld)))));

        // Uses the point the player is looking at as the world target.
        LiteralArgumentBuilder<CommandSourceStack> hologramSetLookNode = Commands.literal("setlook")
                .then(Commands.argument("role", StringArgumentType.word())
                        .executes(FusionCommandRegistry::executeSetHologramOffsetFromLook));

        LiteralArgumentBuilder<CommandSourceStack> hologramNode = Commands.literal("hologram")
                .then(Commands.literal("show")
                        .executes(FusionCommandRegistry::executeShowHologramOffsets))
                .then(Commands.literal("reset")
                        .executes(FusionCommandRegistry::executeResetHologramOffsets))
                .then(hologramSetNode)
                .then(hologramSetWorldNode)
                .then(hologramSetLookNode);

        // placedTanks saves the baseline frame; tank1..3 and tankresult map to the roles x1, y1,
        // z1 and output and record the player's own position and facing.
        LiteralArgumentBuilder<CommandSourceStack> positionNode = Commands.literal("position")
                .then(Commands.literal("placedTanks")
                        .executes(FusionCommandRegistry::executePositionPlacedTanks))
                .then(Commands.literal("tank1")
                        .executes(context -> executePositionTank(context, "x1", "tank1")))
                .then(Commands.literal("tank2")
                        .executes(context -> executePositionTank(context, "y1", "tank2")))
                .then(Commands.literal("tank3")
                        .executes(context -> executePositionTank(context, "z1", "tank3")))
                .then(Commands.literal("tankresult")
                        .executes(context -> executePositionTank(context, "output", "tankresult")));

        dispatcher.register(Commands.literal("pokefusion")
                .requires(source -> source.hasPermission(2))
                .then(giveNode)
                .then(hologramNode)
                .then(positionNode));
    }

    /**
     * Always gives Fusion Chamber items to the command's own player; a console source gets an
     * error instead.
     */
    private static int executeGiveAll(CommandContext<CommandSourceStack> context, int amount) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            sendError(context.getSource(), "Command only available to players.");
            return 0;
        }

        int[] result = deliverToInventory(
                player,
                FusionBlocks.FUSION_CHAMBER_ITEM.get(),
                amount
        );

        int delivered = result[0];
        int blocked = result[1];

        sendSuccess(
                context.getSource(),
                "Give delivered: " + delivered + " | Blocked: " + blocked + "."
        );
        // The summary message is sent even when everything was blocked, but the command only
        // counts as successful if at least one item landed.
        return delivered > 0 ? 1 : 0;
    }

    // Returns {delivered, blocked}; blocked counts items that did not fit in the inventory.
    private static int[] deliverToInventory(ServerPlayer player, Item item, int amount) {
        int delivered = 0;
        int blocked = 0;
        // A negative amount is clamped to 0 so the loop never runs, and maxStack is kept at least
        // 1 so each pass makes progress. Example: 40 items of a type that stacks to 16 are handed
        // over as stacks of 16, 16 and 8.
        int remaining = Math.max(0, amount);
        int maxStack = Math.max(1, item.getDefaultMaxStackSize());

        while (remaining > 0) {
            int size = Math.min(maxStack, remaining);
            ItemStack stack = new ItemStack(item, size);
            // add shrinks the passed stack by whatever fit, so its remaining count is the part
            // that was blocked. Example: a stack of 16 where 10 fit leaves a count of 6, giving
            // delivered 10 and blocked 6; the leftover is neither dropped nor retried.
            player.getInventory().add(stack);

            delivered += size - stack.getCount();
            blocked += stack.getCount();
            // remaining drops by the full stack size whether or not it fit, so the loop ends even
            // with a full inventory.
            remaining -= size;
        }

        return new int[]{delivered, blocked};
    }

    /**
     * Prints one line per role from the service's offset map, with three decimals per axis.
     */
    private static int executeShowHologramOffsets(CommandContext<CommandSourceStack> context) {
        PokeFusionMod mod = PokeFusionMod.get();
        if (mod == null) {
            sendError(context.getSource(), "Mod state unavailable.");
            return 0;
        }

        PedestalPokemonHologramService hologramService = mod.pedestalPokemonHologramService();
        Map<String, Vec3> offsets = hologramService.anchorOffsetsSnapshot();

        sendInfo(context.getSource(), "Hologram offsets:");
        offsets.forEach((role, offset) -> sendInfo(context.getSource(), String.format(
                "%s = (%.3f, %.3f, %.3f)",
                role,
                offset.x,
                offset.y,
                offset.z
        )));
        return 1;
    }

    /**
     * Resets every offset, then resyncs so that holograms already shown pick up the defaults.
     */
    private static int executeResetHologramOffsets(CommandContext<CommandSourceStack> context) {
        PokeFusionMod mod = PokeFusionMod.get();
        if (mod == null) {
            sendError(context.getSource(), "Mod state unavailable.");
            return 0;
        }

        mod.pedestalPokemonHologramService().resetAnchorOffsets();
        resyncHolograms(mod, context.getSource());
        sendSuccess(context.getSource(), "Hologram offsets reset and resynced.");
        return 1;
    }

    /**
     * Unlike setworld and setlook, there is no blank-role check here: an unknown alias reaches
     * setAnchorOffset as an empty string, and any false result is reported as an invalid role or
     * range.
     */
    private static int executeSetHologramOffset(CommandContext<CommandSourceStack> context) {
        PokeFusionMod mod = PokeFusionMod.get();
        if (mod == null) {
            sendError(context.getSource(), "Mod state unavailable.");
            return 0;
        }

        String role = normalizeRoleAlias(StringArgumentType.getString(context, "role"));
        double x = DoubleArgumentType.getDouble(context, "x");
        double y = DoubleArgumentType.getDouble(context, "y");
        double z = DoubleArgumentType.getDouble(context, "z");

        boolean updated = mod.pedestalPokemonHologramService().setAnchorOffset(role, new Vec3(x, y, z));
        if (!updated) {
            sendError(context.getSource(), "Invalid role or offset out of allowed range.");
            return 0;
        }

        // Resync runs only after a successful update, so a rejected value leaves the current
        // holograms untouched.
        resyncHolograms(mod, context.getSource());
        sendSuccess(context.getSource(), String.format(
                "Updated %s offset to (%.3f, %.3f, %.3f).",
                role,
                x,
                y,
                z
        ));
        return 1;
    }

    /**
     * Same flow as setlook, except the world target comes from the typed coordinates.
     */
    private static int executeSetHologramOffsetFromWorld(CommandContext<CommandSourceStack> context) {
        PokeFusionMod mod = PokeFusionMod.get();
        if (mod == null) {
            sendError(context.getSource(), "Mod state unavailable.");
            return 0;
        }

        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            sendError(context.getSource(), "Command only available to players.");
            return 0;
        }

        String role = normalizeRoleAlias(StringArgumentType.getString(context, "role"));
        // A blank role means normalizeRoleAlias did not recognise the alias.
        if (role.isBlank()) {
            sendError(context.getSource(), "Invalid role. Use: x1/y1/z1/output, first/second/third, pokemon1/pokemon2/pokemon3.");
            return 0;
        }

        BlockPos controllerPos = resolveControllerFromLookOrNearest(player);
        if (controllerPos == null) {
            sendError(context.getSource(), "No nearby Fusion Chamber found.");
            return 0;
        }

        ReferenceFrame reference = resolveReferenceFrame(player, controllerPos);
        Direction referenceFacing = reference.referenceFacing();
        Vec3 referenceOrigin = reference.referenceOrigin();

        double worldX = DoubleArgumentType.getDouble(context, "x");
        double worldY = DoubleArgumentType.getDouble(context, "y");
        double worldZ = DoubleArgumentType.getDouble(context, "z");
        Vec3 targetWorldPos = new Vec3(worldX, worldY, worldZ);
        // Example: with origin (100, 64, 200) and a facing whose yaw is 90, the target (101, 65,
        // 200) gives delta (1, 1, 0); the inverse rotation uses three quarter turns and yields
        // offset (0, 1, -1).
        Vec3 worldDelta = targetWorldPos.subtract(referenceOrigin);
        Vec3 baseOffset = inverseRotateOffset(worldDelta, referenceFacing);

        boolean updated = mod.pedestalPokemonHologramService().setAnchorOffset(role, baseOffset);
        if (!updated) {
            sendError(context.getSource(), "Failed to apply offset for role " + role + ".");
            return 0;
        }

        resyncHolograms(mod, context.getSource());
        // The reference origin is printed without decimals because it always holds whole block
        // coordinates.
        sendSuccess(context.getSource(), String.format(
                "%s set from world target. offset=(%.3f, %.3f, %.3f) ref=(%.0f, %.0f, %.0f) facing=%s",
                role,
                baseOffset.x,
                baseOffset.y,
                baseOffset.z,
                referenceOrigin.x,
                referenceOrigin.y,
                referenceOrigin.z,
                referenceFacing.getSerializedName()
        ));
        return 1;
    }

    /**
     * Sets a role's offset from the point the player is looking at.
     */
    private static int executeSetHologramOffsetFromLook(CommandContext<CommandSourceStack> context) {
        PokeFusionMod mod = PokeFusionMod.get();
        if (mod == null) {
            sendError(context.getSource(), "Mod state unavailable.");
            return 0;
        }

        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            sendError(context.getSource(), "Command only available to players.");
            return 0;
        }

        String role = normalizeRoleAlias(StringArgumentType.getString(context, "role"));
        if (role.isBlank()) {
            sendError(context.getSource(), "Invalid role. Use: x1/y1/z1/output, first/second/third, pokemon1/pokemon2/pokemon3.");
            return 0;
        }

        BlockPos controllerPos = resolveControllerFromLookOrNearest(player);
        if (controllerPos == null) {
            sendError(context.getSource(), "No nearby Fusion Chamber found.");
            return 0;
        }

        ReferenceFrame reference = resolveReferenceFrame(player, controllerPos);
        Direction referenceFacing = reference.referenceFacing();
        Vec3 referenceOrigin = reference.referenceOrigin();
        // Ray-casts up to 64 blocks, ignoring fluids; on a miss the player's own position becomes
        // the target.
        HitResult hitResult = player.pick(64.0D, 0.0F, false);
        Vec3 targetWorldPos = hitResult.getType() == HitResult.Type.MISS
                ? player.position()
                : hitResult.getLocation();

        Vec3 worldDelta = targetWorldPos.subtract(referenceOrigin);
        Vec3 baseOffset = inverseRotateOffset(worldDelta, referenceFacing);

        boolean updated = mod.pedestalPokemonHologramService().setAnchorOffset(role, baseOffset);
        if (!updated) {
            sendError(context.getSource(), "Failed to apply offset for role " + role + ".");
            return 0;
        }

        resyncHolograms(mod, context.getSource());
        sendSuccess(context.getSource(), String.format(
                "%s set from look target. world=(%.3f, %.3f, %.3f) offset=(%.3f, %.3f, %.3f)",
                role,
                targetWorldPos.x,
                targetWorldPos.y,
                targetWorldPos.z,
                baseOffset.x,
                baseOffset.y,
                baseOffset.z
        ));
        return 1;
    }

    /**
     * Captures the reference frame of the chamber the player is looking at or standing near, so
     * later tank commands measure from it even after the player walks away.
     */
    private static int executePositionPlacedTanks(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            sendError(context.getSource(), "Command only available to players.");
            return 0;
        }

        BlockPos controllerPos = resolveControllerFromLookOrNearest(player);
        if (controllerPos == null) {
            sendError(context.getSource(), "No nearby Fusion Chamber found.");
            return 0;
        }

        ReferenceFrame reference = resolveReferenceFrame(player, controllerPos);
        // Replaces any earlier baseline for this player.
        POSITION_BASELINE_BY_PLAYER.put(playerKey(player), reference);
        sendSuccess(context.getSource(), String.format(
                "position placedTanks saved: origin=(%.0f, %.0f, %.0f) facing=%s",
                reference.referenceOrigin().x,
                reference.referenceOrigin().y,
                reference.referenceOrigin().z,
                reference.referenceFacing().getSerializedName()
        ));
        return 1;
    }

    /**
     * The player stands where the tank should go and faces the way it should face; both the
     * position offset and a yaw offset are stored for the role.
     */
    private static int executePositionTank(
            CommandContext<CommandSourceStack> context,
            String role,
            String label
    ) {
        PokeFusionMod mod = PokeFusionMod.get();
        if (mod == null) {
            sendError(context.getSource(), "Mod state unavailable.");
            return 0;
        }

        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            sendError(context.getSource(), "Command only available to players.");
            return 0;
        }

        // Without a saved baseline, fall back to the nearest chamber and remember it.
        ReferenceFrame reference = POSITION_BASELINE_BY_PLAYER.get(playerKey(player));
        if (reference == null) {
            BlockPos controllerPos = resolveControllerFromLookOrNearest(player);
            if (controllerPos == null) {
                // This error also appears when no chamber is nearby at all, because the fallback
                // search found nothing.
                sendError(context.getSource(), "Use /pokefusion position placedTanks first.");
                return 0;
            }
            reference = resolveReferenceFrame(player, controllerPos);
            POSITION_BASELINE_BY_PLAYER.put(playerKey(player), reference);
        }

        // The player's feet position is the target here, not the look point.
        Vec3 targetWorldPos = player.position();
        Vec3 worldDelta = targetWorldPos.subtract(reference.referenceOrigin());
        Vec3 baseOffset = inverseRotateOffset(worldDelta, reference.referenceFacing());
        // The yaw offset is measured from the yaw of the facing opposite the reference facing.
        // Example: if that base yaw is 0 and the player's direction gives 270, the difference 270
        // normalises to -90.
        float baseYaw = FusionChamberBlock.yawForFacing(reference.referenceFacing().getOpposite());
        float desiredYaw = FusionChamberBlock.yawForFacing(player.getDirection());
        float yawOffset = normalizeYawDelta(desiredYaw - baseYaw);

        // Unlike setAnchorOffset, this call stores the yaw offset along with the position offset.
        boolean updated = mod.pedestalPokemonHologramService().setAnchorPlacement(role, baseOffset, yawOffset);
        if (!updated) {
            sendError(context.getSource(), "Failed to apply offset for " + label + ".");
            return 0;
        }

        resyncHolograms(mod, context.getSource());
        sendSuccess(context.getSource(), String.format(
                "position %s saved: world=(%.3f, %.3f, %.3f) offset=(%.3f, %.3f, %.3f) yawOffset=%.1f facing=%s",
                label,
                targetWorldPos.x,
                targetWorldPos.y,
                targetWorldPos.z,
                baseOffset.x,
                baseOffset.y,
                baseOffset.z,
                yawOffset,
                reference.referenceFacing().getSerializedName()
        ));
        return 1;
    }

    /**
     * Maps the accepted aliases, case-insensitively, onto the canonical roles x1, y1, z1 and
     * output; null or any other text gives an empty string.
     */
    private static String normalizeRoleAlias(String role) {
        if (role == null) {
            return "";
        }
        return switch (role.toLowerCase()) {
            case "x1", "first", "1", "pokemon1", "poke1", "slot1" -> "x1";
            case "y1", "second", "2", "pokemon2", "poke2", "slot2" -> "y1";
            case "z1", "third", "3", "pokemon3", "poke3", "slot3" -> "z1";
            case "output", "out" -> "output";
            default -> "";
        };
    }

    // Converts a world-space delta into the chamber's local frame by undoing its facing rotation.
    private static Vec3 inverseRotateOffset(Vec3 worldDelta, Direction facing) {
        // The yaw is rounded to quarter turns and masked into 0..3, so negative yaws wrap
        // correctly: -90 gives -1, and -1 & 3 is 3. The inverse is (4 - q) & 3, which keeps q = 0
        // at 0 rather than 4.
        int quarterTurns = Math.round(FusionChamberBlock.yawForFacing(facing) / 90.0F) & 3;
        return rotateOffsetByQuarterTurns(worldDelta, (4 - quarterTurns) & 3);
    }

    /**
     * Rotates around the vertical axis, leaving y unchanged; each quarter turn maps (x, z) to (-z,
     * x), so (1, 0, 0) becomes (0, 0, 1), and four turns give back the input.
     */
    private static Vec3 rotateOffsetByQuarterTurns(Vec3 offset, int quarterTurns) {
        double x = offset.x;
        double y = offset.y;
        double z = offset.z;
        return switch (quarterTurns & 3) {
            case 1 -> new Vec3(-z, y, x);
            case 2 -> new Vec3(-x, y, -z);
            case 3 -> new Vec3(z, y, -x);
            default -> new Vec3(x, y, z);
        };
    }

    /**
     * Prefers the placement reference position and facing stored on the chamber's block entity.
     * Without that entity, it reads FACING from the block state if the block is a Fusion Chamber
     * and otherwise assumes SOUTH, with the controller block's corner as the origin.
     */
    private static ReferenceFrame resolveReferenceFrame(ServerPlayer player, BlockPos controllerPos) {
        final Vec3 referenceOrigin;
        final Direction referenceFacing;
        if (player.level().getBlockEntity(controllerPos) instanceof FusionChamberBlockEntity chamberBlockEntity) {
            BlockPos refPos = chamberBlockEntity.getPlacementReferencePos();
            referenceOrigin = new Vec3(refPos.getX(), refPos.getY(), refPos.getZ());
            referenceFacing = chamberBlockEntity.getPlacementReferenceFacing();
        } else {
            BlockState state = player.level().getBlockState(controllerPos);
            referenceFacing = state.is(FusionBlocks.FUSION_CHAMBER.get()) && state.hasProperty(FusionChamberBlock.FACING)
                    ? state.getValue(FusionChamberBlock.FACING)
                    : Direction.SOUTH;
            referenceOrigin = new Vec3(controllerPos.getX(), controllerPos.getY(), controllerPos.getZ());
        }
        return new ReferenceFrame(referenceFacing, referenceOrigin);
    }

    /**
     * Returns an empty key for null, though every caller has already rejected a null player.
     */
    private static String playerKey(ServerPlayer player) {
        return player == null ? "" : player.getStringUUID();
    }

    /**
     * Java's % keeps the sign, so the remainder lies in (-360, 360) and is then shifted into
     * (-180, 180]. Examples: 190 gives -170, -270 gives 90, and 540 gives exactly 180, which is
     * left as is.
     */
    private static float normalizeYawDelta(float yawDelta) {
        float normalized = yawDelta % 360.0F;
        if (normalized > 180.0F) {
            normalized -= 360.0F;
        } else if (normalized <= -180.0F) {
            normalized += 360.0F;
        }
        return normalized;
    }

    /**
     * Looks up to 32 blocks ahead. A Fusion Chamber block that is hit directly is returned as is;
     * otherwise a controller within 8 blocks of the hit is searched for, and finally one within 16
     * blocks of the player. A look that hits no block goes straight to the player search.
     */
    private static BlockPos resolveControllerFromLookOrNearest(ServerPlayer player) {
        HitResult hitResult = player.pick(32.0D, 0.0F, false);
        if (hitResult instanceof BlockHitResult blockHitResult) {
            BlockPos hitPos = blockHitResult.getBlockPos();
            if (player.level().getBlockState(hitPos).is(FusionBlocks.FUSION_CHAMBER.get())) {
                return hitPos.immutable();
            }

            BlockPos nearHit = FusionChamberBlock.findNearestController(player.level(), hitPos, 8);
            if (nearHit != null) {
                return nearHit;
            }
        }

        return FusionChamberBlock.findNearestController(player.level(), player.blockPosition(), 16);
    }

    private static void resyncHolograms(PokeFusionMod mod, CommandSourceStack source) {
        // Clears every hologram first, so that without a server the holograms stay cleared and
        // nothing is resynced.
        mod.pedestalPokemonHologramService().clearAll();

        if (source.getServer() == null) {
            return;
        }

        // Asks the fusion state sync service to resync each loaded level in turn.
        source.getServer().getAllLevels().forEach(mod.fusionStateSyncService()::syncLoadedWorldState);
    }

    private static void sendInfo(CommandSourceStack source, String message) {
        // Passing false keeps these feedback messages from being broadcast to other operators.
        source.sendSuccess(() -> Component.literal(message).withStyle(ChatFormatting.AQUA), false);
    }

    private static void sendSuccess(CommandSourceStack source, String message) {
        source.sendSuccess(() -> Component.literal(message).withStyle(ChatFormatting.GREEN), false);
    }

    private static void sendError(CommandSourceStack source, String message) {
        source.sendFailure(Component.literal(message).withStyle(ChatFormatting.RED));
    }

    /**
     * Pairs the facing used to undo rotation with the block-aligned origin that world deltas are
     * measured from.
     */
    private record ReferenceFrame(Direction referenceFacing, Vec3 referenceOrigin) {
    }
}
