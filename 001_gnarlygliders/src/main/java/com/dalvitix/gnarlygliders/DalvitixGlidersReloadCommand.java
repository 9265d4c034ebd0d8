/*
 * Handles the reload subcommand. It reads DalvitixGlidersConfig.json from the plugin's data
 * directory and swaps the parsed config into the plugin's Config object by reflection. It then
 * re-patches the glider items and broadcasts item and interaction updates so connected clients get
 * the new stats. Any throwable after the path is built is logged and reported to the sender as a
 * failure.
 */
package com.dalvitix.gnarlygliders;

import com.hypixel.hytale.protocol.packets.assets.UpdateItems;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.util.Config;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nonnull;

/**
 * Subcommand: reload
 * Reloads the glider config from disk and applies it to all glider items.
 * Shows a success or failure message when complete.
 */
public class DalvitixGlidersReloadCommand extends CommandBase {

    public DalvitixGlidersReloadCommand() {
        super("reload", "Reload Dalvitix Gliders config from DalvitixGlidersConfig.json");
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        // Guards the cast below, so the command stops with a message when its owner is not this
        // plugin.
        if (!(getOwner() instanceof DalvitixGlidersPlugin)) {
            context.sendMessage(ChatFormat.format("§cDalvitix Gliders plugin not found."));
            return;
        }
        DalvitixGlidersPlugin plugin = (DalvitixGlidersPlugin) getOwner();
        // The path is made absolute so the logged reload path is unambiguous.
        Path configPath = plugin.getDataDirectory()
                .resolve("DalvitixGlidersConfig.json")
                .normalize()
                .toAbsolutePath();
        try {
            // The existence check comes first, so a reload never creates a default file the way
            // loadOrCreate might.
            if (!Files.exists(configPath)) {
                context.sendMessage(ChatFormat.format("§cDalvitix Gliders config file not found. Check server logs."));
                return;
            }
            DalvitixGlidersConfig cfg = DalvitixGlidersConfigLoader.loadOrCreate(configPath);
            DalvitixGlidersPlugin.LOGGER.atInfo()
                    .log("Reloading config from: %s (Preset=%s)", configPath, cfg.getPreset());
            // The injection runs before patching so that later reads of plugin.getConfig() see the
            // reloaded values.
            injectConfig(plugin.getConfig(), cfg);
            // This must precede the broadcasts: it resets cached item packets and records the
            // patched interactions that the update packets are built from.
            VanillaGliderStatsApplier.applyConfigToAllGliders(cfg);
            UpdateItems itemsPacket = VanillaGliderStatsApplier.buildGliderItemsUpdatePacket();
            if (itemsPacket != null) {
                Universe.get().broadcastPacket(itemsPacket);
            }
            VanillaGliderStatsApplier.broadcastGliderInteractionsUpdate();
            context.sendMessage(ChatFormat.format("Dalvitix Gliders config reloaded"));
        } catch (Throwable t) {
            DalvitixGlidersPlugin.LOGGER.atSevere().withCause(t)
                    .log("Failed to reload Dalvitix Gliders config");
            context.sendMessage(ChatFormat.format("§cFailed to reload config. Check server logs."));
        }
    }

    /** Inject loaded config into the plugin's Config instance via reflection. */
    static void injectConfig(Config<DalvitixGlidersConfig> config, DalvitixGlidersConfig loaded) {
        try {
            // Both fields are private to Config and are looked up by exact name. A missing one is
            // rethrown as RuntimeException, which executeSync reports as a failed reload.
            Field configField = Config.class.getDeclaredField("config");
            Field loadingField = Config.class.getDeclaredField("loadingConfig");
            configField.setAccessible(true);
            loadingField.setAccessible(true);
            configField.set(config, loaded);
            loadingField.set(config, null);
        } catch (Exception e) {
            DalvitixGlidersPlugin.LOGGER.atSevere().withCause(e)
                    .log("Could not inject reloaded config into Config instance");
            throw new RuntimeException("Config reload injection failed", e);
        }
    }
}
