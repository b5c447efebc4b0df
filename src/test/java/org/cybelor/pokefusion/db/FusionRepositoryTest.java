/*
 * Tests the repository against a real sqlite file in a temporary world folder, opened before each
 * test and shut down after it. Every read and write goes through inTransaction, which hands the
 * callback a connection and returns the callback's value. The tests cover upserts replacing rows
 * with the same key, lookups scoped by world, rollback when a callback throws, and the database
 * being unavailable after a failed start or a shutdown.
 */
package org.cybelor.pokefusion.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cybelor.pokefusion.db.model.FusionControllerRecord;
import org.cybelor.pokefusion.db.model.FusionInputRecord;
import org.cybelor.pokefusion.db.model.FusionMachineStateRecord;
import org.cybelor.pokefusion.db.model.FusionMachineStatus;
import org.cybelor.pokefusion.db.model.FusionOutputRecord;
import org.cybelor.pokefusion.service.FusionTransactionService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FusionRepositoryTest {
    private static final String WORLD = "minecraft:overworld";

    @TempDir
    Path worldRoot;

    /**
     * All three share one database object, so initialize and shutdown on it govern what the
     * repository and the transactions can reach.
     */
    private final FusionDatabase database = new FusionDatabase();
    private final FusionRepository repository = new FusionRepository(database);
    private final FusionTransactionService transactions = new FusionTransactionService(database);

    @BeforeEach
    void open() {
        database.initialize(worldRoot);
    }

    @AfterEach
    void close() {
        database.shutdown();
    }

    @Test
    void storesReplacesAndReadsBackEveryTable() throws SQLException {
        assertTrue(database.isAvailable());
        assertEquals("sqlite", database.getSettings().provider());
        assertTrue(Files.isRegularFile(worldRoot.resolve("cobblemonpokefusion.db")));

        FusionOutputRecord output = new FusionOutputRecord("c1", "r1", "fp", "owner", null, "{id:1}", true, 7L);
        FusionMachineStateRecord ready = new FusionMachineStateRecord("c1", WORLD, 42L, FusionMachineStatus.READY, 2, true, 7L);
        // The repeated controller, the second x1 input and the READY state after PARTIAL each
        // replace the earlier row with the same key.
        transactions.inTransaction(c -> {
            repository.upsertController(c, new FusionControllerRecord("c1", WORLD, 42L, 1L, 1L));
            repository.upsertController(c, new FusionControllerRecord("c1", WORLD, 42L, 5L, 9L));
            repository.upsertInput(c, input("z1", 3L, "pikachu"));
            repository.upsertInput(c, input("x1", 1L, "eevee"));
            repository.upsertInput(c, input("x1", 1L, "bulbasaur"));
            repository.upsertOutput(c, output);
            repository.upsertMachineState(c, new FusionMachineStateRecord("c1", WORLD, 42L, FusionMachineStatus.PARTIAL, 1, false, 6L));
            repository.upsertMachineState(c, ready);
            repository.upsertMachineState(c, new FusionMachineStateRecord("c2", "minecraft:the_nether", 43L, FusionMachineStatus.EMPTY, 0, false, 7L));
            return null;
        });

        transactions.inTransaction(c -> {
            // created_at keeps its first value on a repeated controller.
            assertEquals(new FusionControllerRecord("c1", WORLD, 42L, 1L, 9L),
                    repository.findControllerByOutputPos(c, WORLD, 42L).orElseThrow());
            // The same position in another world finds no controller.
            assertTrue(repository.findControllerByOutputPos(c, "minecraft:the_nether", 42L).isEmpty());

            // x1 comes before z1 and holds bulbasaur, the later of its two upserts.
            assertEquals(List.of(input("x1", 1L, "bulbasaur"), input("z1", 3L, "pikachu")),
                    repository.listInputsByController(c, "c1"));
            assertEquals(input("z1", 3L, "pikachu"), repository.findInputByControllerAndSide(c, "c1", "z1").orElseThrow());
            assertEquals(output, repository.findOutputByController(c, "c1").orElseThrow());
            assertEquals(ready, repository.findMachineState(c, "c1").orElseThrow());

            // c2's position is in another world, 44 has no row.
            assertEquals(Map.of(42L, ready), repository.findStatesForOutputPositions(c, WORLD, List.of(42L, 43L, 44L)));
            // An empty list of positions gives an empty map.
            assertTrue(repository.findStatesForOutputPositions(c, WORLD, List.of()).isEmpty());

            // Only the named side is removed; x1 stays until every input of the controller is
            // removed.
            repository.removeInput(c, "c1", "z1");
            assertEquals(List.of(input("x1", 1L, "bulbasaur")), repository.listInputsByController(c, "c1"));
            repository.removeInputsByController(c, "c1");
            repository.removeOutput(c, "c1");
            assertTrue(repository.listInputsByController(c, "c1").isEmpty());
            assertTrue(repository.findOutputByController(c, "c1").isEmpty());
            return null;
        });
    }

    @Test
    void samePositionsInAnotherWorldBelongToAnotherMachine() throws SQLException {
        String nether = "minecraft:the_nether";
        transactions.inTransaction(c -> {
            // Both worlds get a controller at position 42, with ids made distinct by the world
            // prefix.
            for (String world : List.of(WORLD, nether)) {
                String controllerId = world + ":42";
                repository.upsertController(c, new FusionControllerRecord(controllerId, world, 42L, 1L, 1L));
                repository.upsertInput(c, new FusionInputRecord(controllerId, "x1", 1L, "owner", null, "eevee", "eevee", "{}", 1L));
                repository.upsertMachineState(c, new FusionMachineStateRecord(controllerId, world, 42L, FusionMachineStatus.PARTIAL, 1, false, 1L));
            }
            return null;
        });
        transactions.inTransaction(c -> {
            assertEquals(nether + ":42", repository.findControllerByOutputPos(c, nether, 42L).orElseThrow().controllerId());
            assertEquals(1, repository.listInputsByController(c, nether + ":42").size());
            // The query for the nether returns only that world's state for position 42.
            assertEquals(Set.of(42L), repository.findStatesForOutputPositions(c, nether, List.of(42L)).keySet());
            return null;
        });
    }

    @Test
    void failingCallbackRollsBackItsWrites() throws SQLException {
        // The callback's IllegalStateException comes out as a SQLException, and the input written
        // before it is rolled back, as the empty list below shows.
        assertThrows(SQLException.class, () -> transactions.inTransaction(c -> {
            repository.upsertInput(c, input("x1", 1L, "eevee"));
            throw new IllegalStateException("fusion failed");
        }));
        assertTrue(transactions.inTransaction(c -> repository.listInputsByController(c, "c1")).isEmpty());
    }

    @Test
    void unusableLocationOrShutdownLeavesItUnavailable() throws Exception {
        Path blockedWorld = worldRoot.resolve("blocked");
        // A directory at the database file's path cannot be opened. Initializing there leaves the
        // database unavailable, and openConnection throws.
        Files.createDirectories(blockedWorld.resolve("cobblemonpokefusion.db"));
        FusionDatabase blocked = new FusionDatabase();
        blocked.initialize(blockedWorld);
        assertFalse(blocked.isAvailable());
        assertThrows(SQLException.class, blocked::openConnection);
        // A null world root also leaves it unavailable.
        blocked.initialize(null);
        assertFalse(blocked.isAvailable());

        // After shutdown, transactions fail with a SQLException; the @AfterEach shutdown then runs
        // a second time on the same object.
        database.shutdown();
        assertFalse(database.isAvailable());
        assertThrows(SQLException.class, () -> transactions.inTransaction(c -> null));
    }

    private static FusionInputRecord input(String side, long blockPos, String species) {
        // Every input belongs to controller c1, and its uuid is built from the side, so two sides
        // never share one.
        return new FusionInputRecord("c1", side, blockPos, "owner", "uuid-" + side, species, species, "{}", 5L);
    }
}
