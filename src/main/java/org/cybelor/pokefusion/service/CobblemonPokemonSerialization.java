/*
 * Converts Cobblemon Pokemon to and from SNBT text, builds Pokemon from property spec strings, and
 * derives the species id and input spec that describe a party Pokemon. Failures in NBT handling
 * and spec parsing are caught and reported as empty results rather than thrown.
 * createPokemonForResult tries up to three ways to build a Pokemon: the spec as given, the spec
 * with the leading species' namespace stripped, and finally the bare species at a clamped level.
 * Levels are kept within 1 to 100, both in spec overrides and in derived specs.
 */
package org.cybelor.pokefusion.service;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class CobblemonPokemonSerialization {
    /**
     * Writes the Pokemon into a fresh CompoundTag using the player's level registry access and
     * returns its SNBT string; null inputs or any exception yield empty.
     */
    public Optional<String> serializePokemon(ServerPlayer player, Pokemon pokemon) {
        if (player == null || pokemon == null) {
            return Optional.empty();
        }

        try {
            CompoundTag nbt = pokemon.saveToNBT(player.serverLevel().registryAccess(), new CompoundTag());
            return Optional.of(nbt.toString());
        } catch (Exception exception) {
            return Optional.empty();
        }
    }

    /**
     * Parses SNBT with TagParser into a new Pokemon; a result without a species is rejected, and
     * parse errors and other exceptions both yield empty.
     */
    public Optional<Pokemon> deserializePokemon(ServerPlayer player, String pokemonNbt) {
        if (player == null || pokemonNbt == null || pokemonNbt.isBlank()) {
            return Optional.empty();
        }

        try {
            CompoundTag compound = TagParser.parseTag(pokemonNbt);
            Pokemon pokemon = new Pokemon();
            pokemon.loadFromNBT(player.serverLevel().registryAccess(), compound);
            if (pokemon.getSpecies() == null) {
                return Optional.empty();
            }

            return Optional.of(pokemon);
        } catch (CommandSyntaxException exception) {
            return Optional.empty();
        } catch (Exception exception) {
            return Optional.empty();
        }
    }

    /**
     * A given level is clamped and written into the spec as level=N before any attempt: level 150
     * with "cobblemon:pikachu shiny" becomes "cobblemon:pikachu shiny level=100", which is tried
     * as is and then as "pikachu shiny level=100". If both fail, only the bare species is created
     * at level 100 and the other properties are lost; with no level the fallback uses level 1.
     */
    public Optional<Pokemon> createPokemonForResult(ServerPlayer player, String resultSpec, Integer level) {
        if (player == null) {
            return Optional.empty();
        }

        String spec = sanitizeSpec(resultSpec);
        if (spec.isEmpty()) {
            return Optional.empty();
        }

        if (level != null) {
            spec = applySpecOverride(spec, "level", Integer.toString(clampLevel(level)));
        }

        // Try the full spec, then without the species namespace, then the bare species
        Optional<Pokemon> fromSpec = createFromSpec(player, spec);
        if (fromSpec.isPresent()) {
            return fromSpec;
        }

        String deNamespacedSpec = denamespacePrimarySpecies(spec);
        // Skips the second attempt when stripping changed nothing, so the same spec is not parsed
        // twice.
        if (!deNamespacedSpec.equals(spec)) {
            fromSpec = createFromSpec(player, deNamespacedSpec);
            if (fromSpec.isPresent()) {
                return fromSpec;
            }
        }

        String fallbackSpecies = extractPrimarySpeciesToken(spec);
        Species species = resolveSpecies(fallbackSpecies);
        if (species == null) {
            return Optional.empty();
        }

        int safeLevel = clampLevel(level == null ? 1 : level);

        try {
            Pokemon pokemon = species.create(safeLevel);
            if (pokemon == null) {
                return Optional.empty();
            }

            // Only this species fallback path calls initialize(); Pokemon built from a parsed spec
            // are returned as created.
            pokemon.initialize();
            return Optional.of(pokemon);
        } catch (Exception exception) {
            return Optional.empty();
        }
    }

    /**
     * Parses the spec into PokemonProperties and creates a Pokemon for the player; blank specs,
     * null results and parse or creation exceptions all give empty.
     */
    private Optional<Pokemon> createFromSpec(ServerPlayer player, String spec) {
        if (spec == null || spec.isBlank()) {
            return Optional.empty();
        }

        try {
            PokemonProperties properties = PokemonProperties.Companion.parse(spec);
            Pokemon pokemon = properties.create(player);
            if (pokemon == null) {
                return Optional.empty();
            }

            return Optional.of(pokemon);
        } catch (Exception exception) {
            return Optional.empty();
        }
    }

    /**
     * Prefers the species resource identifier, lowercased; if it is null, the name is prefixed
     * with cobblemon:, so " Pikachu " becomes "cobblemon:pikachu". An empty result makes the party
     * adapter treat the Pokemon as unreadable.
     */
    public String extractSpeciesId(Pokemon pokemon) {
        if (pokemon == null || pokemon.getSpecies() == null) {
            return "";
        }

        ResourceLocation identifier = pokemon.getSpecies().getResourceIdentifier();
        if (identifier != null) {
            return identifier.toString().toLowerCase(Locale.ROOT);
        }

        String name = pokemon.getSpecies().getName();
        if (name == null || name.isBlank()) {
            return "";
        }

        return "cobblemon:" + name.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Joins form, level and aspects with spaces: a level 25 Pokemon in form "Alola" with aspect
     * "alolan" and shiny set gives "form:alola level:25 aspect:alolan aspect:shiny". A null
     * Pokemon gives just "default".
     */
    public String deriveInputSpec(Pokemon pokemon) {
        List<String> parts = new ArrayList<>();
        parts.add(deriveFormInputSpec(pokemon));

        if (pokemon != null) {
            parts.add("level:" + clampLevel(pokemon.getLevel()));
        }

        for (String aspect : deriveInputAspects(pokemon)) {
            parts.add("aspect:" + aspect);
        }

        return String.join(" ", parts);
    }

    /**
     * Form names normal, base and standard, in any case, collapse to "default" just like a missing
     * form, so all of them share one token.
     */
    private String deriveFormInputSpec(Pokemon pokemon) {
        if (pokemon == null || pokemon.getForm() == null) {
            return "default";
        }

        String formName = pokemon.getForm().getName();
        if (formName == null || formName.isBlank()) {
            return "default";
        }

        String normalized = formName.trim().toLowerCase(Locale.ROOT);
        if ("normal".equals(normalized) || "base".equals(normalized) || "standard".equals(normalized)) {
            return "default";
        }

        return "form:" + normalized;
    }

    /**
     * LinkedHashSet keeps the aspects in their order and drops duplicates after normalization, so
     * "Shiny" and "shiny" appear once, and shiny is added only if not already there. If reading
     * the aspects throws, whatever was collected so far is kept.
     */
    private Set<String> deriveInputAspects(Pokemon pokemon) {
        Set<String> aspects = new LinkedHashSet<>();
        if (pokemon == null) {
            return aspects;
        }

        try {
            for (String aspect : pokemon.getAspects()) {
                String normalized = normalizeAspect(aspect);
                if (!normalized.isEmpty()) {
                    aspects.add(normalized);
                }
            }
        } catch (Exception ignored) {
        }

        if (pokemon.getShiny()) {
            aspects.add("shiny");
        }

        return aspects;
    }

    private String normalizeAspect(String aspect) {
        if (aspect == null) {
            return "";
        }

        return aspect.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Tries an identifier lookup first, adding the cobblemon namespace when there is no colon,
     * then looks up by the normalized name; "Eevee" is tried as cobblemon:eevee, then by name
     * eevee. Blank input gives null.
     */
    private Species resolveSpecies(String speciesId) {
        if (speciesId == null || speciesId.isBlank()) {
            return null;
        }

        String normalized = speciesId.trim().toLowerCase(Locale.ROOT);

        ResourceLocation identifier;
        if (normalized.indexOf(':') < 0) {
            identifier = ResourceLocation.tryParse("cobblemon:" + normalized);
        } else {
            identifier = ResourceLocation.tryParse(normalized);
        }

        if (identifier != null) {
            Species byIdentifier = PokemonSpecies.getByIdentifier(identifier);
            if (byIdentifier != null) {
                return byIdentifier;
            }
        }

        return PokemonSpecies.getByName(normalized);
    }

    private String sanitizeSpec(String spec) {
        if (spec == null) {
            return "";
        }
        return spec.trim();
    }

    /**
     * Rebuilds the spec token by token, matching the key prefix without regard to case: the first
     * key= token is replaced, later ones are dropped, and the token is appended if none existed.
     * "pikachu LEVEL=5 level=7" with value 10 gives "pikachu level=10". Runs of whitespace
     * collapse to single spaces.
     */
    private String applySpecOverride(String spec, String key, String value) {
        String safeSpec = sanitizeSpec(spec);
        String safeValue = sanitizeSpec(value);
        if (safeSpec.isEmpty() || safeValue.isEmpty()) {
            return safeSpec;
        }

        String token = key + "=" + safeValue;
        String prefix = key + "=";

        // Replace the first existing key=... token, drop any duplicates, append if missing
        StringBuilder rebuilt = new StringBuilder();
        boolean replaced = false;
        for (String part : safeSpec.split("\\s+")) {
            if (part.isBlank()) {
                continue;
            }
            if (part.regionMatches(true, 0, prefix, 0, prefix.length())) {
                if (!replaced) {
                    appendSpecPart(rebuilt, token);
                    replaced = true;
                }
            } else {
                appendSpecPart(rebuilt, part);
            }
        }

        if (!replaced) {
            appendSpecPart(rebuilt, token);
        }

        return rebuilt.toString();
    }

    /**
     * Strips the namespace only when the first token has a colon and no equals sign:
     * "cobblemon:pikachu shiny" becomes "pikachu shiny", while a leading "level=5" or an empty
     * remainder after the colon leaves the spec unchanged.
     */
    private String denamespacePrimarySpecies(String spec) {
        String safeSpec = sanitizeSpec(spec);
        if (safeSpec.isEmpty()) {
            return safeSpec;
        }

        String[] parts = safeSpec.split("\\s+");
        if (parts.length == 0) {
            return safeSpec;
        }

        String head = parts[0];
        if (head.contains("=") || head.indexOf(':') < 0) {
            return safeSpec;
        }

        String replacement = head.substring(head.indexOf(':') + 1);
        if (replacement.isBlank()) {
            return safeSpec;
        }

        parts[0] = replacement;
        return String.join(" ", parts);
    }

    /**
     * Returns the first token as the fallback species, or empty when the spec starts with a
     * key=value property, in which case resolveSpecies finds nothing.
     */
    private String extractPrimarySpeciesToken(String spec) {
        String safeSpec = sanitizeSpec(spec);
        if (safeSpec.isEmpty()) {
            return "";
        }

        String[] parts = safeSpec.split("\\s+");
        if (parts.length == 0) {
            return "";
        }

        String head = sanitizeSpec(parts[0]);
        if (head.contains("=")) {
            return "";
        }

        return head;
    }

    private void appendSpecPart(StringBuilder builder, String part) {
        if (builder.length() > 0) {
            builder.append(' ');
        }
        builder.append(part);
    }

    /**
     * Keeps levels in 1..100, e.g. 0 becomes 1 and 250 becomes 100.
     */
    private int clampLevel(int level) {
        return Math.max(1, Math.min(100, level));
    }
}
