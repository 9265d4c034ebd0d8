/*
 * Holds the profiler's settings and the codec that maps them to the keys Enabled,
 * AutoWindowDurationSeconds, ProfileDurationSeconds and ExportJson. ProfileReport.saveReport reads
 * isExportJson to decide whether a JSON file accompanies the text report.
 */
package com.peltatix.optimizer;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public final class ProfilerConfig {

    /**
     * The setters clamp decoded integers. An AutoWindowDurationSeconds of 10 becomes 30 and 500
     * becomes 120, while a ProfileDurationSeconds of 5 becomes 20 and 90 becomes 60. The getters
     * return the stored values, so encoding writes the clamped numbers.
     */
    public static final BuilderCodec<ProfilerConfig> CODEC = BuilderCodec.<ProfilerConfig>builder(ProfilerConfig.class, ProfilerConfig::new)
            .append(new KeyedCodec<>("Enabled", Codec.BOOLEAN),
                    (cfg, value) -> cfg.enabled = value,
                    cfg -> cfg.enabled)
            .add()
            .append(new KeyedCodec<>("AutoWindowDurationSeconds", Codec.INTEGER),
                    (cfg, value) -> cfg.autoWindowDurationSeconds = Math.max(30, Math.min(120, value)),
                    cfg -> cfg.autoWindowDurationSeconds)
            .add()
            .append(new KeyedCodec<>("ProfileDurationSeconds", Codec.INTEGER),
                    (cfg, value) -> cfg.profileDurationSeconds = Math.max(20, Math.min(60, value)),
                    cfg -> cfg.profileDurationSeconds)
            .add()
            .append(new KeyedCodec<>("ExportJson", Codec.BOOLEAN),
                    (cfg, value) -> cfg.exportJson = value,
                    cfg -> cfg.exportJson)
            .add()
            .build();

    /**
     * These defaults apply to instances made by the constructor, and they already lie inside the
     * clamp ranges.
     */
    private boolean enabled = true;
    private int autoWindowDurationSeconds = 60; // 30-120 seconds
    private int profileDurationSeconds = 30; // 20-60 seconds
    private boolean exportJson = true;

    public boolean isEnabled() {
        return enabled;
    }

    public int getAutoWindowDurationSeconds() {
        return autoWindowDurationSeconds;
    }

    public int getProfileDurationSeconds() {
        return profileDurationSeconds;
    }

    public boolean isExportJson() {
        return exportJson;
    }
}
