/*
 * Runs a callback on one newly opened connection with auto-commit off, commits when it succeeds
 * and rolls back when it throws, resets the previous auto-commit flag after the commit or
 * rollback, and lets try-with-resources close the connection.
 */
package org.cybelor.pokefusion.service;

import java.sql.Connection;
import java.sql.SQLException;

import org.cybelor.pokefusion.db.FusionDatabase;

public final class FusionTransactionService {
    private final FusionDatabase database;

    public FusionTransactionService(FusionDatabase database) {
        this.database = database;
    }

    public <T> T inTransaction(SqlTransaction<T> callback) throws SQLException {
        try (Connection connection = database.openConnection()) {
            boolean oldAutoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                T result = callback.execute(connection);
                connection.commit();
                connection.setAutoCommit(oldAutoCommit);
                return result;
            } catch (Exception e) {
                connection.rollback();
                connection.setAutoCommit(oldAutoCommit);
                // Other exceptions are wrapped, so callers only need to catch SQLException.
                throw e instanceof SQLException sqlException ? sqlException : new SQLException(e);
            }
        }
    }

    @FunctionalInterface
    public interface SqlTransaction<T> {
        T execute(Connection connection) throws Exception;
    }
}
