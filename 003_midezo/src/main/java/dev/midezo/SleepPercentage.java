package dev.midezo;

import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.util.Config;

import dev.midezo.config.SleepConfig;
import dev.midezo.sleep.CustomSleepSystem;

import javax.annotation.Nonnull;

/**
 * Skips the night once enough of a world's players are in bed.
 */
public class SleepPercentage extends JavaPlugin {
    private static SleepPercentage instance;

    private final Config<SleepConfig> config;

    public SleepPercentage(@Nonnull JavaPluginInit init) {
        super(init);
        instance = this;
        this.config = withConfig(SleepConfig.CODEC);
    }

    public static SleepPercentage getInstance() {
        return instance;
    }

    public SleepConfig getPluginConfig() {
        return config.get();
    }

    @Override
    protected void setup() {
        // Writes the file with its default when it was missing.
        config.save().join();
        getEntityStoreRegistry().registerSystem(new CustomSleepSystem());
    }
}
