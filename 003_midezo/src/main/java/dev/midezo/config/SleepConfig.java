/*
 * Holds the share of players that must be ready to sleep before the night is skipped; the codec
 * reads and writes it as the float key SleepPercentage.
 */
package dev.midezo.config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public final class SleepConfig {

    public static final BuilderCodec<SleepConfig> CODEC = BuilderCodec.<SleepConfig>builder(SleepConfig.class, SleepConfig::new)
            .append(new KeyedCodec<>("SleepPercentage", Codec.FLOAT),
                    (config, value) -> config.sleepPercentage = value,
                    config -> config.sleepPercentage)
            .add()
            .build();

    /**
     * A fraction, not a percent: 0.10 means one player in ten. It stays 0.10 unless decoding sets
     * a value.
     */
    private float sleepPercentage = 0.10f;

    public float getSleepPercentage() {
        return this.sleepPercentage;
    }
}
