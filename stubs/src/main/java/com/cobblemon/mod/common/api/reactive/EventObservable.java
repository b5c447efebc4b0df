// Stand-in for Cobblemon's EventObservable: subscribers called in order for each emitted event.
package com.cobblemon.mod.common.api.reactive;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class EventObservable<T> {
    private final List<Consumer<T>> subscribers = new CopyOnWriteArrayList<>();

    public void subscribe(Consumer<T> handler) {
        subscribers.add(handler);
    }

    public void emit(T event) {
        subscribers.forEach(handler -> handler.accept(event));
    }
}
