/*
 * Supplies the SQLite statements for the fusion store as fixed strings. The schema has four tables
 * keyed by controller_id: controllers, per-side inputs, one output per controller, and a
 * machine-state summary. Each upsert either inserts a row or overwrites the existing row for its
 * key. The deletes remove rows by controller and side. Every statement uses positional ?
 * parameters, which callers must bind in the order of the column list. The schema statements have
 * to run before any upsert or delete, since those statements assume the tables exist.
 */
package org.cybelor.pokefusion.db;

/**
 * Holds no fields, so every call returns the same text and one instance can serve any number of
 * callers.
 */
public final class SqliteFusionDatabaseDialect implements FusionDatabaseDialect {
    @Override
    public String[] schemaSql() {
        // The "if not exists" clauses make the schema safe to run on every start. Output and
        // input positions are unique within one world_id or controller_id, not across worlds.
        return new String[] {
                """
                create table if not exists fusion_controller (
                  controller_id text primary key,
                  world_id text not null,
                  output_pos_long integer not null,
                  created_at integer not null,
                  updated_at integer not null,
                  unique (world_id, output_pos_long)
                );
                """,
                """
                create table if not exists fusion_input (
                  controller_id text not null,
                  side text not null,
                  block_pos_long integer not null,
                  owner_uuid text,
                  pokemon_uuid text,
                  species_id text not null,
                  input_spec text not null,
                  pokemon_nbt text not null,
                  updated_at integer not null,
                  primary key (controller_id, side),
                  unique (controller_id, block_pos_long)
                );
                """,
                """
                create table if not exists fusion_output (
                  controller_id text primary key,
                  recipe_id text not null,
                  fingerprint text not null,
                  owner_uuid text,
                  pokemon_uuid text,
                  pokemon_nbt text not null,
                  claimed integer not null default 0,
                  updated_at integer not null
                );
                """,
                """
                create table if not exists fusion_machine_state (
                  controller_id text primary key,
                  world_id text not null,
                  output_pos_long integer not null,
                  machine_status text not null,
                  input_count integer not null,
                  has_output integer not null,
                  updated_at integer not null,
                  unique (world_id, output_pos_long)
                );
                """
        };
    }

    @Override
    public String upsertControllerSql() {
        // On a repeated controller_id, created_at keeps its first value and only world, position
        // and updated_at change. A clash on (world_id, output_pos_long) with a different
        // controller_id is not covered by this conflict target, so the insert fails.
        return """
                insert into fusion_controller (controller_id, world_id, output_pos_long, created_at, updated_at)
                values (?, ?, ?, ?, ?)
                on conflict(controller_id) do update set
                world_id = excluded.world_id,
                output_pos_long = excluded.output_pos_long,
                updated_at = excluded.updated_at
                """;
    }

    @Override
    public String upsertInputSql() {
        // There is one row per (controller_id, side), and storing a side again replaces every
        // column. block_pos_long is also unique per controller, so two sides cannot share a block.
        return """
                insert into fusion_input (controller_id, side, block_pos_long, owner_uuid, pokemon_uuid, species_id, input_spec, pokemon_nbt, updated_at)
                values (?, ?, ?, ?, ?, ?, ?, ?, ?)
                on conflict(controller_id, side) do update set
                block_pos_long = excluded.block_pos_long,
                owner_uuid = excluded.owner_uuid,
                pokemon_uuid = excluded.pokemon_uuid,
                species_id = excluded.species_id,
                input_spec = excluded.input_spec,
                pokemon_nbt = excluded.pokemon_nbt,
                updated_at = excluded.updated_at
                """;
    }

    /**
     * Keeps one row per controller_id, and a new write replaces every column, claimed included.
     * Writing an output again with claimed false therefore turns a claimed row back into an
     * unclaimed one. The column default of 0 never applies here, because this insert always
     * supplies claimed.
     */
    @Override
    public String upsertOutputSql() {
        return """
                insert into fusion_output (controller_id, recipe_id, fingerprint, owner_uuid, pokemon_uuid, pokemon_nbt, claimed, updated_at)
                values (?, ?, ?, ?, ?, ?, ?, ?)
                on conflict(controller_id) do update set
                recipe_id = excluded.recipe_id,
                fingerprint = excluded.fingerprint,
                owner_uuid = excluded.owner_uuid,
                pokemon_uuid = excluded.pokemon_uuid,
                pokemon_nbt = excluded.pokemon_nbt,
                claimed = excluded.claimed,
                updated_at = excluded.updated_at
                """;
    }

    /**
     * The conflict target is controller_id only, but the table is also unique on (world_id,
     * output_pos_long). A second controller_id at an occupied world position makes the insert
     * fail, as with fusion_controller. input_count and has_output are stored as plain integers.
     */
    @Override
    public String upsertMachineStateSql() {
        return """
                insert into fusion_machine_state (controller_id, world_id, output_pos_long, machine_status, input_count, has_output, updated_at)
                values (?, ?, ?, ?, ?, ?, ?)
                on conflict(controller_id) do update set
                world_id = excluded.world_id,
                output_pos_long = excluded.output_pos_long,
                machine_status = excluded.machine_status,
                input_count = excluded.input_count,
                has_output = excluded.has_output,
                updated_at = excluded.updated_at
                """;
    }

    /**
     * Removes a single side of one controller. If no row matches, SQLite deletes nothing and
     * reports no error.
     */
    @Override
    public String deleteInputSql() {
        return "delete from fusion_input where controller_id = ? and side = ?";
    }

    /**
     * Drops the controller's single output row, claimed or not.
     */
    @Override
    public String deleteOutputSql() {
        return "delete from fusion_output where controller_id = ?";
    }

    /**
     * Clears every side of one controller in one statement, so callers need not know which sides
     * exist.
     */
    @Override
    public String deleteInputsByControllerSql() {
        return "delete from fusion_input where controller_id = ?";
    }
}
