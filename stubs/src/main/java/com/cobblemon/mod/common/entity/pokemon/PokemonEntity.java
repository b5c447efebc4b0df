// Stand-in for Cobblemon's PokemonEntity: a living entity showing a Pokemon.
package com.cobblemon.mod.common.entity.pokemon;

import com.cobblemon.mod.common.pokemon.Pokemon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class PokemonEntity extends LivingEntity {
    private final Pokemon pokemon;

    public PokemonEntity(Level level, Pokemon pokemon, EntityType<? extends PokemonEntity> type) {
        super(type, level);
        this.pokemon = pokemon;
    }

    public Pokemon getPokemon() {
        return pokemon;
    }

    /** No name is drawn here. */
    public void hideNameRendering() {
    }
}
