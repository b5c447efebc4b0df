// Stand-in for Minecraft 1.21.1's ServerStatus (Mojang names): the status reply of a server list ping.
package net.minecraft.network.protocol.status;

import java.util.Optional;

import net.minecraft.network.chat.Component;

public record ServerStatus(
        Component description,
        Optional<Players> players,
        Optional<Version> version,
        Optional<Favicon> favicon,
        boolean enforcesSecureChat
) {
    public record Players(int max, int online) {
    }

    public record Version(String name, int protocol) {
        /** The game version this stand-in is: 1.21.1, protocol 767. */
        public static Version current() {
            return new Version("1.21.1", 767);
        }
    }

    public record Favicon(byte[] iconBytes) {
    }
}
