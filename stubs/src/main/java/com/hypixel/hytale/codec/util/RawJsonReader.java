// Stand-in for the game server's JSON reader: parses a JSON file and decodes it with a codec.
package com.hypixel.hytale.codec.util;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.logger.HytaleLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bson.BsonDocument;

public final class RawJsonReader {
    private RawJsonReader() {
    }

    /** Throws when the file can't be read, isn't JSON, or holds a value of the wrong type. */
    public static <T> T readSync(Path path, BuilderCodec<T> codec, HytaleLogger logger) throws IOException {
        BsonDocument doc = BsonDocument.parse(Files.readString(path));
        return codec.decode(doc, new ExtraInfo());
    }
}
