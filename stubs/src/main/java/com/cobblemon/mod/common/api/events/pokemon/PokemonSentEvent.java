// Stand-in for Cobblemon's PokemonSentEvent: a party Pokemon about to be sent out into a level.
package com.cobblemon.mod.common.api.events.pokemon;

import com.cobblemon.mod.common.pokemon.Pokemon;

import net.minecraft.server.level.ServerLevel;

public abstract class PokemonSentEvent {
    private final Pokemon pokemon;
    private final ServerLevel level;

    protected PokemonSentEvent(Pokemon pokemon, ServerLevel level) {
        this.pokemon = pokemon;
        this.level = level;
    }

    public Pokemon getPokemon() {
        return pokemon;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public static final class Pre extends PokemonSentEvent {
        public Pre(Pokemon pokemon, ServerLevel level) {
            super(pokemon, level);
        }
    }
}
