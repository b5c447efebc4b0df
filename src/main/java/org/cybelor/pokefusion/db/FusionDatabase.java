package org.cybelor.pokefusion.db;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The SQLite file in the world folder. It holds no open connection: every caller gets a fresh one
 * and closes it, so shutdown only has to stop handing them out.
 */
public final class FusionDatabase {
    public static final String FILE_NAME = "cobblemonpokefusion.db";

    private final FusionDatabaseDialect dialect = new SqliteFusionDatabaseDialect();
    private volatile FusionDatabaseSettings settings;
    private volatile boolean available;

    /**
     * Opens the database file and creates the schema. Any failure leaves the database unavailable
     * and throws nothing, since the caller runs the mod in degraded mode instead.
     */
    public void initialize(Path worldRoot) {
        available = false;
        settings = null;
        if (worldRoot == null) {
            return;
        }
        try {
            FusionDatabaseSettings candidate = new FusionDatabaseSettings(
                    "sqlite",
                    "jdbc:sqlite:" + worldRoot.resolve(FILE_NAME).toAbsolutePath()
            );
            try (Connection connection = DriverManager.getConnection(candidate.jdbcUrl());
                 Statement statement = connection.createStatement()) {
                for (String sql : dialect.schemaSql()) {
                    statement.execute(sql);
                }
            }
            settings = candidate;
            available = true;
        } catch (SQLException | RuntimeException exception) {
            // Left unavailable; the caller logs degraded mode.
        }
    }

    public boolean isAvailable() {
        return available;
    }

    public FusionDatabaseSettings getSettings() {
        return settings;
    }

    public FusionDatabaseDialect dialect() {
        return dialect;
    }

    /**
     * Returns a new connection that the caller closes.
     */
    public Connection openConnection() throws SQLException {
        FusionDatabaseSettings current = settings;
        if (!available || current == null) {
            throw new SQLException("Fusion database is not available");
        }
        return DriverManager.getConnection(current.jdbcUrl());
    }

    public void shutdown() {
        available = false;
    }
}
