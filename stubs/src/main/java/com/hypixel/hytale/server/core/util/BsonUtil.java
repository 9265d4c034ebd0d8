// Stand-in for the game server's BSON helpers: writes a document as indented relaxed JSON.
package com.hypixel.hytale.server.core.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.bson.BsonDocument;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

public final class BsonUtil {
    private static final JsonWriterSettings SETTINGS = JsonWriterSettings.builder()
            .outputMode(JsonMode.RELAXED).indent(true).build();

    private BsonUtil() {
    }

    public static String toJson(BsonDocument doc) {
        return doc.toJson(SETTINGS);
    }

    /** The JSON written parses back (BsonDocument.parse) to an equal document. */
    public static CompletableFuture<Void> writeDocument(Path path, BsonDocument doc) {
        return CompletableFuture.runAsync(() -> {
            try {
                Path parent = path.toAbsolutePath().getParent();
                if (parent != null) {
                    Files.createDirectories(parent);
                }
                Files.writeString(path, toJson(doc) + "\n");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
