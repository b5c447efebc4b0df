/*
 * Checks that FusionResultRoller.roll picks an entry by its share of the positive weights, using a
 * random generator that returns a fixed draw. Null entries and non-positive weights are skipped,
 * and a list with no positive weight throws IllegalArgumentException.
 */
package org.cybelor.pokefusion.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;
import java.util.random.RandomGenerator;

import org.cybelor.pokefusion.logic.FusionResultRoller.WeightedResult;
import org.junit.jupiter.api.Test;

class FusionResultRollerTest {
    private final FusionResultRoller roller = new FusionResultRoller();

    /** Always draws the given value and checks the bound it is asked for. */
    private static RandomGenerator draw(int value, int expectedBound) {
        // nextLong is the only abstract method of RandomGenerator; it throws here, so the roller
        // must draw through nextInt(bound).
        return new RandomGenerator() {
            @Override
            public long nextLong() {
                throw new UnsupportedOperationException();
            }

            @Override
            public int nextInt(int bound) {
                // The bound must equal the sum of the positive weights.
                assertEquals(expectedBound, bound);
                return value;
            }
        };
    }

    @Test
    void drawMapsToEntryAndSkipsNonPositiveWeights() {
        // Only a (1) and b (3) count, giving the bound 4; the null entry and the weights -2 and 0
        // are skipped.
        List<WeightedResult<String>> entries = Arrays.asList(
                new WeightedResult<>("negative", -2), new WeightedResult<>("a", 1),
                new WeightedResult<>("zero", 0), null, new WeightedResult<>("b", 3));

        // Draw 0 falls in a's range from 0 up to 1, and draw 1 in b's range from 1 up to 4.
        assertEquals("a", roller.roll(entries, draw(0, 4)));
        assertEquals("b", roller.roll(entries, draw(1, 4)));
    }

    @Test
    void emptyOrAllNonPositiveWeightsThrow() {
        // Had the roller drawn before throwing, the bound check would fail with an assertion
        // error, not an IllegalArgumentException, so both cases must throw before any draw.
        RandomGenerator random = draw(0, 1);
        assertThrows(IllegalArgumentException.class, () -> roller.roll(List.of(), random));
        assertThrows(IllegalArgumentException.class, () -> roller.roll(
                List.of(new WeightedResult<>("a", 0), new WeightedResult<>("b", -1)), random));
    }
}
