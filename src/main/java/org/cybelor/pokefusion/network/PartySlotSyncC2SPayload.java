/*
 * Client-to-server payload that carries a single party slot number, registered under its own
 * custom payload type and serialized by a one-field composite codec.
 */
package org.cybelor.pokefusion.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PartySlotSyncC2SPayload(int slotOneBased) implements CustomPacketPayload {
    public static final Type<PartySlotSyncC2SPayload> ID =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemonpokefusion", "party_slot_sync"));

    /**
     * Writes and reads the slot as a variable-length int, so small slot values take one byte; no
     * range check is applied to the value on either side.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PartySlotSyncC2SPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,
                    PartySlotSyncC2SPayload::slotOneBased,
                    PartySlotSyncC2SPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
