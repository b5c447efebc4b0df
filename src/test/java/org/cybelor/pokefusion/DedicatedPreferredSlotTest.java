/*
 * Checks on a dedicated server that a send-out of party slot 2 made before a restart still
 * decides, after the restart, which party Pokemon a chamber click takes.
 */
package org.cybelor.pokefusion;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J12 on a dedicated server: Cobblemon's send-out event sets the preferred slot, kept as saved data. */
class DedicatedPreferredSlotTest {
    @TempDir
    Path dir;

    @Test
    void sendOutPicksTheNextInputSlotAcrossARestart() {
        StandInGame game = new StandInGame(dir, true);
        game.run("party add charmander level=10", "party add pikachu level=5", "party add squirtle level=20", "sendout 2");
        game.stop();

        game = new StandInGame(dir, true);
        // The second game reuses the same folder, so only data saved by the first run can carry
        // the slot over. The op step is needed because give is operator-only on a dedicated
        // server.
        String printed = game.run("console /op Player", "/pokefusion give", "place 0 63 -3", "use 0 64 -10", "party");
        game.stop();
        // Pikachu sat in slot 2, so its absence shows the input took the sent-out slot rather than
        // slot 1.
        assertFalse(printed.contains("Pikachu"), printed);
        assertTrue(printed.contains("[party] 1: Charmander") && printed.contains("[party] 3: Squirtle"), printed);
    }
}
