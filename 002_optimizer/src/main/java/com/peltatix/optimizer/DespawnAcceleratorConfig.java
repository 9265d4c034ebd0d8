/*
 * Holds the despawn-accelerator settings, read and written through CODEC under the keys shown.
 * Each setter passed to the codec clamps its value, so the getters return bounded values whatever
 * the source contains. Booleans pass through unchanged. The field initializers give the values an
 * instance has when the codec constructs it with the no-argument constructor.
 */
package com.peltatix.optimizer;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public final class DespawnAcceleratorConfig {

    /**
     * Decoding floors RunIntervalSeconds at 5, InactiveSeconds at 10, NoPlayerRadiusBlocks at 8.0
     * and MinSecondsRemaining at 5, and keeps ReduceRemainingFactor within 0.1 to 1.0. For
     * example, a factor of 2.5 becomes 1.0 and 0.05 becomes 0.1. A radius of 3 becomes 8.0.
     */
    public static final BuilderCodec<DespawnAcceleratorConfig> CODEC = BuilderCodec.builder(
                    DespawnAcceleratorConfig.class, DespawnAcceleratorConfig::new)
            .append(new KeyedCodec<>("Enabled", Codec.BOOLEAN), (c, v) -> c.enabled = v, c -> c.enabled)
            .add()
            .append(new KeyedCodec<>("RunIntervalSeconds", Codec.INTEGER), (c, v) -> c.runIntervalSeconds = Math.max(5, v), c -> c.runIntervalSeconds)
            .add()
            .append(new KeyedCodec<>("InactiveSeconds", Codec.INTEGER), (c, v) -> c.inactiveSeconds = Math.max(10, v), c -> c.inactiveSeconds)
            .add()
            .append(new KeyedCodec<>("NoPlayerRadiusBlocks", Codec.DOUBLE), (c, v) -> c.noPlayerRadiusBlocks = Math.max(8.0, v), c -> c.noPlayerRadiusBlocks)
            .add()
            .append(new KeyedCodec<>("ReduceRemainingFactor", Codec.DOUBLE), (c, v) -> c.reduceRemainingFactor = clamp(v, 0.1, 1.0), c -> c.reduceRemainingFactor)
            .add()
            .append(new KeyedCodec<>("MinSecondsRemaining", Codec.INTEGER), (c, v) -> c.minSecondsRemaining = Math.max(5, v), c -> c.minSecondsRemaining)
            .add()
            .append(new KeyedCodec<>("ApplyToProjectiles", Codec.BOOLEAN), (c, v) -> c.applyToProjectiles = v, c -> c.applyToProjectiles)
            .add()
            .append(new KeyedCodec<>("ApplyToItems", Codec.BOOLEAN), (c, v) -> c.applyToItems = v, c -> c.applyToItems)
            .add()
            .append(new KeyedCodec<>("ApplyToBlockEntities", Codec.BOOLEAN), (c, v) -> c.applyToBlockEntities = v, c -> c.applyToBlockEntities)
            .add()
            .build();

    /**
     * Off by default, so the accelerator does nothing until a decoded config sets Enabled to true.
     */
    private boolean enabled = false;
    private int runIntervalSeconds = 10;
    private int inactiveSeconds = 30;
    private double noPlayerRadiusBlocks = 64.0;
    /**
     * Multiplier applied to an entity's remaining despawn seconds; a value of 1.0 yields no
     * reduction at all.
     */
    private double reduceRemainingFactor = 0.5;
    private int minSecondsRemaining = 10;
    /**
     * The three category flags are combined with OR, so an entity needs to match only one enabled
     * category.
     */
    private boolean applyToProjectiles = true;
    private boolean applyToItems = true;
    private boolean applyToBlockEntities = true;

    public boolean isEnabled() {
        return enabled;
    }

    public int getRunIntervalSeconds() {
        return runIntervalSeconds;
    }

    public int getInactiveSeconds() {
        return inactiveSeconds;
    }

    public double getNoPlayerRadiusBlocks() {
        return noPlayerRadiusBlocks;
    }

    public double getReduceRemainingFactor() {
        return reduceRemainingFactor;
    }

    public int getMinSecondsRemaining() {
        return minSecondsRemaining;
    }

    public boolean isApplyToProjectiles() {
        return applyToProjectiles;
    }

    public boolean isApplyToItems() {
        return applyToItems;
    }

    public boolean isApplyToBlockEntities() {
        return applyToBlockEntities;
    }

    /**
     * Takes the upper bound first, then the lower bound. For example, clamp(0.05, 0.1, 1.0) gives
     * min(1.0, 0.05) = 0.05, then max(0.1, 0.05) = 0.1.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
