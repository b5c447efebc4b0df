// Stand-in for Minecraft 1.21.1's ClientPacketListener (Mojang names): the client's connection to its server.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
