/*
 * Computes a scale modifier that sizes a Pokémon relative to Squirtle's base scale, and apply sets
 * that modifier on the Pokémon. The value is Squirtle's base scale divided by the form's base
 * scale, halved, multiplied by a factor chosen from the form's height (or the species height), and
 * clamped to the range 0.05 to 20. Squirtle's base scale is read from the species registry and
 * cached in a static volatile field after the first lookup.
 */
package org.cybelor.pokefusion.service;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

public final class PokemonSquirtleScaleAdapter {
    private static final String TARGET_SPECIES_NAME = "squirtle";
    private static final float DEFAULT_TARGET_BASE_SCALE = 1f;
    private static final float DEFAULT_SCALE_MODIFIER = 1f;
    private static final float DEFAULT_HEIGHT_DECIMETERS = 10f;
    private static final float GLOBAL_SCALE_REDUCTION_FACTOR = 0.5f;
    private static final float SMALL_MAX_HEIGHT_DECIMETERS = 10f;
    private static final float MEDIUM_MAX_HEIGHT_DECIMETERS = 20f;
    private static final float LARGE_MAX_HEIGHT_DECIMETERS = 40f;
    private static final float SMALL_SCALE_FACTOR = 1.4f;
    private static final float MEDIUM_SCALE_FACTOR = 1.35f;
    private static final float LARGE_SCALE_FACTOR = 1.016172f;
    private static final float VERY_LARGE_SCALE_FACTOR = 0.6f;
    private static final float MIN_SCALE_MODIFIER = 0.05f;
    private static final float MAX_SCALE_MODIFIER = 20f;

    /**
     * NaN means not yet resolved; the isFinite check in targetBaseScale treats it as a cache miss.
     */
    private static volatile float targetBaseScale = Float.NaN;

    private PokemonSquirtleScaleAdapter() {
    }

    public static void apply(Pokemon pokemon) {
        if (pokemon == null) {
            return;
        }
        pokemon.setScaleModifier(toSquirtleScaleModifier(pokemon));
    }

    /**
     * Example: a form base scale of 2 with Squirtle at 1 gives 0.5, halved to 0.25; a height of 15
     * falls in the medium class, so 0.25 × 1.35 = 0.3375, which is within the clamp range.
     */
    public static float toSquirtleScaleModifier(Pokemon pokemon) {
        if (pokemon == null || pokemon.getForm() == null) {
            return DEFAULT_SCALE_MODIFIER;
        }

        float pokemonBaseScale = positiveOrDefault(pokemon.getForm().getBaseScale(), DEFAULT_TARGET_BASE_SCALE);
        float squirtleBaseScale = targetBaseScale();
        // Compense le baseScale structurel de Squirtle.
        float normalized = squirtleBaseScale / pokemonBaseScale;
        // Reduction globale par defaut pour toutes les fusions.
        float reduced = normalized * GLOBAL_SCALE_REDUCTION_FACTOR;
        float speciesHeight = pokemon.getSpecies() == null
                ? DEFAULT_HEIGHT_DECIMETERS
                : positiveOrDefault(pokemon.getSpecies().getHeight(), DEFAULT_HEIGHT_DECIMETERS);
        // The form's height is used when it is positive; the species height, or 10 when the
        // species is missing, is only the fallback.
        float realHeight = positiveOrDefault(pokemon.getForm().getHeight(), speciesHeight);
        float tuned = reduced * sizeClassScaleFactor(realHeight);
        return clamp(tuned, MIN_SCALE_MODIFIER, MAX_SCALE_MODIFIER);
    }

    /**
     * Each bound is inclusive: 10 gives 1.4, 10.5 gives 1.35, 40 gives 1.016172, and anything
     * above 40 gives 0.6.
     */
    private static float sizeClassScaleFactor(float heightDecimeters) {
        if (heightDecimeters <= SMALL_MAX_HEIGHT_DECIMETERS) {
            return SMALL_SCALE_FACTOR;
        }
        if (heightDecimeters <= MEDIUM_MAX_HEIGHT_DECIMETERS) {
            return MEDIUM_SCALE_FACTOR;
        }
        if (heightDecimeters <= LARGE_MAX_HEIGHT_DECIMETERS) {
            return LARGE_SCALE_FACTOR;
        }
        return VERY_LARGE_SCALE_FACTOR;
    }

    private static float targetBaseScale() {
        float cached = targetBaseScale;
        if (Float.isFinite(cached) && cached > 0f) {
            return cached;
        }

        Species squirtle = PokemonSpecies.getByName(TARGET_SPECIES_NAME);
        if (squirtle == null) {
            // A missing species caches the default of 1, so the registry is not queried again.
            targetBaseScale = DEFAULT_TARGET_BASE_SCALE;
            return targetBaseScale;
        }

        // The standard form's base scale is preferred; the species-level base scale is used only
        // when there is no standard form.
        FormData form = squirtle.getStandardForm();
        float resolved = form == null
                ? positiveOrDefault(squirtle.getBaseScale(), DEFAULT_TARGET_BASE_SCALE)
                : positiveOrDefault(form.getBaseScale(), DEFAULT_TARGET_BASE_SCALE);
        targetBaseScale = resolved;
        return resolved;
    }

    /**
     * NaN, infinities, zero and negative values all fall back, so every divisor and scale used
     * above is positive.
     */
    private static float positiveOrDefault(float value, float fallback) {
        return Float.isFinite(value) && value > 0f ? value : fallback;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
