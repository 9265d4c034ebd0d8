/*
 * Holds the optimizer's top-level settings: a loop interval in seconds plus one nested settings
 * object per feature. CODEC reads and writes each of these under a fixed key. CODEC builds each
 * instance with the no-arg constructor, so decoding starts from the field defaults below and then
 * applies the decoded values through the setter lambdas. Callers reach each section through a
 * getter that returns the held instance, so every holder of this config shares that section's
 * state.
 */
package com.peltatix.optimizer;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public final class OptimizerPluginConfig {
	/**
	 * Each append pairs a key with a setter and a getter lambda, and the nested keys delegate to
	 * each section's own CODEC. Adding a section therefore needs a field, a getter and an
	 * append/add pair here. The string in each KeyedCodec is the stored key name, so renaming it
	 * changes the stored format.
	 */
	public static final BuilderCodec<OptimizerPluginConfig> CODEC = BuilderCodec.builder(
			OptimizerPluginConfig.class, OptimizerPluginConfig::new)
			.append(new KeyedCodec<>("LoopIntervalSeconds", Codec.INTEGER),
					(cfg, value) -> cfg.loopIntervalSeconds = value, cfg -> cfg.loopIntervalSeconds)
			.add()
			.append(new KeyedCodec<>("ViewRadius", ViewRadiusConfig.CODEC),
					(cfg, value) -> cfg.viewRadius = value, cfg -> cfg.viewRadius)
			.add()
			.append(new KeyedCodec<>("Simulation", SimulationConfig.CODEC),
					(cfg, value) -> cfg.simulation = value, cfg -> cfg.simulation)
			.add()
			.append(new KeyedCodec<>("PerPlayerDistance", PerPlayerDistanceConfig.CODEC),
					(cfg, value) -> cfg.perPlayerDistance = value, cfg -> cfg.perPlayerDistance)
			.add()
			.append(new KeyedCodec<>("AiLod", AiLodConfig.CODEC),
					(cfg, value) -> cfg.aiLod = value, cfg -> cfg.aiLod)
			.add()
			.append(new KeyedCodec<>("Logging", LoggingConfig.CODEC),
					(cfg, value) -> cfg.logging = value, cfg -> cfg.logging)
			.add()
			.append(new KeyedCodec<>("IdlePlayer", IdlePlayerConfig.CODEC),
					(cfg, value) -> cfg.idlePlayer = value, cfg -> cfg.idlePlayer)
			.add()
			.append(new KeyedCodec<>("Profiler", ProfilerConfig.CODEC),
					(cfg, value) -> cfg.profiler = value, cfg -> cfg.profiler)
			.add()
			.append(new KeyedCodec<>("DespawnAccelerator", DespawnAcceleratorConfig.CODEC),
					(cfg, value) -> cfg.despawnAccelerator = value, cfg -> cfg.despawnAccelerator)
			.add()
			.append(new KeyedCodec<>("AutoGc", AutoGcConfig.CODEC),
					(cfg, value) -> cfg.autoGc = value, cfg -> cfg.autoGc)
			.add()
			.build();

	/**
	 * Starts at 3 and is replaced when LoopIntervalSeconds is decoded. No range check is made
	 * here, so a zero or negative value is kept as given.
	 */
	private int loopIntervalSeconds = 3;
	/**
	 * Each section starts as a fresh default instance, so a newly constructed config returns a
	 * non-null object from every section getter.
	 */
	private ViewRadiusConfig viewRadius = new ViewRadiusConfig();
	private SimulationConfig simulation = new SimulationConfig();
	private PerPlayerDistanceConfig perPlayerDistance = new PerPlayerDistanceConfig();
	private AiLodConfig aiLod = new AiLodConfig();
	private LoggingConfig logging = new LoggingConfig();
	private IdlePlayerConfig idlePlayer = new IdlePlayerConfig();
	private ProfilerConfig profiler = new ProfilerConfig();
	private DespawnAcceleratorConfig despawnAccelerator = new DespawnAcceleratorConfig();
	private AutoGcConfig autoGc = new AutoGcConfig();

	public int getLoopIntervalSeconds() {
		return loopIntervalSeconds;
	}

	/**
	 * Package-private, so outside of decoding only classes in this package can change the
	 * interval.
	 */
	void setLoopIntervalSeconds(int value) {
		this.loopIntervalSeconds = value;
	}

	/**
	 * Returns the held object itself, so changes made through it are seen by every other holder of
	 * this config.
	 */
	public ViewRadiusConfig getViewRadius() {
		return viewRadius;
	}

	public SimulationConfig getSimulation() {
		return simulation;
	}

	public PerPlayerDistanceConfig getPerPlayerDistance() {
		return perPlayerDistance;
	}

	public AiLodConfig getAiLod() {
		return aiLod;
	}

	public LoggingConfig getLogging() {
		return logging;
	}

	public IdlePlayerConfig getIdlePlayer() {
		return idlePlayer;
	}

	public ProfilerConfig getProfiler() {
		return profiler;
	}

	public DespawnAcceleratorConfig getDespawnAccelerator() {
		return despawnAccelerator;
	}

	public AutoGcConfig getAutoGc() {
		return autoGc;
	}
}
