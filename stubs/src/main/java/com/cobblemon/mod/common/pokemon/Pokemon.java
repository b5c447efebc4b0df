// Stand-in for Cobblemon's Pokemon: species, form, level, IVs, shiny, aspects, uuid, owner and scale, saved to and loaded from NBT.
package com.cobblemon.mod.common.pokemon;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public class Pokemon {
    public static final int MAX_LEVEL = 100;
    private static final String SHINY_ASPECT = "shiny";
    private Species species;
    private FormData form;
    private int level = 1;
    private final IVs ivs = new IVs();
    private boolean shiny;
    private final Set<String> aspects = new LinkedHashSet<>();
    private UUID uuid = UUID.randomUUID();
    private UUID ownerUUID;
    private float scaleModifier = 1.0F;

    public Species getSpecies() {
        return species;
    }

    /** Also switches to the species' standard form. */
    public void setSpecies(Species species) {
        this.species = species;
        setForm(species == null ? null : species.getStandardForm());
    }

    public FormData getForm() {
        return form;
    }

    /** Swaps the old form's aspects for the new form's. */
    public void setForm(FormData form) {
        if (this.form != null) {
            this.form.getAspects().forEach(aspects::remove);
        }
        this.form = form;
        if (form != null) {
            aspects.addAll(form.getAspects());
        }
    }

    public int getLevel() {
        return level;
    }

    /** Clamped into 1..100. */
    public void setLevel(int level) {
        this.level = Math.max(1, Math.min(MAX_LEVEL, level));
    }

    public IVs getIvs() {
        return ivs;
    }

    public void setIV(Stats stat, int value) {
        ivs.set(stat, value);
    }

    public boolean getShiny() {
        return shiny;
    }

    /** A shiny Pokemon carries the "shiny" aspect. */
    public void setShiny(boolean shiny) {
        this.shiny = shiny;
        if (shiny) {
            aspects.add(SHINY_ASPECT);
        } else {
            aspects.remove(SHINY_ASPECT);
        }
    }

    public Set<String> getAspects() {
        return Collections.unmodifiableSet(aspects);
    }

    public UUID getUuid() {
        return uuid;
    }

    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public void setOwnerUUID(UUID ownerUUID) {
        this.ownerUUID = ownerUUID;
    }

    public void setScaleModifier(float scaleModifier) {
        this.scaleModifier = scaleModifier;
    }

    /** Rolls 0..31 for every IV not yet set. */
    public Pokemon initialize() {
        for (Stats stat : Stats.values()) {
            if (ivs.get(stat) == null) {
                ivs.set(stat, ThreadLocalRandom.current().nextInt(IVs.MAX_VALUE + 1));
            }
        }
        return this;
    }

    /** Writes every field into nbt; the species goes under "species_id" as a namespaced id. */
    public CompoundTag saveToNBT(RegistryAccess registryAccess, CompoundTag nbt) {
        if (species != null) {
            nbt.putString("species_id", species.getResourceIdentifier().toString());
        }
        if (form != null) {
            nbt.putString("form", form.getName());
        }
        nbt.putInt("level", level);
        CompoundTag ivTag = new CompoundTag();
        for (Stats stat : Stats.values()) {
            if (ivs.get(stat) != null) {
                ivTag.putInt(stat.name().toLowerCase(java.util.Locale.ROOT), ivs.get(stat));
            }
        }
        nbt.put("ivs", ivTag);
        nbt.putBoolean("shiny", shiny);
        ListTag aspectList = new ListTag();
        aspects.forEach(aspect -> aspectList.add(StringTag.valueOf(aspect)));
        nbt.put("aspects", aspectList);
        nbt.putUUID("uuid", uuid);
        if (ownerUUID != null) {
            nbt.putUUID("owner", ownerUUID);
        }
        nbt.putFloat("scale_modifier", scaleModifier);
        return nbt;
    }

    /** Replaces every field from nbt; an unknown species leaves the species and form null. */
    public Pokemon loadFromNBT(RegistryAccess registryAccess, CompoundTag nbt) {
        ResourceLocation id = ResourceLocation.tryParse(nbt.getString("species_id"));
        species = id == null ? null : PokemonSpecies.getByIdentifier(id);
        FormData named = species == null ? null : species.getFormByName(nbt.getString("form"));
        form = named != null || species == null ? named : species.getStandardForm();
        level = nbt.contains("level") ? Math.max(1, Math.min(MAX_LEVEL, nbt.getInt("level"))) : 1;
        ivs.clear();
        CompoundTag ivTag = nbt.getCompound("ivs");
        for (Stats stat : Stats.values()) {
            String key = stat.name().toLowerCase(java.util.Locale.ROOT);
            if (ivTag.contains(key)) {
                ivs.set(stat, ivTag.getInt(key));
            }
        }
        shiny = nbt.getBoolean("shiny");
        aspects.clear();
        if (nbt.contains("aspects")) {
            for (Tag aspect : nbt.getList("aspects", Tag.TAG_STRING)) {
                aspects.add(((StringTag) aspect).getAsString());
            }
        } else {
            setForm(form);
            setShiny(shiny);
        }
        if (nbt.contains("uuid")) {
            uuid = nbt.getUUID("uuid");
        }
        ownerUUID = nbt.contains("owner") ? nbt.getUUID("owner") : null;
        scaleModifier = nbt.contains("scale_modifier") ? nbt.getFloat("scale_modifier") : 1.0F;
        return this;
    }

    @Override
    public String toString() {
        return (species == null ? "?" : species.getName()) + " lv" + level + " " + uuid;
    }
}
