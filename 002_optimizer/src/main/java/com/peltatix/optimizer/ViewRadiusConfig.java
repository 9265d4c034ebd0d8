/*
 * Holds the settings for adjusting view radius from server load (TPS and heap pressure thresholds,
 * radius bounds, a decrease factor, cooldown and recovery timing) and maps them to and from keyed
 * data through CODEC. An instance starts with the field defaults, then each decoded key overwrites
 * its field through the setter lambda. Only two keys are sanitized on decode; every other value is
 * stored as given and read back through the getters.
 */
package com.peltatix.optimizer;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public final class ViewRadiusConfig {
    /**
     * Each append pairs a key with a setter and a getter, so encoding writes back what was stored.
     * For example, RecoveryDelaySeconds of -30 is stored as 0 by Math.max, and
     * RecoveryPlayerDropPercent of 1.5 is stored as 1.0 by clamp01, so a round trip emits 0 and
     * 1.0.
     */
    public static final BuilderCodec<ViewRadiusConfig> CODEC = BuilderCodec.builder(ViewRadiusConfig.class, ViewRadiusConfig::new)
            .append(new KeyedCodec<>("Enabled", Codec.BOOLEAN), (cfg, v) -> cfg.enabled = v, cfg -> cfg.enabled).add()
            .append(new KeyedCodec<>("BroadcastChanges", Codec.BOOLEAN), (cfg, v) -> cfg.broadcastChanges = v, cfg -> cfg.broadcastChanges).add()
            .append(new KeyedCodec<>("Min", Codec.INTEGER), (cfg, v) -> cfg.min = v, cfg -> cfg.min).add()
            .append(new KeyedCodec<>("Max", Codec.INTEGER), (cfg, v) -> cfg.max = v, cfg -> cfg.max).add()
            .append(new KeyedCodec<>("DecreaseFactor", Codec.DOUBLE), (cfg, v) -> cfg.decreaseFactor = v, cfg -> cfg.decreaseFactor).add()
            .append(new KeyedCodec<>("AdjustmentCooldownSeconds", Codec.INTEGER), (cfg, v) -> cfg.adjustmentCooldownSeconds = v, cfg -> cfg.adjustmentCooldownSeconds).add()
            .append(new KeyedCodec<>("RecoveryDelaySeconds", Codec.INTEGER), (cfg, v) -> cfg.recoveryDelaySeconds = Math.max(0, v), cfg -> cfg.recoveryDelaySeconds).add()
            .append(new KeyedCodec<>("RecoveryPlayerDropPercent", Codec.DOUBLE), (cfg, v) -> cfg.recoveryPlayerDropPercent = clamp01(v), cfg -> cfg.recoveryPlayerDropPercent).add()
            .append(new KeyedCodec<>("TpsLow", Codec.DOUBLE), (cfg, v) -> cfg.tpsLow = v, cfg -> cfg.tpsLow).add()
            .append(new KeyedCodec<>("TpsHigh", Codec.DOUBLE), (cfg, v) -> cfg.tpsHigh = v, cfg -> cfg.tpsHigh).add()
            .append(new KeyedCodec<>("HeapPressureHigh", Codec.DOUBLE), (cfg, v) -> cfg.heapPressureHigh = v, cfg -> cfg.heapPressureHigh).add()
            .append(new KeyedCodec<>("HeapPressureLow", Codec.DOUBLE), (cfg, v) -> cfg.heapPressureLow = v, cfg -> cfg.heapPressureLow).add()
            .build();

    /**
     * These initializers are the values used when the codec leaves a field untouched, since the
     * codec builds instances with the no-argument constructor.
     */
    private boolean enabled = true;
    private boolean broadcastChanges = true;
    private int min = 5;
    private int max = 14;
    private double decreaseFactor = 0.75;
    private int adjustmentCooldownSeconds = 5;
    private int recoveryDelaySeconds = 900;
    /**
     * A fraction rather than a percentage: 0.20 means a twenty percent drop, and decoded values
     * are held in 0.0 to 1.0.
     */
    private double recoveryPlayerDropPercent = 0.20;
    private double tpsLow = 15.0;
    private double tpsHigh = 25.0;
    private double heapPressureHigh = 0.90;
    private double heapPressureLow = 0.80;

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isBroadcastChanges() {
        return broadcastChanges;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public double getDecreaseFactor() {
        return decreaseFactor;
    }

    public int getAdjustmentCooldownSeconds() {
        return adjustmentCooldownSeconds;
    }

    public int getRecoveryDelaySeconds() {
        return recoveryDelaySeconds;
    }

    public double getRecoveryPlayerDropPercent() {
        return recoveryPlayerDropPercent;
    }

    public double getTpsLow() {
        return tpsLow;
    }

    public double getTpsHigh() {
        return tpsHigh;
    }

    public double getHeapPressureHigh() {
        return heapPressureHigh;
    }

    public double getHeapPressureLow() {
        return heapPressureLow;
    }

    /**
     * Values inside the range, including exactly 0.0 and 1.0, return unchanged; NaN fails both
     * comparisons and is also returned unchanged.
     */
    private static double clamp01(double value) {
        if (value < 0.0) return 0.0;
        if (value > 1.0) return 1.0;
        return value;
    }
}
