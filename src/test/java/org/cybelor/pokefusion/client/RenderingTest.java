/*
 * Places pedestals and chambers in various states, runs the render actions and checks the printed
 * draw calls. It covers the text lines on input and output pedestals and the chamber's animation
 * and render layers per bone. It also covers the chamber's rotation and offset for two facings and
 * the item's scale in the GUI and on the ground. The single test stops the game in a finally
 * block, so a failed assertion still shuts it down.
 */
package org.cybelor.pokefusion.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.cybelor.pokefusion.StandInGame;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J19: the client renderers as the stand-in game's render actions print what they drew. */
class RenderingTest {
    private static final String INPUT = "cobblemonpokefusion:input_pedestal";
    private static final String OUTPUT = "cobblemonpokefusion:output_pedestal";
    private static final String CHAMBER = "cobblemonpokefusion:fusion_chamber";

    @TempDir
    Path dir;

    @Test
    void pedestalLinesChamberAnimationAndTurnAndItemScales() {
        StandInGame game = StandInGame.start(dir);
        try {
            // Four pedestals: an empty input, an occupied input with PARTIAL status, an output
            // carrying only DEGRADED status, and an occupied ready output.
            game.run("setblock 5 64 5 " + INPUT,
                    "setblock 6 64 5 " + INPUT + " {species_id:\"cobblemon:mr_mime\",occupied:1b,machine_status:\"PARTIAL\"}",
                    "setblock 7 64 5 " + OUTPUT + " {machine_status:\"DEGRADED\"}",
                    "setblock 8 64 5 " + OUTPUT + " {species_id:\"cobblemon:charizard\",occupied:1b,output_ready:1b}");
            // An empty input pedestal with no status draws nothing at all.
            assertEquals("", game.run("render 5 64 5"));
            // The species id mr_mime is shown as "Mr Mime" above the status line; (?s) lets .*
            // cross the newline.
            assertTrue(game.run("render 6 64 5").matches("(?s)text \"Mr Mime\" .*\ntext \"PARTIAL\" .*"));
            // A DEGRADED status alone is drawn in the colour 0xFF5555.
            assertTrue(game.run("render 7 64 5").startsWith("text \"DEGRADED\" 0xFF5555 "));
            // A ready output shows READY above the prompt to collect it.
            assertTrue(game.run("render 8 64 5").matches("(?s)text \"READY\" .*\ntext \"Click to collect\" .*"));

            // The first chamber is loaded and started as in the fusion flow. Two more chambers
            // with no inputs face north and east, to check the turn.
            game.run("party add charmander level=10", "party add squirtle level=20", "/pokefusion give", "place 0 63 -3",
                    "use 0 64 -10", "use 0 64 -10", "attack 0 64 -10", "tick",
                    "setblock 9 64 5 " + CHAMBER + "[facing=north]", "setblock 9 64 15 " + CHAMBER + "[facing=east]");
            // The running chamber plays the active animation; its main_tanks bone draws
            // translucent and its root bone cutout without culling.
            String waiting = game.run("render 0 64 -10");
            assertTrue(waiting.contains("animation.fusion_chamber.active"), waiting);
            assertTrue(waiting.contains("bone main_tanks entity_translucent ") && waiting.contains("bone root entity_cutout_no_cull "));
            // The client's copy learns of the collection from the chamber's update packet.
            assertTrue(game.run("sneak on", "use 0 64 -10", "tick", "render 0 64 -10").contains("animation.fusion_chamber.idle"));
            String north = game.run("render 9 64 5");
            assertTrue(north.contains("animation.fusion_chamber.idle"));
            // Facing north turns the model 180 degrees about y and shifts it -1.781 on z; facing
            // east turns it 90 degrees and shifts it +1.781 on x.
            assertTrue(north.contains("pose rotation x=0 y=180 z=0 translation 0 0 -1.781 "), north);
            assertTrue(game.run("render 9 64 15").contains("pose rotation x=0 y=90 z=0 translation 1.781 0 0 "));

            // The chamber item is drawn at scale 0.052 in the GUI and 0.07 on the ground.
            assertTrue(game.run("renderitem gui").contains(" scale 0.052 0.052 0.052"));
            assertTrue(game.run("renderitem ground").contains(" scale 0.07 0.07 0.07"));
        } finally {
            game.stop();
        }
    }
}
