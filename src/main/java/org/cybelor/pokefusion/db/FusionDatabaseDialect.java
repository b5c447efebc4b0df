package org.cybelor.pokefusion.db;

/**
 * The SQL a database backend supplies: the schema, run on every start, and the write statements
 * the repository binds in column order.
 */
public interface FusionDatabaseDialect {
    String[] schemaSql();

    String upsertControllerSql();

    String upsertInputSql();

    String upsertOutputSql();

    String upsertMachineStateSql();

    String deleteInputSql();

    String deleteOutputSql();

    String deleteInputsByControllerSql();
}
