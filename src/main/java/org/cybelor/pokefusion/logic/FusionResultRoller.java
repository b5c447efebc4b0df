/*
 * Picks one value at random from a weighted list. Each entry with a positive weight is chosen with
 * probability equal to its weight divided by the sum of positive weights. Null entries and entries
 * with zero or negative weight are never returned.
 */
package org.cybelor.pokefusion.logic;

import java.util.List;
import java.util.Objects;
import java.util.random.RandomGenerator;

public final class FusionResultRoller {
    public record WeightedResult<T>(T value, int weight) {
    }

    /**
     * A null random throws NullPointerException. A null or empty list, or one with no positive
     * weight, throws IllegalArgumentException.
     */
    public <T> T roll(List<WeightedResult<T>> entries, RandomGenerator random) {
        Objects.requireNonNull(random, "random");
        if (entries == null || entries.isEmpty()) {
            throw new IllegalArgumentException("entries is empty");
        }

        int total = entries.stream()
                .filter(entry -> entry != null && entry.weight() > 0)
                .mapToInt(WeightedResult::weight)
                .sum();

        if (total <= 0) {
            throw new IllegalArgumentException("entries has no positive weight");
        }

        // For example, weights 1 and 3 give a total of 4. A draw of 0 returns the first value, and
        // draws of 1 to 3 return the second.
        int value = random.nextInt(total);
        int cursor = 0;
        for (WeightedResult<T> entry : entries) {
            if (entry == null || entry.weight() <= 0) {
                continue;
            }
            cursor += entry.weight();
            if (value < cursor) {
                return entry.value();
            }
        }

        // Fallback: last entry with a positive weight
        for (int index = entries.size() - 1; index >= 0; index--) {
            WeightedResult<T> entry = entries.get(index);
            if (entry != null && entry.weight() > 0) {
                return entry.value();
            }
        }

        throw new IllegalStateException("unable to roll");
    }
}
