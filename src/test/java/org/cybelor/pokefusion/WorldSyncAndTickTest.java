/*
 * Drives server behaviour across ticks. It covers datapack recipes loaded at start and on reload,
 * and the client's selected party slot reaching the server. It also covers chambers synced with
 * the database when chunks load or a player joins, the chamber tick (legacy pedestal import,
 * particles, active state, hologram reconciliation) and chamber state surviving a restart. Each
 * test starts its own game in a temporary directory, and the @AfterEach stop relies on every test
 * assigning game. Datapack files are written under the world's datapacks folder, either before the
 * start or followed by a reload action.
 */
package org.cybelor.pokefusion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;

import org.cybelor.pokefusion.block.FusionChamberBlock;
import org.cybelor.pokefusion.block.entity.FusionChamberBlockEntity;
import org.cybelor.pokefusion.block.entity.FusionChamberBlockEntity.VirtualPedestalSlot;
import org.cybelor.pokefusion.recipe.FusionRecipe;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J3 datapack recipes, J12 the client's slot selection, J16 world sync, J17 the chamber tick, and the restart. */
class WorldSyncAndTickTest {
    /**
     * The block entity position the tests use and read after the chamber is placed with "place 0
     * 63 -3".
     */
    private static final BlockPos CHAMBER = new BlockPos(0, 64, -10);
    /**
     * An occupied slot tag holding a level 5 Pikachu; pokemon_nbt is itself an escaped tag string
     * nested inside the outer tag.
     */
    private static final String PIKACHU_TAG = "{species_id:\"cobblemon:pikachu\",pokemon_nbt:\"{species_id:\\\"cobblemon:pikachu\\\",level:5}\",occupied:1b}";

    @TempDir
    Path dir;
    private StandInGame game;

    @AfterEach
    void stop() {
        game.stop();
    }

    @Test
    void reloadLoadsDatapackRecipesAndSkipsAMalformedFile() throws IOException {
        game = StandInGame.start(dir);
        // broken.json ends inside an unterminated array, so it cannot parse; the count of 1 shows
        // it is skipped without losing pair.json.
        pack("test/fusions/pair.json", recipe("test_pair", "pikachu", "eevee", "ditto"));
        pack("test/fusions/broken.json", "{\"recipes\": [");
        game.run("reload");
        assertEquals(1, game.mod().fusionRecipeRegistry().datapackRecipeCount());

        // Two party members go into the chamber with two uses, the attack starts the fusion, and a
        // sneaking use collects the output. The result is Ditto, the only result of the datapack
        // recipe.
        String printed = game.run("party add pikachu level=5", "party add eevee level=7", "/pokefusion give", "place 0 63 -3",
                "use 0 64 -10", "use 0 64 -10", "attack 0 64 -10", "sneak on", "use 0 64 -10", "party");
        assertTrue(printed.contains("Output collected successfully."), printed);
        assertTrue(printed.contains("Ditto level 6"), printed);
    }

    @Test
    void datapacksAtStartOverrideByLaterFileAndReadOnlyTheSingleLegacyFile() throws IOException {
        // Written before the start, so the startup load reads it without a reload.
        pack("test/fusions/pair.json", recipe("test_pair", "pikachu", "eevee", "ditto"));
        game = StandInGame.start(dir);
        assertEquals(1, game.mod().fusionRecipeRegistry().datapackRecipeCount());

        // z_pair.json sorts after pair.json and redefines test_pair with Vulpix; the assertion
        // below shows the later file wins.
        pack("test/fusions/z_pair.json", recipe("test_pair", "pikachu", "eevee", "vulpix"));
        // Under the cobblemonpokefusion folder only fusions.json is read, so other.json's recipe
        // never appears. The count of 2 is test_pair once plus legacy_pair.
        pack("test/cobblemonpokefusion/fusions.json", recipe("legacy_pair", "pikachu", "ditto", "eevee"));
        pack("test/cobblemonpokefusion/other.json", recipe("ignored", "pikachu", "vulpix", "eevee"));
        game.run("reload");
        assertEquals(2, game.mod().fusionRecipeRegistry().datapackRecipeCount());
        FusionRecipe pair = game.mod().fusionRecipeRegistry().recipes().stream()
                .filter(recipe -> recipe.id().equals("test_pair")).findFirst().orElseThrow();
        assertEquals("cobblemon:vulpix", pair.results().get(0).speciesId());
        assertTrue(game.mod().fusionRecipeRegistry().recipes().stream().noneMatch(recipe -> recipe.id().equals("ignored")));
    }

