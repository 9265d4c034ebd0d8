// Stand-in for the server's plugin loader: reads manifest.json, constructs Main and runs the plugin's lifecycle.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.assetstore.event.LoadedAssetsEvent;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;

import java.io.IOException;
import java.net.URLClassLoader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PluginManager {
    private final Path modsDirectory;
    private final List<PluginBase> plugins = new ArrayList<>();
    private final Map<PluginBase, Path> packRoots = new java.util.LinkedHashMap<>();

    /** Each plugin's data directory is modsDirectory/<Group>_<Name>. */
    public PluginManager(Path modsDirectory) {
        this.modsDirectory = modsDirectory;
    }

    /** Loads a plugin jar or class folder: constructs its Main, then runs preLoad().join() and setup(). */
    public JavaPlugin load(Path pluginPath) throws Exception {
        Path root = Files.isDirectory(pluginPath) ? pluginPath : FileSystems.newFileSystem(pluginPath).getPath("/");
        PluginManifest manifest = PluginManifest.read(root.resolve("manifest.json"));
        ClassLoader loader = new URLClassLoader(new java.net.URL[]{pluginPath.toUri().toURL()}, PluginManager.class.getClassLoader());
        Path dataDirectory = modsDirectory.resolve(manifest.getGroup() + "_" + manifest.getName());
        Files.createDirectories(dataDirectory);
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(manifest.getMain())
                .getConstructor(JavaPluginInit.class)
                .newInstance(new JavaPluginInit(manifest, dataDirectory));
        plugin.preLoad().join();
        plugin.setup();
        plugins.add(plugin);
        packRoots.put(plugin, root);
        return plugin;
    }

    /** Loads each plugin's asset pack, then tells the listeners that the items are loaded. */
    public void loadAssets() throws IOException {
        for (Map.Entry<PluginBase, Path> e : packRoots.entrySet()) {
            PluginManifest m = e.getKey().getManifest();
            AssetModule.get().addPack(new AssetPack(m.getGroup() + ":" + m.getName(), e.getValue()));
        }
        HytaleServer.get().getEventBus().dispatch(Item.class, new LoadedAssetsEvent<>(Item.class, Item.getAssetMap()));
    }

    public void start() {
        for (PluginBase plugin : plugins) {
            plugin.start();
        }
    }

    public void shutdown() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            plugins.get(i).shutdown();
        }
    }

}
