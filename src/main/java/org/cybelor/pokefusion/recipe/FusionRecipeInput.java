/*
 * Immutable description of one fusion input that normalizes its fields at construction. A blank
 * side becomes null, ids and specs are trimmed, aspects are lowercased and deduplicated, and
 * levels are limited to 1–100 and kept in order.
 */
package org.cybelor.pokefusion.recipe;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public record FusionRecipeInput(
        String side,
        String speciesId,
        String inputSpec,
        List<String> aspects,
        Integer minLevel,
        Integer maxLevel
) {
    /**
     * Levels are range-checked before the swap: min 150 and max 10 give null and 10, while min 50
     * and max 20 become 20 and 50.
     */
    public FusionRecipeInput {
        side = side == null || side.isBlank() ? null : side.trim();
        speciesId = speciesId == null ? "" : speciesId.trim();
        inputSpec = inputSpec == null ? "" : inputSpec.trim();
        aspects = normalizeAspects(aspects);
        minLevel = normalizeLevel(minLevel);
        maxLevel = normalizeLevel(maxLevel);

        if (minLevel != null && maxLevel != null && minLevel > maxLevel) {
            Integer swappedMinLevel = maxLevel;
            maxLevel = minLevel;
            minLevel = swappedMinLevel;
        }
    }

    /**
     * Trims and lowercases with Locale.ROOT, drops nulls and empty strings, and keeps first-seen
     * order: [" Shiny", "shiny", ""] gives ["shiny"].
     */
    private static List<String> normalizeAspects(List<String> configuredAspects) {
        if (configuredAspects == null || configuredAspects.isEmpty()) {
            return List.of();
        }

        Set<String> normalized = new LinkedHashSet<>();
        for (String aspect : configuredAspects) {
            if (aspect == null) {
                continue;
            }
            String value = aspect.trim().toLowerCase(Locale.ROOT);
            if (!value.isEmpty()) {
                normalized.add(value);
            }
        }

        return normalized.isEmpty() ? List.of() : List.copyOf(new ArrayList<>(normalized));
    }

    /**
     * Values outside 1..100, such as 0 or 101, become null.
     */
    private static Integer normalizeLevel(Integer level) {
        if (level == null || level < 1 || level > 100) {
            return null;
        }
        return level;
    }
}
