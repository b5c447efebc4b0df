// Stand-in for DataFixerUpper's MapCodec: here only the factory a block codec rebuilds its block with.
package com.mojang.serialization;

import java.util.function.Function;

public final class MapCodec<A> {
    private final Function<Object, A> factory;

    private MapCodec(Function<Object, A> factory) {
        this.factory = factory;
    }

    @SuppressWarnings("unchecked")
    public static <P, A> MapCodec<A> of(Function<P, A> factory) {
        return new MapCodec<>(input -> factory.apply((P) input));
    }

    public A decode(Object input) {
        return factory.apply(input);
    }
}
