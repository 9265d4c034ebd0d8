// Stand-in for the game server's keyed codec: a codec bound to one document key.
package com.hypixel.hytale.codec;

import javax.annotation.Nonnull;

public class KeyedCodec<T> {
    private final String key;
    private final Codec<T> codec;

    public KeyedCodec(@Nonnull String key, @Nonnull Codec<T> codec) {
        this.key = key;
        this.codec = codec;
    }

    public String getKey() {
        return key;
    }

    public Codec<T> getChildCodec() {
        return codec;
    }
}