    @Test
    void selectedSlotIsSentEachTickWhenChangedAndAgainBeforeAClick() {
        game = StandInGame.start(dir);
        // "select 2" picks Pikachu, and the tick sends that changed selection, which the server
        // stores as the preferred slot.
        game.run("party add charmander level=10", "party add pikachu level=5", "party add squirtle level=20", "select 2", "tick");
        assertEquals(2, game.mod().fusionPlayerSettingsService().getPreferredSlot(game.game().player()));

        // The send-out moves the server's slot; the click sends the unchanged selection again.
        String printed = game.run("sendout 3", "/pokefusion give", "place 0 63 -3", "use 0 64 -10", "party");
        // The click took the selected Pikachu rather than the sent-out Squirtle, and the remaining
        // members keep their slot numbers 1 and 3.
        assertFalse(printed.contains("Pikachu level 5"), printed);
        assertTrue(printed.contains("[party] 1: Charmander") && printed.contains("[party] 3: Squirtle"), printed);
    }

    @Test
    void chunkLoadsAreSyncedOnePerTickAndAJoinSyncsAround() {
        game = StandInGame.start(dir);
        // With 16-block chunks, x 40 and z -10 fall in chunk 2,-1, while CHAMBER at x 0 falls in
        // chunk 0,-1.
        BlockPos other = new BlockPos(40, 64, -10);
        // Tags the database does not back: a sync empties their x1.
        game.run("setblock 0 64 -10 cobblemonpokefusion:fusion_chamber {virtual_slots:{x_input:" + PIKACHU_TAG + "}}",
                "setblock 40 64 -10 cobblemonpokefusion:fusion_chamber {virtual_slots:{x_input:" + PIKACHU_TAG + "}}",
                "unload 0 -1", "unload 2 -1", "load 0 -1", "load 2 -1", "unload 0 -1", "tick");
        // The request of the chunk unloaded while queued took this tick's budget.
        assertTrue(chamber(other).isSlotOccupied(VirtualPedestalSlot.X_INPUT));
        // The next tick handles the request for chunk 2,-1 and empties its slot. Chunk 0,-1 was
        // unloaded again, so the chamber at CHAMBER keeps its tag.
        game.run("tick");
        assertFalse(chamber(other).isSlotOccupied(VirtualPedestalSlot.X_INPUT));
        assertTrue(chamber(CHAMBER).isSlotOccupied(VirtualPedestalSlot.X_INPUT));

        // Reloading the chunk and joining a player named Other syncs the chamber at once, without
        // waiting for a tick.
        game.run("load 0 -1", "player Other");
        assertFalse(chamber(CHAMBER).isSlotOccupied(VirtualPedestalSlot.X_INPUT));
    }

    @Test
    void firstTickImportsTheLegacyPedestalAndOccupiedSlotsSendParticles() {
        game = StandInGame.start(dir);
        game.run("/pokefusion give", "place 0 63 -3");
        // Gives where the legacy hidden input pedestal for side x1 sits relative to the chamber.
        BlockPos legacy = FusionChamberBlock.getLegacyHiddenInputPos(game.game().level(), CHAMBER, "x1");
        // An input pedestal holding Pikachu at that spot is what the first tick imports: the X
        // input takes the species and the old block becomes air.
        game.run(setblock(legacy, "input_pedestal") + " " + PIKACHU_TAG, "tick");

        assertEquals("cobblemon:pikachu", chamber(CHAMBER).getSlotSpeciesId(VirtualPedestalSlot.X_INPUT));
        assertTrue(game.game().level().getBlockState(legacy).isAir());
        // Within four more ticks an occupied slot emits happy villager particles.
        assertTrue(game.run("tick 4").contains("[particles] minecraft:happy_villager"));
    }

