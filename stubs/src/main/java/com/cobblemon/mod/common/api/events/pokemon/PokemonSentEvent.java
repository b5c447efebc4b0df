// Stand-in for Cobblemon's PokemonSentEvent: a party Pokemon about to be sent out into a level.
package com.cobblemon.mod.common.api.events.pokemon;

import com.cobblemon.mod.common.pokemon.Pokemon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public abstract class PokemonSentEvent {
    private final Pokemon pokemon;
    private final ServerLevel level;
    private final Vec3 position;

    protected PokemonSentEvent(Pokemon pokemon, ServerLevel level, Vec3 position) {
        this.pokemon = pokemon;
        this.level = level;
        this.position = position;
    }

    public Pokemon getPokemon() {
        return pokemon;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public static final class Pre extends PokemonSentEvent {
        public Pre(Pokemon pokemon, ServerLevel level, Vec3 position) {
            super(pokemon, level, position);
        }
    }
}
