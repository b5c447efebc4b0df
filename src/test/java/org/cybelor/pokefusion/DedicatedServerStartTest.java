/*
 * Starts dedicated-server games in one folder and checks where the recipe file is written and
 * read, what gets registered, and that the mod's commands need operator rights. The first test
 * edits only the world's serverconfig copy between two starts, so the loaded recipe count shows
 * which copy was read.
 */
package org.cybelor.pokefusion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.cybelor.pokefusion.block.FusionBlocks;
import org.cybelor.pokefusion.network.PartySlotSyncC2SPayload;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The dedicated-server start: its own class, as the mod is built once per test JVM. */
class DedicatedServerStartTest {
    @TempDir
    Path dir;

    @Test
    void dedicatedReadsWorldServerconfigAndRegistersNoClientParts() throws IOException {
        Path primary = dir.resolve("world/serverconfig/cobblemonpokefusion/fusions.json");
        Path fallback = dir.resolve("config/cobblemonpokefusion/fusions.json");
        StandInGame game = new StandInGame(dir, true);
        // A dedicated start writes both the world's serverconfig copy and the config folder copy.
        assertTrue(Files.isRegularFile(primary));
        assertTrue(Files.isRegularFile(fallback));
        // Three block entity types are expected, and none may have a renderer on a dedicated
        // server.
        assertEquals(3, ModLoadAndStartTest.ids(BuiltInRegistries.BLOCK_ENTITY_TYPE).size());
        for (ResourceLocation id : ModLoadAndStartTest.ids(BuiltInRegistries.BLOCK_ENTITY_TYPE)) {
            assertNull(ModLoadAndStartTest.rendererFor(id), id.toString());
        }
        assertNull(IClientItemExtensions.of(FusionBlocks.FUSION_CHAMBER_ITEM.get()));
        // Unlike the client parts, the server-bound party slot payload must still be registered.
        assertTrue(PayloadRegistrar.TO_SERVER.containsKey(PartySlotSyncC2SPayload.ID.id()));
        game.stop();

        // Only the world's serverconfig copy is edited: config=1 shows it is the one read.
        Files.writeString(primary, Files.readString(primary).replaceFirst("\"weight\": 45", "\"weight\": 50"));
        // Same folder, so this start reads the file just edited.
        game = new StandInGame(dir, true);
        assertEquals(1, game.mod().fusionRecipeRegistry().configRecipeCount());
        game.stop();
    }

    @Test
    void onlyOperatorsRunTheModsCommands() {
        StandInGame game = new StandInGame(dir, true);
        // Without op rights the command is reported as unknown, the same error as for a command
        // that does not exist.
        assertTrue(game.run("/pokefusion give").startsWith("[error] Unknown command"));
        assertTrue(game.run("console /op Player", "/pokefusion give").contains("[chat] Give delivered: 1 | Blocked: 0."));
        game.stop();
    }
}