    @Test
    void legacyScanRunsOnceAnimationFollowsTheOutputAndHologramsReconcileEvery40Ticks() {
        game = StandInGame.start(dir);
        // This tick already runs the one-time legacy scan, so the pedestal placed afterwards is
        // neither imported nor removed.
        game.run("/pokefusion give", "place 0 63 -3", "tick");
        BlockPos legacy = FusionChamberBlock.getLegacyHiddenInputPos(game.game().level(), CHAMBER, "x1");
        game.run(setblock(legacy, "input_pedestal") + " " + PIKACHU_TAG, "tick");
        assertFalse(chamber(CHAMBER).isSlotOccupied(VirtualPedestalSlot.X_INPUT));
        assertFalse(game.game().level().getBlockState(legacy).isAir());

        FusionChamberBlockEntity chamber = chamber(CHAMBER);
        // A ready output in the output slot makes the chamber active on the next tick.
        chamber.setOutputSlot("cobblemon:ditto", "{species_id:\"cobblemon:ditto\",level:5}", "", true, "READY");
        game.run("tick");
        assertTrue(chamber.isActive);

        // Advancing by 39 minus tickCount leaves the counter at 39; from 3, for example, it runs
        // 36 ticks. The cleared holograms come back only on the following tick, at 40.
        game.mod().pedestalPokemonHologramService().clearController(game.game().level(), CHAMBER);
        game.game().tick((int) (39 - chamber.tickCount));
        assertFalse(game.run("holograms").contains("Ditto"));
        game.run("tick");
        assertTrue(game.run("holograms").contains("Ditto"));

        // With the output slot emptied, the next tick turns the chamber inactive again.
        chamber.clearSlot(VirtualPedestalSlot.OUTPUT);
        game.run("tick");
        assertFalse(chamber.isActive);
    }

    @Test
    void restartShowsTheInputsAgainAndAReloadedChunkGetsItsHologramsBack() {
        game = StandInGame.start(dir);
        // "select 1" precedes the party members; the two uses put Charmander in the X input and
        // Squirtle in the Y input.
        game.run("select 1", "party add charmander level=10", "party add squirtle level=20", "/pokefusion give", "place 0 63 -3",
                "use 0 64 -10", "use 0 64 -10");
        game.stop();

        // The second start in the same directory reads the chamber's inputs back from what the
        // first run saved.
        game = StandInGame.start(dir);
        assertEquals("cobblemon:charmander", chamber(CHAMBER).getSlotSpeciesId(VirtualPedestalSlot.X_INPUT));
        assertEquals("cobblemon:squirtle", chamber(CHAMBER).getSlotSpeciesId(VirtualPedestalSlot.Y_INPUT));
        // Holograms are only rebuilt by the reconciliation, so 40 ticks pass before they are
        // listed.
        assertHolograms(game.run("tick 40", "holograms"));

        // Unloading the chunk removes its holograms, so the listing prints nothing; loading it and
        // ticking 40 times rebuilds them.
        assertEquals("", game.run("unload 0 -1", "holograms"));
        assertHolograms(game.run("load 0 -1", "tick 40", "holograms"));
    }

    private static void assertHolograms(String printed) {
        assertTrue(printed.contains("[hologram] Charmander") && printed.contains("[hologram] Squirtle"), printed);
    }

    private FusionChamberBlockEntity chamber(BlockPos pos) {
        // Fails with a class cast error if another block entity sits at the position, and returns
        // null if none does.
        return (FusionChamberBlockEntity) game.game().level().getBlockEntity(pos);
    }

    private static String setblock(BlockPos pos, String block) {
        // Builds a setblock action for one of the mod's blocks; callers append a tag after a
        // space.
        return "setblock " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " cobblemonpokefusion:" + block;
    }

    private void pack(String path, String json) throws IOException {
        // The first segment of path is the datapack namespace; parent folders are created so any
        // depth can be written.
        Path file = dir.resolve("world/datapacks/test/data").resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
    }

    private static String recipe(String id, String first, String second, String result) {
        // Builds one recipe with two inputs matching any spec and a single result of weight 1,
        // whose spec is the bare species name.
        return "{\"recipes\":[{\"id\":\"" + id + "\",\"inputs\":[{\"speciesId\":\"cobblemon:" + first + "\",\"inputSpec\":\"*\"},"
                + "{\"speciesId\":\"cobblemon:" + second + "\",\"inputSpec\":\"*\"}],"
                + "\"results\":[{\"speciesId\":\"cobblemon:" + result + "\",\"weight\":1,\"spec\":\"" + result + "\"}]}]}";
    }
}
