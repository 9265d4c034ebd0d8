/*
 * Holds the automatic garbage-collection settings and their codec, which clamps values as they are
 * decoded: the heap trigger to 0.5–0.99, consecutive checks to at least 1, and the minimum
 * interval to at least 30 seconds.
 */
package com.peltatix.optimizer;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public final class AutoGcConfig {
    /**
     * Clamping happens in the setters, so a configured trigger of 1.2 is stored as 0.99 and an
     * interval of 10 as 30.
     */
    public static final BuilderCodec<AutoGcConfig> CODEC = BuilderCodec.builder(AutoGcConfig.class, AutoGcConfig::new)
            .append(new KeyedCodec<>("Enabled", Codec.BOOLEAN), (cfg, value) -> cfg.enabled = value, cfg -> cfg.enabled).add()
            .append(new KeyedCodec<>("HeapUsageTrigger", Codec.DOUBLE), (cfg, value) -> cfg.heapUsageTrigger = clamp(value, 0.5, 0.99), cfg -> cfg.heapUsageTrigger).add()
            .append(new KeyedCodec<>("ConsecutiveChecks", Codec.INTEGER), (cfg, value) -> cfg.consecutiveChecks = Math.max(1, value), cfg -> cfg.consecutiveChecks).add()
            .append(new KeyedCodec<>("MinIntervalSeconds", Codec.INTEGER), (cfg, value) -> cfg.minIntervalSeconds = Math.max(30, value), cfg -> cfg.minIntervalSeconds).add()
            .build();

    private boolean enabled = true;
    /**
     * Fraction of the maximum heap, not a percentage.
     */
    private double heapUsageTrigger = 0.90;
    private int consecutiveChecks = 3;
    /**
     * Default of 900 seconds, fifteen minutes between triggered collections.
     */
    private int minIntervalSeconds = 900;

    public boolean isEnabled() {
        return enabled;
    }

    public double getHeapUsageTrigger() {
        return heapUsageTrigger;
    }

    public int getConsecutiveChecks() {
        return consecutiveChecks;
    }

    public int getMinIntervalSeconds() {
        return minIntervalSeconds;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
