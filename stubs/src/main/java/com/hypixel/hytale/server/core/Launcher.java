// Stand-in for the server's start: loads the plugins given on the command line, then runs console commands from stdin.
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.command.system.ConsoleSender;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public class Launcher {
    private final PluginManager pluginManager;

    /** A fresh server whose plugin data lives in serverDirectory/mods and base assets in serverDirectory/Assets. */
    public Launcher(Path serverDirectory) throws Exception {
        HytaleServer.reset();
        AssetModule.reset(serverDirectory.resolve("Assets"));
        this.pluginManager = new PluginManager(serverDirectory.resolve("mods"));
    }

    public JavaPlugin load(Path plugin) throws Exception {
        return pluginManager.load(plugin);
    }

    /** Loads the asset packs, creates world "default" (ticking on its own thread when tick is true), starts the plugins. */
    public World start(boolean tick) throws Exception {
        pluginManager.loadAssets();
        World world = Universe.get().addWorld("default");
        if (tick) {
            world.start();
            // As a server is up once its world ticks: wait for the first measured tick.
            while (world.getBufferedTickLengthMetricSet().getAverage(0) == 0.0) {
                Thread.sleep(5);
            }
        }
        pluginManager.start();
        return world;
    }

    /** A console line; a leading "/" may be left out. */
    public void dispatch(String line) {
        HytaleServer.get().getCommandManager().dispatch(ConsoleSender.INSTANCE, line);
    }

    public void stop() {
        pluginManager.shutdown();
        Universe.get().shutdown();
    }

    public static void main(String[] args) throws Exception {
        Launcher launcher = new Launcher(Path.of("."));
        for (String arg : args) {
            launcher.load(Path.of(arg));
        }
        launcher.start(true);
        System.out.println("Server started. Type a command, or stop.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.strip().equals("stop")) {
            launcher.dispatch(line);
        }
        launcher.stop();
        System.out.println("Server stopped.");
        System.exit(0);
    }
}
