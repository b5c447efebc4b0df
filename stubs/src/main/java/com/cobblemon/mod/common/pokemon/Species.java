// Stand-in for Cobblemon's Species: a species of the stand-in table with its standard and alternate forms.
package com.cobblemon.mod.common.pokemon;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public final class Species {
    private final ResourceLocation identifier;
    private final String name;
    private final float height;
    private final float baseScale;
    private final FormData standardForm;
    private final List<FormData> forms;

    /** forms are the alternate forms; the standard form "Normal" is made from the species' own size. */
    public Species(ResourceLocation identifier, String name, float height, float baseScale, List<FormData> forms) {
        this.identifier = identifier;
        this.name = name;
        this.height = height;
        this.baseScale = baseScale;
        this.standardForm = new FormData("Normal", height, baseScale, List.of());
        this.forms = List.copyOf(forms);
    }

    public String getName() {
        return name;
    }

    public ResourceLocation getResourceIdentifier() {
        return identifier;
    }

    /** In decimetres. */
    public float getHeight() {
        return height;
    }

    public float getBaseScale() {
        return baseScale;
    }

    public FormData getStandardForm() {
        return standardForm;
    }

    /** The standard or an alternate form by name, ignoring case; null if none. */
    public FormData getFormByName(String formName) {
        if (standardForm.getName().equalsIgnoreCase(formName)) {
            return standardForm;
        }
        return forms.stream().filter(form -> form.getName().equalsIgnoreCase(formName)).findFirst().orElse(null);
    }

    /** A new initialized Pokemon of this species in its standard form. */
    public Pokemon create(int level) {
        Pokemon pokemon = new Pokemon();
        pokemon.setSpecies(this);
        pokemon.setLevel(level);
        return pokemon.initialize();
    }
}
