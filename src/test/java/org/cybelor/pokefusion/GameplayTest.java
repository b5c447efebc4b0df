/*
 * Plays the chamber's flows as typed commands in a StandInGame, with a fresh temporary folder for
 * each test, and checks chat lines, the party, block data and stored rows. Most tests go through
 * start, which names a player, resets the selected slot, fills the party and places one chamber.
 * storedInputs and storedOutput resolve the chamber's controller id and read the repository inside
 * a transaction, so assertions see what the database holds and not only the block. stopGame stops
 * whatever game a test left running.
 */
package org.cybelor.pokefusion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LightningBolt;

import org.cybelor.pokefusion.db.model.FusionInputRecord;
import org.cybelor.pokefusion.db.model.FusionOutputRecord;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Give, place, add, remove, fuse, collect, protection, degraded mode and the legacy pedestals,
 * played through the stand-in game. The chamber lands at (0, 64, -10) facing north; its tank blocks
 * include an interaction block at (1, 64, -7) and a physics block at (6, 64, -4); its x1 input
 * position is (1, 65, -10) and its output position (-1, 65, -10).
 */
class GameplayTest {
    /**
     * Where the chamber lands when start clicks the top of (0, 63, -3); the stored-row helpers
     * resolve the controller from here.
     */
    private static final BlockPos CHAMBER = new BlockPos(0, 64, -10);

    @TempDir
    Path dir;

    /**
     * Set by each test; it stays null if a test fails before starting a game, which stopGame
     * checks.
     */
    private StandInGame game;

    @AfterEach
    void stopGame() {
        if (game != null) {
            game.stop();
        }
    }

    /** Each test plays its own player: chat feedback is rate-limited per player for the whole process. */
    private void start(String playerName, String... party) {
        game = StandInGame.start(dir);
        // The client's selected party slot outlives a game, so each test starts from slot 1.
        game.run("player " + playerName, "select 1");
        for (String spec : party) {
            game.run("party add " + spec);
        }
        // Gives one chamber and places it by clicking (0, 63, -3); it lands ten ahead at CHAMBER,
        // which uses up the only item.
        game.run("/pokefusion give", "place 0 63 -3");
    }

    private String block(int x, int y, int z) {
        return game.run("block " + x + " " + y + " " + z);
    }

    private Map<String, String> storedInputs() throws SQLException {
        // The controller id is resolved on every call, so it follows whatever controller the
        // chamber is bound to at that moment.
        String controllerId = game.mod().fusionControllerResolver().resolve(game.game().level(), CHAMBER).controllerId();
        List<FusionInputRecord> inputs = game.mod().fusionTransactionService().inTransaction(connection ->
                game.mod().fusionRepository().listInputsByController(connection, controllerId));
        // Keyed by side, so each side must appear once or toMap throws IllegalStateException.
        return inputs.stream().collect(Collectors.toMap(FusionInputRecord::side, FusionInputRecord::speciesId));
    }

    private Optional<FusionOutputRecord> storedOutput() throws SQLException {
        String controllerId = game.mod().fusionControllerResolver().resolve(game.game().level(), CHAMBER).controllerId();
        return game.mod().fusionTransactionService().inTransaction(connection ->
                game.mod().fusionRepository().findOutputByController(connection, controllerId));
    }

    @Test
    void giveDeliversChamberItems() {
        game = StandInGame.start(dir);
        assertEquals("[chat] Give delivered: 3 | Blocked: 0.", game.run("/pokefusion give 3").strip());
        assertEquals("[inventory] 0: 3 cobblemonpokefusion:fusion_chamber", game.run("inventory").strip());
    }

    @Test
    void giveRefusesBadAmountsTheConsoleAndCountsWhatDidNotFit() {
        game = StandInGame.start(dir);
        assertTrue(game.run("/pokefusion give 0").startsWith("[error] Integer must not be less than 1"));
        assertTrue(game.run("/pokefusion give 65").startsWith("[error] Integer must not be more than 64"));
        assertEquals("[error] Command only available to players.", game.run("console /pokefusion give").strip());
        // 36 stacks of 64 fill the 36 main inventory slots, so the next give of 5 delivers none
        // and reports all 5 as blocked.
        for (int stack = 0; stack < 36; stack++) {
            game.run("/pokefusion give 64");
        }
        assertEquals("[chat] Give delivered: 0 | Blocked: 5.", game.run("/pokefusion give 5").strip());
    }

