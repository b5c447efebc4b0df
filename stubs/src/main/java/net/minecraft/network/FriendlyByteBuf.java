// Stand-in for Minecraft 1.21.1's FriendlyByteBuf (Mojang names): a growable byte buffer with VarInt encoding.
package net.minecraft.network;

import java.io.ByteArrayOutputStream;

public class FriendlyByteBuf {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private byte[] readable = new byte[0];
    private int readIndex;

    public FriendlyByteBuf() {
    }

    public FriendlyByteBuf(byte[] bytes) {
        this.readable = bytes.clone();
    }

    public byte[] toByteArray() {
        return written.toByteArray();
    }

    /** Seven bits a byte, low bits first, the high bit set while more bytes follow. */
    public FriendlyByteBuf writeVarInt(int value) {
        int remaining = value;
        while ((remaining & ~0x7F) != 0) {
            written.write((remaining & 0x7F) | 0x80);
            remaining >>>= 7;
        }
        written.write(remaining);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            if (readIndex >= readable.length) {
                throw new IndexOutOfBoundsException("VarInt runs past the end of the buffer");
            }
            byte next = readable[readIndex++];
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalStateException("VarInt too big");
    }
}
