package org.cybelor.pokefusion.db;

/**
 * What the database was opened with: the provider name that gets logged and the JDBC URL every
 * connection is opened from.
 */
public record FusionDatabaseSettings(String provider, String jdbcUrl) {
}
