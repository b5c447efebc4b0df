/*
 * Client-side wiring that registers renderers for the pedestals and the fusion chamber, and
 * supplies a lazily built item renderer for the chamber item. It also keeps the server told which
 * Cobblemon party slot the player has selected. Slot sync runs on every client tick when the slot
 * has changed. It is forced on right-clicks of any fusion block and on left-clicks of tank parts,
 * so a fresh slot is sent at those interactions even when unchanged. lastSyncedSlot is the only
 * shared state. It resets when the player or connection is gone, so the next tick after rejoining
 * sends the slot again.
 */
package org.cybelor.pokefusion.client;

import com.cobblemon.mod.common.client.CobblemonClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.cybelor.pokefusion.block.FusionBlocks;
import org.cybelor.pokefusion.block.entity.FusionBlockEntities;
import org.cybelor.pokefusion.client.render.FusionChamberItemRenderer;
import org.cybelor.pokefusion.client.render.FusionChamberRenderer;
import org.cybelor.pokefusion.client.render.PokemonPedestalRenderer;
import org.cybelor.pokefusion.network.PartySlotSyncC2SPayload;

public final class PokeFusionClient {
    private PokeFusionClient() {
    }

    /**
     * -1 means nothing has been sent yet or the session ended. Real values are 1 to 6, so any
     * selection differs from it.
     */
    private static int lastSyncedSlot = -1;
    /**
     * Built on the first getCustomRenderer call and then reused for every later request.
     */
    private static BlockEntityWithoutLevelRenderer fusionChamberItemRenderer;

    public static void register(IEventBus modBus) {
        modBus.addListener(PokeFusionClient::onRegisterRenderers);
        modBus.addListener(PokeFusionClient::onRegisterClientExtensions);
        NeoForge.EVENT_BUS.addListener(PokeFusionClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(PokeFusionClient::onUseBlock);
        NeoForge.EVENT_BUS.addListener(PokeFusionClient::onAttackBlock);
    }

    private static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(FusionBlockEntities.INPUT_PEDESTAL.get(), PokemonPedestalRenderer::new);
        event.registerBlockEntityRenderer(FusionBlockEntities.OUTPUT_PEDESTAL.get(), PokemonPedestalRenderer::new);
        event.registerBlockEntityRenderer(FusionBlockEntities.FUSION_CHAMBER_BE.get(), FusionChamberRenderer::new);
    }

    private static void onRegisterClientExtensions(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (fusionChamberItemRenderer == null) {
                    Minecraft client = Minecraft.getInstance();
                    fusionChamberItemRenderer = new FusionChamberItemRenderer(
                            client.getBlockEntityRenderDispatcher(),
                            client.getEntityModels()
                    );
                }
                return fusionChamberItemRenderer;
            }
        }, FusionBlocks.FUSION_CHAMBER_ITEM);
    }

    // Sends the selected party slot to the server each tick whenever it changes
    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        syncSelectedPartySlot(client, false);
    }

    private static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        Level level = event.getLevel();
        // These listeners are on the common event bus and can fire for the server-side level too.
        // Only the client-side copy triggers a sync.
        if (!level.isClientSide()) {
            return;
        }
        if (!isFusionInteractionBlock(level, event.getPos())) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        syncSelectedPartySlot(client, true);
    }

    private static void onAttackBlock(PlayerInteractEvent.LeftClickBlock event) {
        Level level = event.getLevel();
        if (!level.isClientSide()) {
            return;
        }
        // Left clicks force a sync only on the tank blocks, not on the pedestals or the chamber.
        if (!isTankAuxiliary(level.getBlockState(event.getPos()))) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        syncSelectedPartySlot(client, true);
    }

    private static void syncSelectedPartySlot(Minecraft client, boolean force) {
        // Without a player or connection there is nowhere to send. Resetting to -1 makes the first
        // tick after reconnecting resend the slot.
        if (client == null || client.player == null || client.getConnection() == null) {
            lastSyncedSlot = -1;
            return;
        }

        int selectedSlot = CobblemonClient.INSTANCE.getStorage().getSelectedSlot();
        // A negative selected slot sends nothing and leaves lastSyncedSlot unchanged.
        if (selectedSlot < 0) {
            return;
        }

        // Converts the zero-based slot to the range 1 to 6 and clamps it. For example, slot 0
        // becomes 1, slot 5 becomes 6, and an out-of-range 9 becomes 6.
        int slotOneBased = Math.max(1, Math.min(6, selectedSlot + 1));
        // force skips this check, so clicks resend a slot the server has already received.
        if (!force && slotOneBased == lastSyncedSlot) {
            return;
        }

        PacketDistributor.sendToServer(new PartySlotSyncC2SPayload(slotOneBased));
        lastSyncedSlot = slotOneBased;
    }

    private static boolean isFusionInteractionBlock(Level world, BlockPos pos) {
        if (world == null || pos == null) {
            return false;
        }
        BlockState state = world.getBlockState(pos);
        // Right-click syncing covers both pedestals, the chamber and every tank part.
        return state.is(FusionBlocks.INPUT_PEDESTAL.get())
                || state.is(FusionBlocks.OUTPUT_PEDESTAL.get())
                || state.is(FusionBlocks.FUSION_CHAMBER.get())
                || isTankAuxiliary(state);
    }

    private static boolean isTankAuxiliary(BlockState state) {
        return state.is(FusionBlocks.FUSION_TANK_INTERACTION.get())
                || state.is(FusionBlocks.FUSION_TANK_PHYSICS.get())
                || state.is(FusionBlocks.FUSION_TANK_LEFT.get())
                || state.is(FusionBlocks.FUSION_TANK_MIDDLE.get())
                || state.is(FusionBlocks.FUSION_TANK_RIGHT.get());
    }
}
