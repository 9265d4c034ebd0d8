// Stand-in for the game server's builder codec: maps an object's fields to the keys of a BSON document.
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bson.BsonDocument;
import org.bson.BsonValue;

public class BuilderCodec<T> implements Codec<T> {

    private final Class<T> type;
    private final Supplier<T> supplier;
    private final List<Field<T, ?>> fields;

    private BuilderCodec(Class<T> type, Supplier<T> supplier, List<Field<T, ?>> fields) {
        this.type = type;
        this.supplier = supplier;
        this.fields = List.copyOf(fields);
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> supplier) {
        return new Builder<>(type, supplier);
    }

    public Class<T> getType() {
        return type;
    }

    /** A fresh instance holding the defaults of its field initializers. */
    public T getDefaultValue() {
        return supplier.get();
    }

    /** Keys missing from the document keep the new instance's defaults; a value of the wrong type throws. */
    @Override
    public T decode(BsonValue value, ExtraInfo extraInfo) {
        BsonDocument doc = value.asDocument();
        T target = supplier.get();
        for (Field<T, ?> field : fields) {
            BsonValue v = doc.get(field.key.getKey());
            if (v != null && !v.isNull()) {
                extraInfo.pushKey(field.key.getKey());
                try {
                    field.decodeInto(target, v, extraInfo);
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException("Invalid value at " + extraInfo.getKeyPath() + ": " + v, e);
                } finally {
                    extraInfo.popKey();
                }
            }
        }
        return target;
    }

    @Override
    public BsonDocument encode(T value, ExtraInfo extraInfo) {
        BsonDocument doc = new BsonDocument();
        for (Field<T, ?> field : fields) {
            BsonValue v = field.encodeFrom(value, extraInfo);
            if (v != null) {
                doc.put(field.key.getKey(), v);
            }
        }
        return doc;
    }

    private static final class Field<T, F> {
        final KeyedCodec<?> key;
        final BiConsumer<T, F> setter;
        final Function<T, F> getter;

        Field(KeyedCodec<?> key, BiConsumer<T, F> setter, Function<T, F> getter) {
            this.key = key;
            this.setter = setter;
            this.getter = getter;
        }

        @SuppressWarnings("unchecked")
        void decodeInto(T target, BsonValue v, ExtraInfo extraInfo) {
            setter.accept(target, (F) key.getChildCodec().decode(v, extraInfo));
        }

        @SuppressWarnings("unchecked")
        BsonValue encodeFrom(T source, ExtraInfo extraInfo) {
            F f = getter.apply(source);
            return f == null ? null : ((Codec<F>) key.getChildCodec()).encode(f, extraInfo);
        }
    }

    public static class Builder<T> {
        private final Class<T> type;
        private final Supplier<T> supplier;
        private final List<Field<T, ?>> fields = new ArrayList<>();

        Builder(Class<T> type, Supplier<T> supplier) {
            this.type = type;
            this.supplier = supplier;
        }

        /** Starts a field; add() closes it. */
        public <F> FieldBuilder<T, F> append(KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter) {
            return new FieldBuilder<>(this, new Field<>(key, setter, getter));
        }

        public <F> Builder<T> addField(KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter) {
            fields.add(new Field<>(key, setter, getter));
            return this;
        }

        public BuilderCodec<T> build() {
            return new BuilderCodec<>(type, supplier, fields);
        }
    }

    public static class FieldBuilder<T, F> {
        private final Builder<T> parent;
        private final Field<T, F> field;

        FieldBuilder(Builder<T> parent, Field<T, F> field) {
            this.parent = parent;
            this.field = field;
        }

        public Builder<T> add() {
            parent.fields.add(field);
            return parent;
        }
    }
}
