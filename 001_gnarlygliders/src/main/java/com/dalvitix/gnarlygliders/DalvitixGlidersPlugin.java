/*
 * Plugin entry point that ties the glider config to the server. The constructor registers the
 * config under its codec and loads or creates its JSON file. setup then registers the command, the
 * GliderUpgrade page codec and an items-loaded listener, saves the config and applies its tier
 * stats to glider items, and every later items load reapplies the current config.
 */
package com.dalvitix.gnarlygliders;

import com.dalvitix.gnarlygliders.gliderupgrade.GliderUpgradePageSupplier;
import com.hypixel.hytale.assetstore.event.LoadedAssetsEvent;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.OpenCustomUIInteraction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.util.Config;

import javax.annotation.Nonnull;

public class DalvitixGlidersPlugin extends JavaPlugin {

    public static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private final Config<DalvitixGlidersConfig> config;

    public DalvitixGlidersPlugin(@Nonnull JavaPluginInit init) {
        super(init);
        this.config = withConfig("DalvitixGlidersConfig", DalvitixGlidersConfig.CODEC);
        // Load the config file from disk, or create it with defaults
        DalvitixGlidersConfigLoader.loadOrCreate(getDataDirectory().resolve("DalvitixGlidersConfig.json"));
    }

    @Override
    protected void setup() {
        getCommandRegistry().registerCommand(new DalvitixGlidersCommand());

        // Register the GliderUpgrade page supplier for OpenCustomUIInteraction pages
        getCodecRegistry(OpenCustomUIInteraction.PAGE_CODEC).register(
                "GliderUpgrade",
                GliderUpgradePageSupplier.class,
                GliderUpgradePageSupplier.CODEC);

        // Saves the config during setup, before its values are read for the steps below.
        config.save();
        DalvitixGlidersConfig cfg = config.get();

        // Re-apply glider stats whenever items finish loading
        getEventRegistry().register(LoadedAssetsEvent.class, Item.class, this::onItemsLoaded);

        // Apply custom stats to glider items
        VanillaGliderStatsApplier.applyConfigToAllGliders(cfg);

        // The stamina offset system is registered only when the preset is not vanilla, and this
        // check runs once during setup.
        if (cfg.isVanillaPreset()) {
            // Vanilla: base game stats, no boost, no stamina. No stamina offset system.
            LOGGER.atInfo().log("Preset vanilla: base game stats, boost/stamina disabled. Glider stats will be applied when items finish loading.");
        } else {
            // Register the glider stamina offset system
            getEntityStoreRegistry().registerSystem(new GliderStaminaOffsetSystem());
        }

        LOGGER.atInfo().log("Dalvitix Gliders v%s loaded! Config: Preset=%s",
                getManifest().getVersion().toString(),
                cfg.getPreset());
    }

    /**
     * Reads config.get() when the event fires rather than keeping the copy from setup, so the
     * reapplied stats reflect the holder's current contents.
     */
    private void onItemsLoaded(@Nonnull LoadedAssetsEvent<String, Item, DefaultAssetMap<String, Item>> event) {
        DalvitixGlidersConfig cfg = this.config.get();
        VanillaGliderStatsApplier.applyConfigToAllGliders(cfg);
    }

    /**
     * Shared config holder that the custom stats page reads, mutates through and passes to
     * injectConfig.
     */
    public Config<DalvitixGlidersConfig> getConfig() {
        return config;
    }
}
