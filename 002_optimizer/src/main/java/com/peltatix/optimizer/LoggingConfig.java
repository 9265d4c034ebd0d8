/*
 * Holds two logging settings and the CODEC that maps them to the keys EnableEventLogging and
 * EventLogCooldownSeconds. A new instance starts with event logging on and a 30-second cooldown.
 */
package com.peltatix.optimizer;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public final class LoggingConfig {

    /**
     * Each append pairs a key with a setter used when decoding and a getter used when encoding.
     */
    public static final BuilderCodec<LoggingConfig> CODEC = BuilderCodec.builder(LoggingConfig.class, LoggingConfig::new)
            .append(new KeyedCodec<>("EnableEventLogging", Codec.BOOLEAN),
                    (cfg, value) -> cfg.enableEventLogging = value,
                    cfg -> cfg.enableEventLogging)
            .add()
            .append(new KeyedCodec<>("EventLogCooldownSeconds", Codec.INTEGER),
                    (cfg, value) -> cfg.eventLogCooldownSeconds = value,
                    cfg -> cfg.eventLogCooldownSeconds)
            .add()
            .build();

    private boolean enableEventLogging = true;
    private int eventLogCooldownSeconds = 30;

    public boolean isEnableEventLogging() {
        return enableEventLogging;
    }

    public int getEventLogCooldownSeconds() {
        return eventLogCooldownSeconds;
    }
}