    @Test
    void placingPutsTheChamberTenAheadWithItsTanks() {
        start("Placer");
        assertTrue(block(0, 64, -10).startsWith("[block] cobblemonpokefusion:fusion_chamber[facing=north]"));
        // The exact tank counts one placement puts down. The empty inventory afterwards shows the
        // single chamber item was used up.
        assertEquals("[count] cobblemonpokefusion:fusion_tank_physics 731",
                game.run("count cobblemonpokefusion:fusion_tank_physics").strip());
        assertEquals("[count] cobblemonpokefusion:fusion_tank_interaction 31",
                game.run("count cobblemonpokefusion:fusion_tank_interaction").strip());
        assertEquals("", game.run("inventory"));
    }

    @Test
    void placementFollowsFacingFallsBackWhenBlockedAndSparesSolidBlocks() {
        game = StandInGame.start(dir);
        game.run("player Builder", "/pokefusion give 2", "tp 0.5 64 0.5 90", "place 0 63 0");
        // Yaw 90 faces west, so ten ahead of a player at x 0.5 is (-10, 64, 0).
        assertTrue(block(-10, 64, 0).startsWith("[block] cobblemonpokefusion:fusion_chamber[facing=west]"));

        // Facing south the cell ten ahead holds stone, so the chamber goes on the clicked face;
        // its tanks leave the stone at (7, 64, 2), a cell of their layout, alone.
        game.run("tp 0.5 64 0.5 0", "setblock 0 64 10 minecraft:stone", "setblock 7 64 2 minecraft:stone", "place 0 63 2");
        assertTrue(block(0, 64, 2).startsWith("[block] cobblemonpokefusion:fusion_chamber[facing=south]"));
        assertEquals("[block] minecraft:stone", block(7, 64, 2).strip());
        assertEquals("[block] cobblemonpokefusion:fusion_tank_physics", block(7, 64, 3).strip());
    }

    @Test
    void addingMovesPartyPokemonIntoTheChamber() throws SQLException {
        start("Adder", "charmander level=10", "squirtle level=20");
        // The first use fills x1 and the second fills y1, at which point the chamber reports it is
        // ready.
        assertTrue(game.run("use 0 64 -10", "use 0 64 -10")
                .contains("[chat] Fusion ready. Left-click the fusion structure to execute."));
        assertEquals("", game.run("party"));
        assertEquals(Map.of("x1", "cobblemon:charmander", "y1", "cobblemon:squirtle"), storedInputs());
        String chamber = block(0, 64, -10);
        // The chamber's block data holds each input too, so it must agree with the stored rows.
        assertTrue(chamber.contains("x_input:{species_id:\"cobblemon:charmander\""), chamber);
        assertTrue(chamber.contains("y_input:{species_id:\"cobblemon:squirtle\""), chamber);
    }

    @Test
    void addingNeedsAPokemonTakesTheSelectedSlotAndWorksThroughATank() throws SQLException {
        start("Picker");
        assertTrue(game.run("use 0 64 -10").contains("[chat] No Pokemon in selected party slot."));
        // Slot 2 holds Eevee. The use goes through the interaction tank at (1, 64, -7), and
        // Pikachu left in slot 1 shows only the selected slot was taken.
        game.run("party add pikachu", "party add eevee", "select 2", "tick", "use 1 64 -7");
        assertEquals(Map.of("x1", "cobblemon:eevee"), storedInputs());
        assertTrue(game.run("party").startsWith("[party] 1: Pikachu"));
    }

    @Test
    void removingGivesTheInputBack() throws SQLException {
        start("Remover", "charmander level=10");
        // A sneaking use on the chamber is the remove action.
        game.run("use 0 64 -10", "sneak on");
        assertTrue(game.run("use 0 64 -10").contains("[chat] Pokemon removed from input pedestal."));
        assertTrue(game.run("party").startsWith("[party] 1: Charmander level 10"));
        assertTrue(storedInputs().isEmpty());
    }

