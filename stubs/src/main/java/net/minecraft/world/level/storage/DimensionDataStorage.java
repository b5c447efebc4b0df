// Stand-in for Minecraft 1.21.1's DimensionDataStorage (Mojang names): SavedData kept as <world>/data/<name>.dat (SNBT text here).
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.level.saveddata.SavedData;

public final class DimensionDataStorage {
    private final Path dataFolder;
    private final Map<String, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData cached = cache.get(name);
        if (cached != null) {
            return (T) cached;
        }
        T data = factory.constructor().get();
        Path file = dataFolder.resolve(name + ".dat");
        if (Files.exists(file)) {
            try {
                CompoundTag tag = TagParser.parseTag(Files.readString(file, StandardCharsets.UTF_8));
                data = factory.deserializer().apply(tag.getCompound("data"), RegistryAccess.EMPTY);
            } catch (IOException | CommandSyntaxException exception) {
                // The game logs a failed read and falls back to the new instance instead of
                // throwing.
                throw new IllegalStateException("Could not read saved data " + file, exception);
            }
        }
        cache.put(name, data);
        return data;
    }

    /** Writes every dirty entry. */
    public void save() {
        cache.forEach((name, data) -> {
            if (!data.isDirty()) {
                return;
            }
            CompoundTag root = new CompoundTag();
            root.put("data", data.save(new CompoundTag(), RegistryAccess.EMPTY));
            try {
                Files.createDirectories(dataFolder);
                Files.writeString(dataFolder.resolve(name + ".dat"), root.toString(), StandardCharsets.UTF_8);
            } catch (IOException exception) {
                // The game logs a failed write instead of throwing, and also stores a data version
                // beside data.
                throw new UncheckedIOException(exception);
            }
            data.setDirty(false);
        });
    }
}
