// Stand-in for Minecraft 1.21.1's CommandSourceStack (Mojang names): who runs a command, and where its feedback goes.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;

    /** A null player is the server console. */
    public CommandSourceStack(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    /** The console, every player of the integrated server (a world that allows commands) and a dedicated server's operators. */
    public boolean hasPermission(int level) {
        return player == null || !server.isDedicatedServer() || server.getPlayerList().isOp(player.getUUID());
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        if (player != null) {
            player.displayClientMessage(message.get(), false);
        } else {
            server.consoleSeen.add("[chat] " + message.get().getString());
        }
    }

    public void sendFailure(Component message) {
        if (player != null) {
            player.sendFailure(message);
        } else {
            server.consoleSeen.add("[error] " + message.getString());
        }
    }
}
