// Stand-in for Minecraft 1.21.1's ClientLevel (Mojang names): in single-player here the client sees the server level's own chunks and entities.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ServerLevel serverLevel;

    public ClientLevel(ServerLevel serverLevel) {
        super(serverLevel.dimension(), true, serverLevel.chunks(), serverLevel.getAllEntities());
        this.serverLevel = serverLevel;
    }

    @Override
    public List<? extends Player> players() {
        return serverLevel.players();
    }
}
