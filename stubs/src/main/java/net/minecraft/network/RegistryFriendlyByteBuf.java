// Stand-in for Minecraft 1.21.1's RegistryFriendlyByteBuf (Mojang names): the buffer play payloads are coded with.
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf() {
    }

    public RegistryFriendlyByteBuf(byte[] bytes) {
        super(bytes);
    }
}