    @Test
    void onlyTheOwnerRemovesOrFusesAnInput() throws SQLException {
        start("Owner", "charmander");
        // Stranger cannot remove Owner's input, but can still add a Pokemon to the free y1 side;
        // the fuse is then refused because the two inputs have different owners.
        game.run("use 0 64 -10", "player Stranger", "sneak on");
        assertTrue(game.run("use 0 64 -10").contains("[chat] Only the owner can remove this input."));
        assertEquals(Map.of("x1", "cobblemon:charmander"), storedInputs());
        game.run("sneak off", "party add squirtle", "use 0 64 -10");
        assertTrue(game.run("attack 0 64 -10").contains("[chat] Only the owner of every input can execute this fusion."));
        assertTrue(storedOutput().isEmpty());
    }

    @Test
    void fusingStoresOneResultWithBoltsAndTheGrowl() throws SQLException {
        start("Fuser", "charmander level=10", "squirtle level=20");
        game.run("use 0 64 -10", "use 0 64 -10");
        String said = game.run("attack 0 64 -10");
        assertTrue(said.contains("[sound] minecraft:entity.ender_dragon.growl"), said);
        assertTrue(said.contains("[chat] Output ready to collect."), said);
        // Exactly three visual-only bolts come with a successful fuse.
        assertEquals(3, game.game().level().getAllEntities().stream()
                .filter(entity -> entity instanceof LightningBolt bolt && bolt.isVisualOnly()).count());
        assertTrue(storedInputs().isEmpty());
        // The result is one of the recipe's three species, picked by weight, so any of them
        // passes.
        assertTrue(storedOutput().orElseThrow().pokemonNbt().matches(".*cobblemon:(wartortle|charmeleon|charizard).*"));
    }

    @Test
    void aNonMatchingPairIsAnInvalidMatchInRed() throws SQLException {
        start("Mismatch", "charmander", "bulbasaur");
        game.run("use 0 64 -10", "use 0 64 -10");
        assertEquals("[chat] Invalid match", game.run("attack 0 64 -10").strip());
        List<Component> chat = game.game().player().chat;
        assertEquals(ChatFormatting.RED, chat.get(chat.size() - 1).getStyle());
        assertEquals(2, storedInputs().size());
        assertTrue(storedOutput().isEmpty());
    }

    @Test
    void aResultWithoutLevelOrIvsTakesTheRoundedInputAverages() throws IOException {
        // Writes a config-folder recipe file with one recipe whose result gives no level or IVs.
        Path config = Files.createDirectories(dir.resolve("config/cobblemonpokefusion"));
        Files.writeString(config.resolve("fusions.json"), "{\"recipes\": [{\"id\": \"averaged\","
                + " \"inputs\": [{\"speciesId\": \"cobblemon:pikachu\"}, {\"speciesId\": \"cobblemon:eevee\"}],"
                + " \"results\": [{\"speciesId\": \"cobblemon:ditto\", \"weight\": 1, \"spec\": \"ditto\"}]}]}");
        start("Averager",
                "pikachu level=10 hp_iv=0 attack_iv=1 defence_iv=2 special_attack_iv=3 special_defence_iv=4 speed_iv=5",
                "eevee level=15 hp_iv=31 attack_iv=30 defence_iv=20 special_attack_iv=10 special_defence_iv=4 speed_iv=6");
        game.run("use 0 64 -10", "use 0 64 -10", "attack 0 64 -10", "sneak on", "use 0 64 -10");
        // Halves round up: level (10 + 15) / 2 = 12.5 gives 13, HP (0 + 31) / 2 = 15.5 gives 16,
        // attack 15.5 gives 16, defence 11, special attack 6.5 gives 7, special defence 4, speed
        // 5.5 gives 6.
        assertTrue(game.run("party").contains("Ditto level 13 ivs 16/16/11/7/4/6 "));
    }

