/*
 * Checks that starting a single-player game with the mod registers the mod's blocks, items, block
 * entity types, client-to-server payload and renderers, and seeds the default recipes. It then
 * checks that a start writes the recipe config to a primary and a fallback folder, and that only
 * edited entries count as config recipes. A missing primary is restored from the fallback, and
 * commands keep working when the database cannot be opened. The second test restarts the game
 * several times in one directory, so files written by one start are read by the next. It keeps
 * using the mod reference taken at the first start.
 */
package org.cybelor.pokefusion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.StreamSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.cybelor.pokefusion.block.FusionBlocks;
import org.cybelor.pokefusion.client.render.FusionChamberItemRenderer;
import org.cybelor.pokefusion.network.PartySlotSyncC2SPayload;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J1 load the mod and J2 server start, on the single-player side. */
class ModLoadAndStartTest {
    /**
     * A fresh directory for each test serves as the game directory; the config folder, the world
     * folder and the database file are all created beneath it.
     */
    @TempDir
    Path dir;

    @Test
    void loadRegistersEverythingAndSeedsDefaultRecipes() {
        // start runs a single-player game, not a dedicated server, so the client renderers checked
        // below exist.
        StandInGame game = StandInGame.start(dir);
        PokeFusionMod mod = game.mod();
        // ids keeps only entries in the mod's namespace, so vanilla and other entries never change
        // these counts of 8 blocks, 3 items and 3 block entity types.
        assertEquals(8, ids(BuiltInRegistries.BLOCK).size());
        assertEquals(3, ids(BuiltInRegistries.ITEM).size());
        List<ResourceLocation> types = ids(BuiltInRegistries.BLOCK_ENTITY_TYPE);
        assertEquals(3, types.size());
        // The party slot payload must be registered for the client-to-server direction under its
        // own id.
        assertTrue(PayloadRegistrar.TO_SERVER.containsKey(PartySlotSyncC2SPayload.ID.id()));
        // Every block entity type of the mod must get a renderer; rendererFor builds a real
        // instance first, so it also fails if no block shares the type's id.
        for (ResourceLocation id : types) {
            assertNotNull(rendererFor(id), id.toString());
        }
        // The chamber's item is drawn through a custom renderer obtained from the client item
        // extensions.
        assertInstanceOf(FusionChamberItemRenderer.class,
                IClientItemExtensions.of(FusionBlocks.FUSION_CHAMBER_ITEM.get()).getCustomRenderer());
        // Two defaults are seeded, and recipes() lists them in this order, with no config or
        // datapack recipes added.
        assertEquals(2, mod.fusionRecipeRegistry().defaultRecipeCount());
        assertEquals(List.of("starter_duo_fire_water", "starter_trio_kanto"),
                mod.fusionRecipeRegistry().recipes().stream().map(r -> r.id()).toList());
        game.stop();
    }

    @Test
    void startWritesBothConfigsCountsOverridesAndSurvivesAnUnusableDatabase() throws IOException {
        // Both paths are relative to the game directory: the primary sits under config and the
        // fallback under the world's serverconfig folder.
        Path primary = dir.resolve("config/cobblemonpokefusion/fusions.json");
        Path fallback = dir.resolve("world/serverconfig/cobblemonpokefusion/fusions.json");
        StandInGame game = StandInGame.start(dir);
        PokeFusionMod mod = game.mod();
        assertTrue(Files.isRegularFile(primary));
        assertTrue(Files.isRegularFile(fallback));
        // A config file freshly written at start contributes no config recipes; only an edited
        // entry is counted, as the next start shows.
        assertEquals(0, mod.fusionRecipeRegistry().configRecipeCount());
        // On a usable start the database uses the sqlite provider, and its file is created inside
        // the world folder.
        assertTrue(mod.fusionDatabase().isAvailable());
        assertEquals("sqlite", mod.fusionDatabase().getSettings().provider());
        assertTrue(Files.isRegularFile(dir.resolve("world/cobblemonpokefusion.db")));
        game.stop();

        // Only the primary is edited, so config=1 also shows which folder is read.
        Files.writeString(primary, Files.readString(primary).replaceFirst("\"weight\": 45", "\"weight\": 50"));
        // The restart reads the primary, whose one entry now has weight 50 instead of 45.
        game = StandInGame.start(dir);
        assertEquals(1, mod.fusionRecipeRegistry().configRecipeCount());
        // The total stays at 2, so the edited entry replaces the default with the same id rather
        // than adding a third recipe.
        assertEquals(2, mod.fusionRecipeRegistry().recipeCount());
        game.stop();

        // A missing primary is restored from the fallback folder before it is read.
        Files.writeString(fallback, Files.readString(primary));
        // The fallback now holds the edited text, so a count of 1 after this start shows the
        // restored copy was read.
        Files.delete(primary);
        game = StandInGame.start(dir);
        assertEquals(1, mod.fusionRecipeRegistry().configRecipeCount());
        // The restored primary has exactly the fallback's text.
        assertEquals(Files.readString(fallback), Files.readString(primary));
        game.stop();

        // Replacing the database file with a directory of the same name makes the database
        // impossible to open on the next start.
        Path db = dir.resolve("world/cobblemonpokefusion.db");
        Files.delete(db);
        Files.createDirectory(db);
        game = StandInGame.start(dir);
        assertFalse(mod.fusionDatabase().isAvailable());
        // The give command still reports one delivery and no blocks while the database is
        // unavailable.
        assertTrue(game.run("/pokefusion give").contains("[chat] Give delivered: 1 | Blocked: 0."));
        game.stop();
    }

    /**
     * Streams every value of the registry, looks up its key and keeps those in the mod's
     * namespace; the order follows the registry's iteration.
     */
    static List<ResourceLocation> ids(Registry<?> registry) {
        return StreamSupport.stream(registry.values().spliterator(), false)
                .map(value -> key(registry, value))
                .filter(id -> id.getNamespace().equals(PokeFusionMod.MOD_ID))
                .toList();
    }

    /**
     * The cast is unchecked because a wildcard registry's element type cannot be named; it holds
     * because each value comes from the same registry.
     */
    @SuppressWarnings("unchecked")
    private static <T> ResourceLocation key(Registry<T> registry, Object value) {
        return registry.getKey((T) value);
    }

    /** Each block entity type shares its id with its block. */
    static Object rendererFor(ResourceLocation id) {
        // Creates a block entity of the type at the origin, using the default state of the block
        // with the same id. It then asks the client's dispatcher for its renderer, and the caller
        // treats null as none registered.
        BlockEntityType<?> type = BuiltInRegistries.BLOCK_ENTITY_TYPE.get(id);
        var blockEntity = type.create(BlockPos.ZERO, BuiltInRegistries.BLOCK.get(id).defaultBlockState());
        return Minecraft.getInstance().getBlockEntityRenderDispatcher().getRenderer(blockEntity);
    }
}
