// Stand-in for Minecraft 1.21.1's MinecraftServer (Mojang names): the levels, the players, the world folder and the console's feedback.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldFolder;
    private final boolean dedicated;
    private final List<ServerLevel> levels = new ArrayList<>();
    private final PlayerList playerList = new PlayerList();
    /** Command feedback to the server console, as "[chat] text" or "[error] text". */
    public final List<String> consoleSeen = new ArrayList<>();

    public MinecraftServer(Path worldFolder, boolean dedicated) {
        this.worldFolder = worldFolder;
        this.dedicated = dedicated;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.id()).normalize();
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public void addLevel(ServerLevel level) {
        levels.add(level);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels;
    }

    public ServerLevel overworld() {
        return levels.isEmpty() ? null : levels.get(0);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }
}
