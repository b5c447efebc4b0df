// Stand-in for Cobblemon's PokemonProperties: a parsed spec "<species> level=N hp_iv=N ... shiny form=X" that creates Pokemon.
package com.cobblemon.mod.common.api.pokemon;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.IVs;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import net.minecraft.server.level.ServerPlayer;

public final class PokemonProperties {
    public static final Companion Companion = new Companion();
    private Species species;
    private FormData form;
    private Integer level;
    private Boolean shiny;
    private final Map<Stats, Integer> ivs = new EnumMap<>(Stats.class);

    private PokemonProperties() {
    }

    /** Kotlin's companion object: the static side. */
    public static final class Companion {
        private Companion() {
        }

        /**
         * Tokens split on spaces: a bare first word (or species=X) is the species, optionally
         * namespaced; "shiny" alone is shiny=true; other keys are ignored as Cobblemon keeps them
         * as custom properties. An unknown species, form or a bad number throws.
         */
        public PokemonProperties parse(String spec) {
            PokemonProperties properties = new PokemonProperties();
            String formName = null;
            for (String token : spec.trim().split("\\s+")) {
                int equals = token.indexOf('=');
                String key = (equals < 0 ? token : token.substring(0, equals)).toLowerCase(Locale.ROOT);
                String value = equals < 0 ? null : token.substring(equals + 1);
                if (token.isEmpty()) {
                    continue;
                } else if (value == null && key.equals("shiny")) {
                    properties.shiny = true;
                } else if (value == null && properties.species == null) {
                    properties.species = species(token);
                } else if (value == null) {
                    continue;
                } else if (key.equals("species")) {
                    properties.species = species(value);
                } else if (key.equals("level")) {
                    properties.level = number(key, value, 1, Pokemon.MAX_LEVEL);
                } else if (key.equals("shiny")) {
                    properties.shiny = bool(value);
                } else if (key.equals("form")) {
                    formName = value;
                } else if (key.endsWith("_iv")) {
                    Stats stat = stat(key.substring(0, key.length() - 3));
                    if (stat != null) {
                        properties.ivs.put(stat, number(key, value, 0, IVs.MAX_VALUE));
                    }
                }
            }
            // Cobblemon's own parse keeps the species as plain text without looking it up and
            // leaves an unreadable level unset. This stub instead resolves species and form and
            // range-checks numbers while parsing.
            if (properties.species == null) {
                throw new IllegalArgumentException("No species in spec: " + spec);
            }
            if (formName != null) {
                properties.form = properties.species.getFormByName(formName);
                if (properties.form == null) {
                    throw new IllegalArgumentException("Unknown form " + formName + " of " + properties.species.getName());
                }
            }
            return properties;
        }

        private static Species species(String name) {
            String lower = name.toLowerCase(Locale.ROOT);
            if (lower.contains(":") && !lower.startsWith("cobblemon:")) {
                throw new IllegalArgumentException("Unknown species: " + name);
            }
            Species species = PokemonSpecies.getByName(lower.substring(lower.indexOf(':') + 1));
            if (species == null) {
                throw new IllegalArgumentException("Unknown species: " + name);
            }
            return species;
        }

        private static int number(String key, String value, int min, int max) {
            int parsed;
            try {
                parsed = Integer.parseInt(value);
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException("Bad number for " + key + ": " + value);
            }
            if (parsed < min || parsed > max) {
                throw new IllegalArgumentException(key + " must be " + min + ".." + max + ": " + value);
            }
            return parsed;
        }

        private static boolean bool(String value) {
            return switch (value.toLowerCase(Locale.ROOT)) {
                case "true", "yes" -> true;
                case "false", "no" -> false;
                default -> throw new IllegalArgumentException("Bad value for shiny: " + value);
            };
        }

        private static Stats stat(String name) {
            for (Stats stat : Stats.values()) {
                if (stat.name().equalsIgnoreCase(name)) {
                    return stat;
                }
            }
            return null;
        }
    }

    /** A new Pokemon with these properties; unset level is 1, unset IVs are rolled. */
    public Pokemon create(ServerPlayer player) {
        Pokemon pokemon = new Pokemon();
        pokemon.setSpecies(species);
        if (form != null) {
            pokemon.setForm(form);
        }
        pokemon.setLevel(level == null ? 1 : level);
        ivs.forEach(pokemon::setIV);
        if (shiny != null) {
            pokemon.setShiny(shiny);
        }
        return pokemon.initialize();
    }
}
