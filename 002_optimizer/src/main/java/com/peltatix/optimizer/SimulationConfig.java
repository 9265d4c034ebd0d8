/*
 * Holds seven settings, decoded by CODEC under the keys Enabled, Min, Max, DecreaseStep,
 * RecoveryStep, TpsLow and TpsHigh, and exposes them through read-only getters.
 */
package com.peltatix.optimizer;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public final class SimulationConfig {
    /**
     * The codec builds each instance with the no-arg constructor and assigns each decoded key
     * straight to its field, so the initializers below are the starting values and no range check
     * is applied; a Min above Max is kept as given.
     */
    public static final BuilderCodec<SimulationConfig> CODEC = BuilderCodec.builder(SimulationConfig.class, SimulationConfig::new)
            .append(new KeyedCodec<>("Enabled", Codec.BOOLEAN), (cfg, v) -> cfg.enabled = v, cfg -> cfg.enabled).add()
            .append(new KeyedCodec<>("Min", Codec.INTEGER), (cfg, v) -> cfg.min = v, cfg -> cfg.min).add()
            .append(new KeyedCodec<>("Max", Codec.INTEGER), (cfg, v) -> cfg.max = v, cfg -> cfg.max).add()
            .append(new KeyedCodec<>("DecreaseStep", Codec.INTEGER), (cfg, v) -> cfg.decreaseStep = v, cfg -> cfg.decreaseStep).add()
            .append(new KeyedCodec<>("RecoveryStep", Codec.INTEGER), (cfg, v) -> cfg.recoveryStep = v, cfg -> cfg.recoveryStep).add()
            .append(new KeyedCodec<>("TpsLow", Codec.DOUBLE), (cfg, v) -> cfg.tpsLow = v, cfg -> cfg.tpsLow).add()
            .append(new KeyedCodec<>("TpsHigh", Codec.DOUBLE), (cfg, v) -> cfg.tpsHigh = v, cfg -> cfg.tpsHigh).add()
            .build();

    /**
     * With no setters, these values change only through CODEC decoding.
     */
    private boolean enabled = true;
    private int min = 5;
    private int max = 11;
    private int decreaseStep = 2;
    private int recoveryStep = 1;
    private double tpsLow = 15.0;
    private double tpsHigh = 20.0;

    public SimulationConfig() {}

    public boolean isEnabled() { return enabled; }
    public int getMin() { return min; }
    public int getMax() { return max; }
    public int getDecreaseStep() { return decreaseStep; }
    public int getRecoveryStep() { return recoveryStep; }
    public double getTpsLow() { return tpsLow; }
    public double getTpsHigh() { return tpsHigh; }
}
