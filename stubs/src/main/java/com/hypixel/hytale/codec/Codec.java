// Stand-in for the game server's codec type: converts a value to and from BSON.
package com.hypixel.hytale.codec;

import org.bson.BsonBoolean;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonString;
import org.bson.BsonValue;

public interface Codec<T> {

    T decode(BsonValue value, ExtraInfo extraInfo);

    BsonValue encode(T value, ExtraInfo extraInfo);

    Codec<String> STRING = of(v -> v.asString().getValue(), BsonString::new);
    Codec<Boolean> BOOLEAN = of(v -> v.asBoolean().getValue(), BsonBoolean::valueOf);
    Codec<Integer> INTEGER = of(v -> v.asNumber().intValue(), BsonInt32::new);
    Codec<Double> DOUBLE = of(v -> v.asNumber().doubleValue(), BsonDouble::new);
    /** Floats are written through their shortest decimal form, so 0.1f is stored as 0.1. */
    Codec<Float> FLOAT = of(v -> (float) v.asNumber().doubleValue(), f -> new BsonDouble(Double.parseDouble(Float.toString(f))));

    private static <T> Codec<T> of(java.util.function.Function<BsonValue, T> decoder,
                                   java.util.function.Function<T, BsonValue> encoder) {
        return new Codec<>() {
            @Override
            public T decode(BsonValue value, ExtraInfo extraInfo) {
                return decoder.apply(value);
            }

            @Override
            public BsonValue encode(T value, ExtraInfo extraInfo) {
                return encoder.apply(value);
            }
        };
    }
}
