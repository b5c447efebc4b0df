/*
 * Maps the fusion controller, input, output and machine state tables to records and back, always
 * on a connection the caller passes in and closes. Every public method goes through query or
 * update, and both hand their SQL and arguments to prepare, which binds the arguments by position
 * in the order given. So the argument order in each upsert must match the column order of the
 * dialect's statement. Reads append a where clause to one of the fixed select prefixes, and the
 * row mappers read the columns back by name. Booleans are stored as 1 or 0 and the machine status
 * as its enum name, and the mappers reverse both.
 */
package org.cybelor.pokefusion.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.cybelor.pokefusion.db.model.FusionControllerRecord;
import org.cybelor.pokefusion.db.model.FusionInputRecord;
import org.cybelor.pokefusion.db.model.FusionMachineStateRecord;
import org.cybelor.pokefusion.db.model.FusionMachineStatus;
import org.cybelor.pokefusion.db.model.FusionOutputRecord;

/**
 * Reads and writes the fusion tables on the caller's connection, so the caller's transaction
 * covers every call. Writes use the dialect's statements; reads bind every value as a parameter.
 */
public final class FusionRepository {
    /**
     * Select prefixes that each lookup appends its where clause to. Their column names are the
     * ones the row mappers read by name, so adding a column means changing both the prefix and its
     * mapper.
     */
    private static final String CONTROLLER_COLUMNS =
            "select controller_id, world_id, output_pos_long, created_at, updated_at from fusion_controller";
    private static final String INPUT_COLUMNS =
            "select controller_id, side, block_pos_long, owner_uuid, pokemon_uuid, species_id, input_spec, pokemon_nbt, updated_at from fusion_input";
    private static final String OUTPUT_COLUMNS =
            "select controller_id, recipe_id, fingerprint, owner_uuid, pokemon_uuid, pokemon_nbt, claimed, updated_at from fusion_output";
    private static final String STATE_COLUMNS =
            "select controller_id, world_id, output_pos_long, machine_status, input_count, has_output, updated_at from fusion_machine_state";

    /**
     * Used only to reach the dialect for write statements; connections always come from the
     * caller.
     */
    private final FusionDatabase database;

    public FusionRepository(FusionDatabase database) {
        this.database = database;
    }

    /**
     * The query has no order by, so if several rows shared a world and position, this code does
     * not fix which one first returns.
     */
    public Optional<FusionControllerRecord> findControllerByOutputPos(Connection connection, String worldId, long outputPosLong) throws SQLException {
        return first(query(connection, CONTROLLER_COLUMNS + " where world_id = ? and output_pos_long = ?",
                FusionRepository::controller, worldId, outputPosLong));
    }

    public void upsertController(Connection connection, FusionControllerRecord record) throws SQLException {
        // Bound in the order the dialect's upsert expects: id, world, output position, created
        // time, updated time.
        update(connection, database.dialect().upsertControllerSql(), record.controllerId(), record.worldId(),
                record.outputPosLong(), record.createdAt(), record.updatedAt());
    }

    public List<FusionInputRecord> listInputsByController(Connection connection, String controllerId) throws SQLException {
        // Rows come sorted by the side text, so an "x1" input comes before a "y1" input.
        return query(connection, INPUT_COLUMNS + " where controller_id = ? order by side", FusionRepository::input, controllerId);
    }

    public Optional<FusionInputRecord> findInputByControllerAndSide(Connection connection, String controllerId, String side) throws SQLException {
        return first(query(connection, INPUT_COLUMNS + " where controller_id = ? and side = ?",
                FusionRepository::input, controllerId, side));
    }

    public void upsertInput(Connection connection, FusionInputRecord record) throws SQLException {
        // Nine values, bound to parameters 1 to 9 in exactly this order.
        update(connection, database.dialect().upsertInputSql(), record.controllerId(), record.side(), record.blockPosLong(),
                record.ownerUuid(), record.pokemonUuid(), record.speciesId(), record.inputSpec(), record.pokemonNbt(),
                record.updatedAt());
    }

    public void removeInput(Connection connection, String controllerId, String side) throws SQLException {
        // update discards the affected-row count, so a call that changes no row returns normally.
        update(connection, database.dialect().deleteInputSql(), controllerId, side);
    }

    public void removeInputsByController(Connection connection, String controllerId) throws SQLException {
        update(connection, database.dialect().deleteInputsByControllerSql(), controllerId);
    }

    public Optional<FusionOutputRecord> findOutputByController(Connection connection, String controllerId) throws SQLException {
        return first(query(connection, OUTPUT_COLUMNS + " where controller_id = ?", FusionRepository::output, controllerId));
    }

    public void upsertOutput(Connection connection, FusionOutputRecord record) throws SQLException {
        // claimed is written as 1 or 0; output() turns it back into a boolean with != 0.
        update(connection, database.dialect().upsertOutputSql(), record.controllerId(), record.recipeId(),
                record.fingerprint(), record.ownerUuid(), record.pokemonUuid(), record.pokemonNbt(),
                record.claimed() ? 1 : 0, record.updatedAt());
    }

    public void removeOutput(Connection connection, String controllerId) throws SQLException {
        update(connection, database.dialect().deleteOutputSql(), controllerId);
    }

