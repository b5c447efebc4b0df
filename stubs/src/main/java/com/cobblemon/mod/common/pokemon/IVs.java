// Stand-in for Cobblemon's IVs: an individual value 0..31 per stat, unset until given or initialized.
package com.cobblemon.mod.common.pokemon;

import java.util.EnumMap;
import java.util.Map;

import com.cobblemon.mod.common.api.pokemon.stats.Stats;

public final class IVs {
    public static final int MAX_VALUE = 31;
    private final Map<Stats, Integer> values = new EnumMap<>(Stats.class);

    /** The value, or null when unset. */
    public Integer get(Stats stat) {
        return values.get(stat);
    }

    /** The value, or 0 when unset. */
    public int getOrDefault(Stats stat) {
        return values.getOrDefault(stat, 0);
    }

    /** Clamped into 0..31. */
    public void set(Stats stat, int value) {
        values.put(stat, Math.max(0, Math.min(MAX_VALUE, value)));
    }

    void clear() {
        values.clear();
    }
}
