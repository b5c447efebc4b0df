// Stand-in for Cobblemon's FormData: a species form with its name, size and aspects.
package com.cobblemon.mod.common.pokemon;

import java.util.List;

public final class FormData {
    private final String name;
    private final float height;
    private final float baseScale;
    private final List<String> aspects;

    public FormData(String name, float height, float baseScale, List<String> aspects) {
        this.name = name;
        this.height = height;
        this.baseScale = baseScale;
        this.aspects = List.copyOf(aspects);
    }

    public String getName() {
        return name;
    }

    /** In decimetres. */
    public float getHeight() {
        return height;
    }

    public float getBaseScale() {
        return baseScale;
    }

    public List<String> getAspects() {
        return aspects;
    }
}
