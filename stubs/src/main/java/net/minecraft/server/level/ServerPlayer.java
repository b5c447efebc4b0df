// Stand-in for Minecraft 1.21.1's ServerPlayer (Mojang names): a player on the server; what it is shown (chat, errors, sounds) is kept in order for the stand-in game to print.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    /** Lines as "[chat] text", "[error] text" or "[sound] id", oldest first. */
    public final List<String> seen = new ArrayList<>();
    /** Every chat component in order, with its style. */
    public final List<Component> chat = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, UUID uuid) {
        super(level, name, uuid);
        this.server = server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        chat.add(message);
        seen.add("[chat] " + message.getString());
    }

    public void sendFailure(Component message) {
        chat.add(message);
        seen.add("[error] " + message.getString());
    }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
        seen.add("[sound] " + sound.location());
    }
}
