// Stand-in for a plugin: manifest, data directory, logger, configs, registries and the lifecycle the server runs.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.lookup.StringCodecMapCodec;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.plugin.registry.CommandRegistry;
import com.hypixel.hytale.server.core.plugin.registry.EntityStoreRegistry;
import com.hypixel.hytale.server.core.plugin.registry.EventRegistry;
import com.hypixel.hytale.server.core.util.Config;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

public abstract class PluginBase {
    private final PluginManifest manifest;
    private final Path dataDirectory;
    private final HytaleLogger logger;
    private final List<Config<?>> configs = new ArrayList<>();
    private final CommandRegistry commandRegistry = new CommandRegistry(this);
    private final EventRegistry eventRegistry = new EventRegistry();
    private final EntityStoreRegistry entityStoreRegistry = new EntityStoreRegistry();

    protected PluginBase(@Nonnull JavaPluginInit init) {
        this.manifest = init.getManifest();
        this.dataDirectory = init.getDataDirectory();
        this.logger = HytaleLogger.get(manifest.getGroup() + ":" + manifest.getName());
    }

    public PluginManifest getManifest() {
        return manifest;
    }

    public Path getDataDirectory() {
        return dataDirectory;
    }

    public HytaleLogger getLogger() {
        return logger;
    }

    /** A config in <data dir>/config.json. */
    protected <T> Config<T> withConfig(BuilderCodec<T> codec) {
        return withConfig("config", codec);
    }

    /** A config in <data dir>/<name>.json, loaded by the default preLoad. */
    protected <T> Config<T> withConfig(String name, BuilderCodec<T> codec) {
        Config<T> config = new Config<>(dataDirectory, name, codec, logger);
        configs.add(config);
        return config;
    }

    /** Loads every config made with withConfig. */
    public CompletableFuture<Void> preLoad() {
        return CompletableFuture.allOf(configs.stream().map(Config::load).toArray(CompletableFuture[]::new));
    }

    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }

    public EventRegistry getEventRegistry() {
        return eventRegistry;
    }

    public EntityStoreRegistry getEntityStoreRegistry() {
        return entityStoreRegistry;
    }

    /** The registry of a lookup codec, where the plugin adds its own types. */
    public <T> StringCodecMapCodec<T> getCodecRegistry(StringCodecMapCodec<T> codec) {
        return codec;
    }

    protected void setup() {
    }

    protected void start() {
    }

    protected void shutdown() {
    }
}
