// Stand-in for the game server's plugin config file: <data dir>/<name>.json, decoded with a builder codec.
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.hypixel.hytale.logger.HytaleLogger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

public class Config<T> {
    private final Path path;
    private final BuilderCodec<T> codec;
    private final HytaleLogger logger;
    private T config;
    private T loadingConfig;

    public Config(Path directory, String name, BuilderCodec<T> codec, HytaleLogger logger) {
        this.path = directory.resolve(name + ".json");
        this.codec = codec;
        this.logger = logger;
    }

    public Path getPath() {
        return path;
    }

    /** Reads the file before it returns; a missing file gives the codec's default. */
    public CompletableFuture<T> load() {
        try {
            loadingConfig = Files.exists(path) ? RawJsonReader.readSync(path, codec, logger) : codec.getDefaultValue();
            config = loadingConfig;
            return CompletableFuture.completedFuture(config);
        } catch (Exception e) {
            return CompletableFuture.failedFuture(new CompletionException("Failed to load config " + path, e));
        } finally {
            loadingConfig = null;
        }
    }

    public T get() {
        if (config == null) {
            throw new IllegalStateException("Config " + path + " is not loaded");
        }
        return config;
    }

    public CompletableFuture<Void> save() {
        return BsonUtil.writeDocument(path, codec.encode(get(), new ExtraInfo()));
    }
}
