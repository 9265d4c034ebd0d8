/*
 * Holds eleven adjustable settings with defaults, exposed only through getters. CODEC pairs each
 * field with a key of the same name plus a setter and a getter lambda, so decoding writes fields
 * and encoding reads them. With no public setters, values change only through the codec. The shown
 * code performs no range or ordering checks on these values.
 */
package com.peltatix.optimizer;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public final class AiLodConfig {
    /**
     * Each append names a key and its value codec, the lambda that writes the field and the one
     * that reads it, and add closes the entry; AiLodConfig::new supplies the instance, whose field
     * initializers give the defaults. Renaming a key string changes which stored entry fills the
     * field, so settings saved under the old name would no longer be read.
     */
    public static final BuilderCodec<AiLodConfig> CODEC = BuilderCodec.builder(AiLodConfig.class, AiLodConfig::new)
        .append(new KeyedCodec<>("Enabled", Codec.BOOLEAN), (cfg, v) -> cfg.enabled = v, cfg -> cfg.enabled)
        .add()
        .append(
            new KeyedCodec<>("UpdateIntervalMs", Codec.INTEGER),
            (cfg, v) -> cfg.updateIntervalMs = v,
            cfg -> cfg.updateIntervalMs
        )
        .add()
        .append(
            new KeyedCodec<>("UseVisibility", Codec.BOOLEAN),
            (cfg, v) -> cfg.useVisibility = v,
            cfg -> cfg.useVisibility
        )
        .add()
        .append(
            new KeyedCodec<>("NearDistance", Codec.DOUBLE),
            (cfg, v) -> cfg.nearDistance = v,
            cfg -> cfg.nearDistance
        )
        .add()
        .append(
            new KeyedCodec<>("MidDistance", Codec.DOUBLE),
            (cfg, v) -> cfg.midDistance = v,
            cfg -> cfg.midDistance
        )
        .add()
        .append(
            new KeyedCodec<>("FarDistance", Codec.DOUBLE),
            (cfg, v) -> cfg.farDistance = v,
            cfg -> cfg.farDistance
        )
        .add()
        .append(
            new KeyedCodec<>("MidTickSeconds", Codec.DOUBLE),
            (cfg, v) -> cfg.midTickSeconds = v,
            cfg -> cfg.midTickSeconds
        )
        .add()
        .append(
            new KeyedCodec<>("FarTickSeconds", Codec.DOUBLE),
            (cfg, v) -> cfg.farTickSeconds = v,
            cfg -> cfg.farTickSeconds
        )
        .add()
        .append(
            new KeyedCodec<>("VeryFarTickSeconds", Codec.DOUBLE),
            (cfg, v) -> cfg.veryFarTickSeconds = v,
            cfg -> cfg.veryFarTickSeconds
        )
        .add()
        .append(
            new KeyedCodec<>("MinTickSeconds", Codec.DOUBLE),
            (cfg, v) -> cfg.minTickSeconds = v,
            cfg -> cfg.minTickSeconds
        )
        .add()
        .append(
            new KeyedCodec<>("ApplyToCustomNPCs", Codec.BOOLEAN),
            (cfg, v) -> cfg.applyToCustomNPCs = v,
            cfg -> cfg.applyToCustomNPCs
        )
        .add()
        .build();

    private boolean enabled = true;
    /**
     * Stored as whole milliseconds with Codec.INTEGER, unlike the distance and seconds values,
     * which use Codec.DOUBLE.
     */
    private int updateIntervalMs = 150;
    private boolean useVisibility = true;
    /**
     * Default distances rise 40, 80, 120; nothing here enforces that order, so a decoded config
     * may break it.
     */
    private double nearDistance = 40.0;
    private double midDistance = 80.0;
    private double farDistance = 120.0;
    /**
     * Seconds values as doubles; the defaults run from the 0.05 minimum up to 1.0.
     */
    private double midTickSeconds = 0.2;
    private double farTickSeconds = 0.5;
    private double veryFarTickSeconds = 1.0;
    private double minTickSeconds = 0.05;
    /**
     * The only setting that is off by default.
     */
    private boolean applyToCustomNPCs = false;

    public boolean isEnabled() {
        return enabled;
    }

    public int getUpdateIntervalMs() {
        return updateIntervalMs;
    }

    public boolean isUseVisibility() {
        return useVisibility;
    }

    public double getNearDistance() {
        return nearDistance;
    }

    public double getMidDistance() {
        return midDistance;
    }

    public double getFarDistance() {
        return farDistance;
    }

    public double getMidTickSeconds() {
        return midTickSeconds;
    }

    public double getFarTickSeconds() {
        return farTickSeconds;
    }

    public double getVeryFarTickSeconds() {
        return veryFarTickSeconds;
    }

    public double getMinTickSeconds() {
        return minTickSeconds;
    }

    public boolean isApplyToCustomNPCs() {
        return applyToCustomNPCs;
    }
}
