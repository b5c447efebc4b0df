// Stand-in for Minecraft 1.21.1's ByteBufCodecs (Mojang names): the VarInt codec.
package net.minecraft.network.codec;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Only VAR_INT here; the game's class defines many more codecs.
 */
public final class ByteBufCodecs {
    public static final StreamCodec<FriendlyByteBuf, Integer> VAR_INT = new StreamCodec<>() {
        @Override
        public Integer decode(FriendlyByteBuf buffer) {
            return buffer.readVarInt();
        }

        @Override
        public void encode(FriendlyByteBuf buffer, Integer value) {
            buffer.writeVarInt(value);
        }
    };

    private ByteBufCodecs() {
    }
}
