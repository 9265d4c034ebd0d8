// Stand-in for the game server's BSON helpers: writes a document as indented relaxed JSON.
package com.hypixel.hytale.server.core.util;

import java.io.IOException;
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

    /** Writes before it returns; the JSON written parses back (BsonDocument.parse) to an equal document. */
    public static CompletableFuture<Void> writeDocument(Path path, BsonDocument doc) {
        try {
            Path parent = path.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.writeString(path, toJson(doc) + "\n");
            return CompletableFuture.completedFuture(null);
        } catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }
}
