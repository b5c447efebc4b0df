/*
 * Holds a controller's input rows sorted by side, then species, then input spec. The same set of
 * inputs therefore yields the same list and fingerprint whatever order the rows were loaded in. A
 * null list becomes an empty one, and the stored list is unmodifiable.
 */
package org.cybelor.pokefusion.logic;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.cybelor.pokefusion.db.model.FusionInputRecord;

public record FusionInputSnapshot(List<FusionInputRecord> inputs) {
    public FusionInputSnapshot {
        inputs = inputs == null
                ? List.of()
                : inputs.stream()
                .sorted(Comparator.comparing(FusionInputRecord::side)
                        .thenComparing(FusionInputRecord::speciesId)
                        .thenComparing(FusionInputRecord::inputSpec))
                .toList();
    }

    public int inputCount() {
        return inputs.size();
    }

    /**
     * Produces side|species|spec for each input, joined by semicolons, e.g. x1|a|p;y1|b|q. No
     * inputs give an empty string.
     */
    public String fingerprint() {
        return inputs.stream()
                .map(it -> it.side() + "|" + it.speciesId() + "|" + it.inputSpec())
                .collect(Collectors.joining(";"));
    }
}