    @Test
    void collectingPutsTheResultInThePreferredSlot() throws SQLException {
        start("Collector", "charmander level=10", "squirtle level=20");
        // Slot 3 is selected: not the first free slot (1) nor the squirtle's pending return slot (2).
        game.run("use 0 64 -10", "use 0 64 -10", "attack 0 64 -10", "player Taker", "sneak on");
        assertTrue(game.run("use 0 64 -10").contains("[chat] Only the owner can collect this output."));
        game.run("player Collector", "sneak on", "select 3");
        assertTrue(game.run("use 0 64 -10").contains("[chat] Output collected successfully."));
        String party = game.run("party").strip();
        // The result goes into selected slot 3 with all six IVs at 31; its level depends on which
        // result was rolled.
        assertTrue(party.matches("\\[party\\] 3: ((Wartortle|Charmeleon) level 12|Charizard level 16) ivs 31/31/31/31/31/31 .*"), party);
        assertTrue(storedOutput().isEmpty());
        assertTrue(block(0, 64, -10).contains("virtual_slots:{}"));
    }

    @Test
    void aFullPartyCannotCollect() throws SQLException {
        start("Hoarder", "charmander", "squirtle");
        game.run("use 0 64 -10", "use 0 64 -10", "attack 0 64 -10", "sneak on");
        // The fuse used up both inputs, so six Pikachu fill the whole party.
        for (int slot = 0; slot < 6; slot++) {
            game.run("party add pikachu");
        }
        assertTrue(game.run("use 0 64 -10").contains("[chat] Selected party slot is not available."));
        // A refused collect leaves the output stored.
        assertTrue(storedOutput().isPresent());
    }

    @Test
    void survivalCannotBreakTheStructureAndCreativeRemovesAllOfIt() {
        start("Breaker");
        // In survival, breaking a tank is cancelled and the tank stays.
        assertEquals("[break] cancelled", game.run("break 1 64 -7").strip());
        assertEquals("[block] cobblemonpokefusion:fusion_tank_interaction", block(1, 64, -7).strip());
        game.run("gamemode creative");
        // In creative the break event is still cancelled, but the chamber and every tank block are
        // removed, so both counts drop to 0.
        assertEquals("[break] cancelled", game.run("break 6 64 -4").strip());
        assertEquals("[block] minecraft:air", block(0, 64, -10).strip());
        assertEquals("[count] cobblemonpokefusion:fusion_tank_physics 0",
                game.run("count cobblemonpokefusion:fusion_tank_physics").strip());
        assertEquals("[count] cobblemonpokefusion:fusion_tank_interaction 0",
                game.run("count cobblemonpokefusion:fusion_tank_interaction").strip());
    }

    @Test
    void aFolderInPlaceOfTheDatabaseRunsDegraded() throws IOException {
        // A folder at the database file's path makes opening the database fail, so FusionDatabase
        // stays unavailable.
        Files.createDirectories(dir.resolve("world/cobblemonpokefusion.db"));
        start("Unlucky", "charmander");
        assertFalse(game.mod().fusionDatabase().isAvailable());
        assertTrue(game.run("use 0 64 -10").contains("[chat] Database unavailable. Degraded mode."));
        String chamber = block(0, 64, -10);
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of matches: four DEGRADED statuses in the block data.
        assertEquals(4, chamber.split("machine_status:\"DEGRADED\"", -1).length - 1, chamber);
        // In degraded mode the click takes nothing, and Charmander stays in slot 1.
        assertTrue(game.run("party").startsWith("[party] 1: Charmander"));
    }

    @Test
    void legacyPedestalBlocksRouteToInputAndOutput() throws SQLException {
        start("Legacy", "charmander", "squirtle");
        // An input pedestal at the x1 input position takes the selected Pokemon into x1.
        game.run("setblock 1 65 -10 cobblemonpokefusion:input_pedestal", "use 1 65 -10");
        assertEquals(Map.of("x1", "cobblemon:charmander"), storedInputs());
        // The chamber click adds Squirtle as y1 and the attack fuses. An output pedestal at the
        // output position then collects the result.
        game.run("use 0 64 -10", "attack 0 64 -10", "setblock -1 65 -10 cobblemonpokefusion:output_pedestal");
        assertTrue(game.run("use -1 65 -10").contains("[chat] Output collected successfully."));
        assertTrue(storedOutput().isEmpty());
    }
}
