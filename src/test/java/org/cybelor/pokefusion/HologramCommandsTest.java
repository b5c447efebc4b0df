/*
 * Drives the /pokefusion hologram and position commands and the hologram shown for an input,
 * checking printed offsets, the world points derived from them, and when holograms are built,
 * kept, cleared and rebuilt. An offset is relative to the chamber's reference block (0, 64, -10)
 * and turned by its facing. Facing north, offset (a, b, c) lands at the reference plus (-a, b,
 * -c). Several checks run "tick 40" first, because holograms are rebuilt by a reconcile on that
 * interval.
 */
package org.cybelor.pokefusion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import eu.pb4.polymer.virtualentity.api.attachment.ChunkAttachment;

import net.minecraft.world.phys.Vec3;

import org.cybelor.pokefusion.service.PedestalPokemonHologramService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HologramCommandsTest {
    /**
     * The default x1 offset (6.2, 3.0, 2.3), turned for north, is (-6.2, 3.0, -2.3); added to (0,
     * 64, -10) it gives this point.
     */
    private static final String CHARMANDER_AT_X1 =
            "[hologram] Charmander at (-6.200, 67.000, -12.300) yaw 0.0 noGravity true invulnerable true silent true";

    @TempDir
    Path dir;

    // The chamber at (0, 64, -10) facing north with charmander in x1.
    private static StandInGame withInput(Path dir) {
        StandInGame game = StandInGame.start(dir);
        // Leaves slot 1's Charmander in x1 of a chamber at (0, 64, -10) facing north.
        game.run("party add charmander level=10", "/pokefusion give", "place 0 63 -3", "use 0 64 -10");
        return game;
    }

    @Test
    void hologramCommandsSetShowResetAndComputeOffsets() {
        StandInGame game = withInput(dir);
        assertTrue(game.run("/pokefusion hologram set first 1 2 3").contains("Updated x1 offset to (1.000, 2.000, 3.000)."));
        String shown = game.run("/pokefusion hologram show");
        // y1, z1 and output keep their defaults while only x1 changes.
        assertTrue(shown.contains("x1 = (1.000, 2.000, 3.000)") && shown.contains("y1 = (-5.200, 3.000, 0.155)")
                && shown.contains("z1 = (-5.200, 3.000, -4.700)") && shown.contains("output = (0.500, 3.000, 2.500)"), shown);
        // The resync clears the holograms; the 40-tick reconcile rebuilds them at the new anchor.
        assertTrue(game.run("tick 40", "holograms").contains("Charmander at (-1.000, 66.000, -13.000)"));

        assertTrue(game.run("/pokefusion hologram reset").contains("Hologram offsets reset and resynced."));
        assertTrue(game.run("/pokefusion hologram show").contains("x1 = (6.200, 3.000, 2.300)"));
        // World (2, 66, -12) minus the reference is (2, 2, -2); turned back for north, that is
        // offset (-2, 2, 2).
        assertTrue(game.run("/pokefusion hologram setworld x1 2 66 -12")
                .contains("offset=(-2.000, 2.000, 2.000) ref=(0, 64, -10) facing=north"));
        assertTrue(game.run("tick 40", "holograms").contains("Charmander at (2.000, 66.000, -12.000)"));
        // World (0.5, 65.62, -6.0) minus the reference is (0.5, 1.62, 4.0), which becomes offset
        // (-0.5, 1.62, -4.0) facing north.
        assertTrue(game.run("/pokefusion hologram setlook y1")
                .contains("y1 set from look target. world=(0.500, 65.620, -6.000) offset=(-0.500, 1.620, -4.000)"));
        game.stop();
    }

    @Test
    void positionCommandsSetOffsetAndYawFromThePlayer() {
        StandInGame game = withInput(dir);
        assertTrue(game.run("/pokefusion position placedTanks").contains("origin=(0, 64, -10) facing=north"));
        // The player at (3, 64, -14) is (3, 0, -4) from the reference, giving offset (-3, 0, 4);
        // the yaw of 90 becomes the yaw offset.
        assertTrue(game.run("tp 3 64 -14 90", "/pokefusion position tank1")
                .contains("offset=(-3.000, 0.000, 4.000) yawOffset=90.0 facing=north"));
        assertTrue(game.run("/pokefusion hologram show").contains("x1 = (-3.000, 0.000, 4.000)"));
        assertTrue(game.run("tick 40", "holograms").contains("Charmander at (3.000, 64.000, -14.000) yaw 90.0"));
        // The baseline belongs to the player: it serves away from the chamber, another player has none.
        assertTrue(game.run("tp 20 64 0", "/pokefusion position tank2").contains("offset=(-20.000, 0.000, -10.000)"));
        assertTrue(game.run("player Other", "tp 20 64 0", "/pokefusion position tank2")
                .contains("[error] Use /pokefusion position placedTanks first."));
        game.stop();
    }

    @Test
    void hologramFollowsTheSlotAndGoesOnUnloadAndStop() {
        StandInGame game = withInput(dir);
        assertEquals(CHARMANDER_AT_X1 + "\n", game.run("holograms"));
        List<ChunkAttachment> before = ChunkAttachment.attached(game.game().level());
        game.run("tick 40");
        // The same attachment object after a reconcile shows an unchanged hologram is kept rather
        // than rebuilt.
        assertSame(before.get(0), ChunkAttachment.attached(game.game().level()).get(0), "rebuilt without a change");

        assertTrue(game.run("sneak on", "use 0 64 -10").contains("Pokemon removed from input pedestal."));
        assertEquals("", game.run("holograms"));
        assertTrue(game.run("sneak off", "use 0 64 -10", "holograms").endsWith(CHARMANDER_AT_X1 + "\n"));
        // The chamber at z -10 lies in chunk (0, -1); unloading it removes the hologram, and
        // reloading it plus a reconcile brings the hologram back.
        assertEquals("", game.run("unload 0 -1", "holograms"));
        assertTrue(game.run("load 0 -1", "tick 40", "holograms").endsWith(CHARMANDER_AT_X1 + "\n"));
        game.stop();
        // Stopping the game leaves no attachment in the level.
        assertEquals(List.of(), ChunkAttachment.attached(game.game().level()));
    }

    @Test
    void chamberRemovalAndOrphanSweepClearHolograms() {
        StandInGame first = withInput(dir.resolve("a"));
        // A restart without the stop event: the old world's chamber is gone, so the start sweeps its hologram.
        StandInGame second = StandInGame.start(dir.resolve("b"));
        // Starting the second game clears the first world's attachments.
        assertEquals(List.of(), ChunkAttachment.attached(first.game().level()));
        second.run("party add charmander level=10", "/pokefusion give", "place 0 63 -3", "use 0 64 -10");
        assertNotEquals("", second.run("holograms"));
        // Creative: the break event is cancelled and the mod removes the whole structure itself.
        second.run("gamemode creative", "break 0 64 -10");
        assertEquals("", second.run("holograms"));
        second.stop();
    }

    @Test
    void rolesRangesAndPlayerOnlyCommands() {
        StandInGame game = StandInGame.start(dir);
        // Roles accept aliases: pokemon2 maps to y1, 3 maps to z1 and out maps to output.
        assertTrue(game.run("/pokefusion hologram set pokemon2 1 1 1").contains("Updated y1 offset"));
        assertTrue(game.run("/pokefusion hologram set 3 1 1 1").contains("Updated z1 offset"));
        assertTrue(game.run("/pokefusion hologram set out 40 -40 40").contains("Updated output offset to (40.000, -40.000, 40.000)."));
        String refused = "[error] Invalid role or offset out of allowed range.";
        // 40 on any axis is accepted, as the previous line shows, while 40.01 is refused.
        assertTrue(game.run("/pokefusion hologram set poke1 0 40.01 0").contains(refused));
        assertTrue(game.run("/pokefusion hologram set slot9 1 1 1").contains(refused));
        assertTrue(game.run("/pokefusion hologram setlook bogus").contains("[error] Invalid role. Use:"));

        PedestalPokemonHologramService holograms = game.mod().pedestalPokemonHologramService();
        // A yaw of 360.5 is refused and leaves the x1 offset at its default, while -360 is
        // accepted.
        assertFalse(holograms.setAnchorPlacement("x1", new Vec3(1, 1, 1), 360.5F));
        assertEquals(new Vec3(6.2, 3.0, 2.3), holograms.anchorOffsetsSnapshot().get("x1"));
        assertTrue(holograms.setAnchorPlacement("x1", new Vec3(1, 1, 1), -360F));

        // The console may show offsets but not use setlook, which needs a player's look.
        assertTrue(game.run("console /pokefusion hologram show").contains("Hologram offsets:"));
        assertTrue(game.run("console /pokefusion hologram setlook x1").contains("[error] Command only available to players."));
        // No chamber was placed in this game, so there is none to find.
        assertTrue(game.run("/pokefusion position placedTanks").contains("[error] No nearby Fusion Chamber found."));
        game.stop();
    }

    @Test
    void worldPointTurnsIntoTheChamberFrameForEachFacing() {
        StandInGame game = StandInGame.start(dir);
        // Each pair is a facing and the offset expected for the world difference (1, 0, 2): south
        // keeps it as is, west gives (2, 0, -1), north (-1, 0, -2) and east (-2, 0, 1).
        String[][] cases = {
                {"south", "(1.000, 0.000, 2.000)"}, {"west", "(2.000, 0.000, -1.000)"},
                {"north", "(-1.000, 0.000, -2.000)"}, {"east", "(-2.000, 0.000, 1.000)"}};
        for (String[] facing : cases) {
            // World point (1, 64, -8) is the chamber's reference plus (1, 0, 2).
            String printed = game.run("setblock 0 64 -10 minecraft:air",
                    "setblock 0 64 -10 cobblemonpokefusion:fusion_chamber[facing=" + facing[0] + "]",
                    "/pokefusion hologram setworld x1 1 64 -8");
            assertTrue(printed.contains("offset=" + facing[1] + " ref=(0, 64, -10) facing=" + facing[0]), printed);
        }
        game.stop();
    }
}
