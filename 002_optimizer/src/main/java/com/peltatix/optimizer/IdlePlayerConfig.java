/*
 * Holds the idle-player settings, read and written through CODEC. The settings cover an enable
 * flag, an idle timeout, a check interval, and three paired toggle-and-radius settings, plus a
 * flag for clearing the world map cache. The setters passed to the codec clamp every numeric value
 * into a fixed range, so the getters always return bounded numbers. Booleans pass through
 * unchanged.
 */
package com.peltatix.optimizer;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public final class IdlePlayerConfig {

    /**
     * Decoding floors IdleTimeoutSeconds at 30 and CheckIntervalSeconds at 5. It clamps
     * IdleViewRadius and IdleHotRadius to 2 through 6, and IdleMinLoadedRadius to 2 through 4. For
     * example, an IdleViewRadius of 10 becomes min(6, 10) = 6, and 0 becomes max(2, 0) = 2.
     */
    public static final BuilderCodec<IdlePlayerConfig> CODEC = BuilderCodec.builder(
                    IdlePlayerConfig.class, IdlePlayerConfig::new)
            .append(new KeyedCodec<>("Enabled", Codec.BOOLEAN), (c, v) -> c.enabled = v, c -> c.enabled)
            .add()
            .append(new KeyedCodec<>("IdleTimeoutSeconds", Codec.INTEGER), (c, v) -> c.idleTimeoutSeconds = Math.max(30, v), c -> c.idleTimeoutSeconds)
            .add()
            .append(new KeyedCodec<>("CheckIntervalSeconds", Codec.INTEGER), (c, v) -> c.checkIntervalSeconds = Math.max(5, v), c -> c.checkIntervalSeconds)
            .add()
            .append(new KeyedCodec<>("ReduceViewRadius", Codec.BOOLEAN), (c, v) -> c.reduceViewRadius = v, c -> c.reduceViewRadius)
            .add()
            .append(new KeyedCodec<>("IdleViewRadius", Codec.INTEGER), (c, v) -> c.idleViewRadius = Math.max(2, Math.min(6, v)), c -> c.idleViewRadius)
            .add()
            .append(new KeyedCodec<>("ReduceHotRadius", Codec.BOOLEAN), (c, v) -> c.reduceHotRadius = v, c -> c.reduceHotRadius)
            .add()
            .append(new KeyedCodec<>("IdleHotRadius", Codec.INTEGER), (c, v) -> c.idleHotRadius = Math.max(2, Math.min(6, v)), c -> c.idleHotRadius)
            .add()
            .append(new KeyedCodec<>("ReduceMinLoadedRadius", Codec.BOOLEAN), (c, v) -> c.reduceMinLoadedRadius = v, c -> c.reduceMinLoadedRadius)
            .add()
            .append(new KeyedCodec<>("IdleMinLoadedRadius", Codec.INTEGER), (c, v) -> c.idleMinLoadedRadius = Math.max(2, Math.min(4, v)), c -> c.idleMinLoadedRadius)
            .add()
            .append(new KeyedCodec<>("ClearWorldMapCache", Codec.BOOLEAN), (c, v) -> c.clearWorldMapCache = v, c -> c.clearWorldMapCache)
            .add()
            .build();

    /**
     * Unlike the despawn config, this one is enabled by default.
     */
    private boolean enabled = true;
    /**
     * The defaults already fall within the decoded ranges: 90 is at least 30, and 10 is at least
     * 5.
     */
    private int idleTimeoutSeconds = 90;
    private int checkIntervalSeconds = 10;

    /**
     * Each radius value is paired with a boolean that decides whether that radius is reduced at
     * all. The radius is kept even while its toggle is false.
     */
    private boolean reduceViewRadius = true;
    private int idleViewRadius = 4;

    private boolean reduceHotRadius = true;
    private int idleHotRadius = 3;

    /**
     * This has a narrower range than the other two radii; its upper bound is 4 rather than 6.
     */
    private boolean reduceMinLoadedRadius = true;
    private int idleMinLoadedRadius = 2;

    /**
     * Decoded as a plain boolean with no dependency on the radius toggles.
     */
    private boolean clearWorldMapCache = true;

    public boolean isEnabled() {
        return enabled;
    }

    public int getIdleTimeoutSeconds() {
        return idleTimeoutSeconds;
    }

    public int getCheckIntervalSeconds() {
        return checkIntervalSeconds;
    }

    public boolean isReduceViewRadius() {
        return reduceViewRadius;
    }

    public int getIdleViewRadius() {
        return idleViewRadius;
    }

    public boolean isReduceHotRadius() {
        return reduceHotRadius;
    }

    public int getIdleHotRadius() {
        return idleHotRadius;
    }

    public boolean isReduceMinLoadedRadius() {
        return reduceMinLoadedRadius;
    }

    public int getIdleMinLoadedRadius() {
        return idleMinLoadedRadius;
    }

    public boolean isClearWorldMapCache() {
        return clearWorldMapCache;
    }
}
