// Stand-in for Minecraft 1.21.1's PlayerList (Mojang names): the players online and the operators of this run.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();

    public void op(UUID uuid) {
        ops.add(uuid);
    }

    /**
     * Only UUIDs given to op count; the game's isOp takes a GameProfile and honours single-player
     * cheats.
     */
    public boolean isOp(UUID uuid) {
        return ops.contains(uuid);
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public int getPlayerCount() {
        return players.size();
    }

    public ServerPlayer getPlayer(UUID uuid) {
        return players.stream().filter(player -> player.getUUID().equals(uuid)).findFirst().orElse(null);
    }
}
