// Stand-in for the game server's lookup codec: picks the codec registered under the document's id field.
package com.hypixel.hytale.codec.lookup;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;

public class StringCodecMapCodec<T> implements Codec<T> {
    private final String idKey;
    private final Map<String, Codec<? extends T>> codecs = new ConcurrentHashMap<>();
    private final Map<Class<?>, String> ids = new ConcurrentHashMap<>();

    public StringCodecMapCodec(String idKey) {
        this.idKey = idKey;
    }

    public void register(String id, Class<? extends T> type, Codec<? extends T> codec) {
        codecs.put(id, codec);
        ids.put(type, id);
    }

    @Override
    public T decode(BsonValue value, ExtraInfo extraInfo) {
        String id = value.asDocument().getString(idKey).getValue();
        Codec<? extends T> codec = codecs.get(id);
        if (codec == null) {
            throw new IllegalArgumentException("No codec registered for " + idKey + " " + id);
        }
        return codec.decode(value, extraInfo);
    }

    @Override
    @SuppressWarnings("unchecked")
    public BsonValue encode(T value, ExtraInfo extraInfo) {
        String id = ids.get(value.getClass());
        BsonDocument doc = ((Codec<T>) codecs.get(id)).encode(value, extraInfo).asDocument().clone();
        doc.put(idKey, new BsonString(id));
        return doc;
    }
}
