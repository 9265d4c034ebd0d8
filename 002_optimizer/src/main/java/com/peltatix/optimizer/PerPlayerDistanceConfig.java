/*
 * Per-player distance settings, decoded by CODEC from eight keys into fields with declared
 * defaults. The fields are exposed only through getters. Nothing here checks that Min does not
 * exceed Max or that any value is positive, so consumers receive the values exactly as decoded.
 */
package com.peltatix.optimizer;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public final class PerPlayerDistanceConfig {
	/**
	 * Each key maps to one field. Like the top-level config, decoding starts from a new instance,
	 * so the defaults below remain for any field not set.
	 */
	public static final BuilderCodec<PerPlayerDistanceConfig> CODEC = BuilderCodec.builder(PerPlayerDistanceConfig.class, PerPlayerDistanceConfig::new)
			.append(new KeyedCodec<>("Enabled", Codec.BOOLEAN), (cfg, v) -> cfg.enabled = v, cfg -> cfg.enabled).add()
			.append(new KeyedCodec<>("Min", Codec.INTEGER), (cfg, v) -> cfg.min = v, cfg -> cfg.min).add()
			.append(new KeyedCodec<>("Max", Codec.INTEGER), (cfg, v) -> cfg.max = v, cfg -> cfg.max).add()
			.append(new KeyedCodec<>("MinLoadedEnabled", Codec.BOOLEAN), (cfg, v) -> cfg.minLoadedEnabled = v, cfg -> cfg.minLoadedEnabled).add()
			.append(new KeyedCodec<>("MinLoadedOffset", Codec.INTEGER), (cfg, v) -> cfg.minLoadedOffset = v, cfg -> cfg.minLoadedOffset).add()
			.append(new KeyedCodec<>("HotspotTpsLow", Codec.DOUBLE), (cfg, v) -> cfg.hotspotTpsLow = v, cfg -> cfg.hotspotTpsLow).add()
			.append(new KeyedCodec<>("HotspotReduceBy", Codec.INTEGER), (cfg, v) -> cfg.hotspotReduceBy = v, cfg -> cfg.hotspotReduceBy).add()
			.append(new KeyedCodec<>("CooldownSeconds", Codec.INTEGER), (cfg, v) -> cfg.cooldownSeconds = v, cfg -> cfg.cooldownSeconds).add()
			.build();

	private boolean enabled = true;
	/**
	 * The defaults give a range of 5 to 11, but the two bounds are separate keys with no check
	 * linking them.
	 */
	private int min = 5;
	private int max = 11;
	/**
	 * Off by default: the per-player min-loaded radius is only lowered when MinLoadedEnabled is true.
	 */
	private boolean minLoadedEnabled = false;
	private int minLoadedOffset = 1;
	/**
	 * The only double field in this class: the hotspot TPS threshold, defaulting to 15.0.
	 */
	private double hotspotTpsLow = 15.0;
	private int hotspotReduceBy = 2;
	private int cooldownSeconds = 5;

	public boolean isEnabled() {
		return enabled;
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}

	public boolean isMinLoadedEnabled() {
		return minLoadedEnabled;
	}

	public int getMinLoadedOffset() {
		return minLoadedOffset;
	}

	public double getHotspotTpsLow() {
		return hotspotTpsLow;
	}

	public int getHotspotReduceBy() {
		return hotspotReduceBy;
	}

	public int getCooldownSeconds() {
		return cooldownSeconds;
	}
}
