/*
 * Pulls a species id out of serialized Pokemon text using regular expressions instead of parsing
 * the structure. It tries several key spellings in a fixed order and returns the first non-empty
 * match, or an empty string if none is found.
 */
package org.cybelor.pokefusion.logic;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FusionPokemonDataHelper {
    private static final Pattern SPECIES_ID_QUOTED = Pattern.compile("\"species_id\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern SPECIES_ID_CAMEL = Pattern.compile("\"speciesId\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern SPECIES_QUOTED = Pattern.compile("\"species\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern SPECIES_RESOURCE = Pattern.compile("\"resourceIdentifier\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern SPECIES_NAME = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]+)\"");
    /**
     * The last-resort pattern accepts an unquoted key and optional quotes around a value made of
     * letters, digits, underscores, colons, dots and hyphens.
     */
    private static final Pattern SPECIES_ID_PLAIN = Pattern.compile("species_id\\s*:\\s*\"?([a-zA-Z0-9_:.\\-]+)\"?");

    /**
     * Keys are tried in this order: species_id, speciesId, resourceIdentifier, species, name, then
     * unquoted species_id. For example, {"name":"n","species":"s"} returns s. Each pattern takes
     * its first match anywhere in the text, including inside nested objects.
     */
    public String extractSpeciesId(String pokemonNbt) {
        if (pokemonNbt == null) {
            return "";
        }
        String raw = pokemonNbt.trim();
        if (raw.isEmpty()) {
            return "";
        }

        String value = find(raw, SPECIES_ID_QUOTED);
        if (!value.isEmpty()) {
            return value;
        }

        value = find(raw, SPECIES_ID_CAMEL);
        if (!value.isEmpty()) {
            return value;
        }

        value = find(raw, SPECIES_RESOURCE);
        if (!value.isEmpty()) {
            return value;
        }

        value = find(raw, SPECIES_QUOTED);
        if (!value.isEmpty()) {
            return value;
        }

        value = find(raw, SPECIES_NAME);
        if (!value.isEmpty()) {
            return value;
        }

        return find(raw, SPECIES_ID_PLAIN);
    }

    private String find(String value, Pattern pattern) {
        Matcher matcher = pattern.matcher(value);
        if (!matcher.find()) {
            return "";
        }
        String extracted = matcher.group(1);
        // The match is trimmed, so spaces just inside the quotes are dropped.
        return extracted == null ? "" : extracted.trim();
    }
}
