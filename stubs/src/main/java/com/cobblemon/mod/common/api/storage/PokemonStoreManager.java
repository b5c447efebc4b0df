// Stand-in for Cobblemon's PokemonStoreManager: one party store per player uuid, saved as one SNBT file per player.
package com.cobblemon.mod.common.api.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.level.ServerPlayer;

public final class PokemonStoreManager {
    private static final String SUFFIX = ".snbt";
    private final Map<UUID, PlayerPartyStore> parties = new LinkedHashMap<>();

    /** Created empty on first use. */
    public synchronized PlayerPartyStore getParty(ServerPlayer player) {
        // Cobblemon gets a party through its storage factories, which can load it from disk. This
        // stub only creates an empty one, so saved parties come back only through loadAll.
        return parties.computeIfAbsent(player.getUUID(), PlayerPartyStore::new);
    }

    /** Writes <folder>/<player uuid>.snbt for every party, empty ones included. */
    public synchronized void saveAll(Path folder) {
        try {
            Files.createDirectories(folder);
            for (PlayerPartyStore party : parties.values()) {
                String snbt = party.saveToNBT(RegistryAccess.EMPTY, new CompoundTag()).toString();
                Files.writeString(folder.resolve(party.getPlayerUUID() + SUFFIX), snbt, StandardCharsets.UTF_8);
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Forgets every party in memory, then reads back the files saveAll wrote (none if the folder is missing). */
    public synchronized void loadAll(Path folder) {
        parties.clear();
        if (!Files.isDirectory(folder)) {
            return;
        }
        List<Path> files;
        try (Stream<Path> listing = Files.list(folder)) {
            files = listing.filter(file -> file.getFileName().toString().endsWith(SUFFIX)).sorted().toList();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        for (Path file : files) {
            String name = file.getFileName().toString();
            UUID player = UUID.fromString(name.substring(0, name.length() - SUFFIX.length()));
            try {
                CompoundTag nbt = TagParser.parseTag(Files.readString(file, StandardCharsets.UTF_8));
                parties.put(player, new PlayerPartyStore(player).loadFromNBT(RegistryAccess.EMPTY, nbt));
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            } catch (CommandSyntaxException exception) {
                throw new IllegalStateException("Corrupt party file " + file, exception);
            }
        }
    }
}
