// Stand-in for Cobblemon's CobblemonEvents: the send-out event the mod listens to.
package com.cobblemon.mod.common.api.events;

import com.cobblemon.mod.common.api.events.pokemon.PokemonSentEvent;
import com.cobblemon.mod.common.api.reactive.EventObservable;

public final class CobblemonEvents {
    public static final EventObservable<PokemonSentEvent.Pre> POKEMON_SENT_PRE = new EventObservable<>();

    private CobblemonEvents() {
    }
}