    public Optional<FusionMachineStateRecord> findMachineState(Connection connection, String controllerId) throws SQLException {
        return first(query(connection, STATE_COLUMNS + " where controller_id = ?", FusionRepository::machineState, controllerId));
    }

    public void upsertMachineState(Connection connection, FusionMachineStateRecord record) throws SQLException {
        // The status is stored by enum name and read back with valueOf. Renaming a
        // FusionMachineStatus constant makes rows saved under the old name throw
        // IllegalArgumentException when loaded.
        update(connection, database.dialect().upsertMachineStateSql(), record.controllerId(), record.worldId(),
                record.outputPosLong(), record.machineStatus().name(), record.inputCount(),
                record.hasOutput() ? 1 : 0, record.updatedAt());
    }

    /**
     * Looks up the states of many chambers of one world in a single query, keyed by output position.
     */
    public Map<Long, FusionMachineStateRecord> findStatesForOutputPositions(Connection connection, String worldId, List<Long> outputPosLongs) throws SQLException {
        // A null or empty list returns a new, mutable, empty map without touching the connection.
        // This also means no "in ()" clause is ever built.
        if (outputPosLongs == null || outputPosLongs.isEmpty()) {
            return new HashMap<>();
        }
        // One placeholder per position; the positions themselves are bound, never concatenated.
        Object[] params = new Object[outputPosLongs.size() + 1];
        // The world id takes parameter 1, so each position is shifted one place along.
        params[0] = worldId;
        for (int i = 0; i < outputPosLongs.size(); i++) {
            params[i + 1] = outputPosLongs.get(i);
        }
        // Example: three positions give "?, ?, ?", and params is {worldId, p0, p1, p2}. A position
        // repeated in the list only adds a repeated placeholder.
        String placeholders = String.join(", ", Collections.nCopies(outputPosLongs.size(), "?"));
        Map<Long, FusionMachineStateRecord> states = new HashMap<>();
        for (FusionMachineStateRecord state : query(connection,
                STATE_COLUMNS + " where world_id = ? and output_pos_long in (" + placeholders + ")",
                FusionRepository::machineState, params)) {
            // The map is keyed by the stored output position. Positions with no row are absent
            // from the result, and a later row with the same position replaces an earlier one.
            states.put(state.outputPosLong(), state);
        }
        return states;
    }

    /**
     * The statement is closed even when executeUpdate throws, and the exception reaches the
     * caller, whose transaction decides what to roll back.
     */
    private static void update(Connection connection, String sql, Object... params) throws SQLException {
        try (PreparedStatement statement = prepare(connection, sql, params)) {
            statement.executeUpdate();
        }
    }

    /**
     * All rows are mapped before returning, so the result set and statement are already closed. A
     * mapper exception propagates only after both are closed.
     */
    private static <T> List<T> query(Connection connection, String sql, RowMapper<T> mapper, Object... params) throws SQLException {
        List<T> rows = new ArrayList<>();
        try (PreparedStatement statement = prepare(connection, sql, params);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                rows.add(mapper.map(resultSet));
            }
        }
        return rows;
    }

    /**
     * JDBC parameters count from 1, hence i + 1. If binding fails, the statement is closed here
     * before rethrowing, because the caller's try-with-resources never receives it.
     */
    private static PreparedStatement prepare(Connection connection, String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        try {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            return statement;
        } catch (SQLException exception) {
            statement.close();
            throw exception;
        }
    }

    /**
     * Takes the first mapped row, or empty when none matched.
     */
    private static <T> Optional<T> first(List<T> rows) {
        return rows.isEmpty() ? Optional.empty() : Optional.of(rows.get(0));
    }

    private static FusionControllerRecord controller(ResultSet row) throws SQLException {
        return new FusionControllerRecord(row.getString("controller_id"), row.getString("world_id"),
                row.getLong("output_pos_long"), row.getLong("created_at"), row.getLong("updated_at"));
    }

    private static FusionInputRecord input(ResultSet row) throws SQLException {
        return new FusionInputRecord(row.getString("controller_id"), row.getString("side"), row.getLong("block_pos_long"),
                row.getString("owner_uuid"), row.getString("pokemon_uuid"), row.getString("species_id"),
                row.getString("input_spec"), row.getString("pokemon_nbt"), row.getLong("updated_at"));
    }

    private static FusionOutputRecord output(ResultSet row) throws SQLException {
        return new FusionOutputRecord(row.getString("controller_id"), row.getString("recipe_id"), row.getString("fingerprint"),
                row.getString("owner_uuid"), row.getString("pokemon_uuid"), row.getString("pokemon_nbt"),
                row.getInt("claimed") != 0, row.getLong("updated_at"));
    }

    /**
     * valueOf throws if the stored status text names no constant.
     */
    private static FusionMachineStateRecord machineState(ResultSet row) throws SQLException {
        return new FusionMachineStateRecord(row.getString("controller_id"), row.getString("world_id"),
                row.getLong("output_pos_long"), FusionMachineStatus.valueOf(row.getString("machine_status")),
                row.getInt("input_count"), row.getInt("has_output") != 0, row.getLong("updated_at"));
    }

    /**
     * A mapper type of its own, because java.util.function.Function cannot throw the checked
     * SQLException.
     */
    @FunctionalInterface
    private interface RowMapper<T> {
        T map(ResultSet row) throws SQLException;
    }
}
