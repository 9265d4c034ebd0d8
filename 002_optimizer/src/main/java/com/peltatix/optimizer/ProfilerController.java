/*
 * Samples every loaded world's TPS and average tick time once per second on a background thread,
 * then folds the samples into a ProfileData report with per-world statistics, lag spikes, live
 * player and entity counts, server totals, JVM resource figures and optimizer settings. init must
 * run first so the logger and profiler config are set. startProfile launches one run at a time,
 * guarded by the volatile isProfiling flag, and returns a future. Other code reports each
 * optimizer decision through markOptimizerDecision; that counter is reset when a run starts and
 * read when the run is analyzed.
 */
package com.peltatix.optimizer;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.metrics.metric.HistoricMetric;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.commands.world.perf.WorldPerfCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Controls background profiling: runs snapshots every second for a given duration,
 * analyzes them, and returns ProfileData.
 */
final class ProfilerController {

    private HytaleLogger logger;
    private ProfilerConfig profilerCfg;
    private OptimizerPluginConfig optimizerCfg;

    /**
     * Set before the async task starts and cleared by the task on both success and failure, so a
     * second startProfile call made while a run is active gets an already-completed future holding
     * null.
     */
    private volatile boolean isProfiling = false;
    /**
     * Shared between the sampling task and callers of markOptimizerDecision, hence atomic; its
     * value at analysis time is the number of decisions reported during the current run.
     */
    private final AtomicInteger optimizerDecisionCount = new AtomicInteger();

    void init(HytaleLogger logger, ProfilerConfig cfg) {
        this.logger = logger;
        this.profilerCfg = cfg;
    }

    void updateConfig(ProfilerConfig cfg) {
        this.profilerCfg = cfg;
    }

    /**
     * Replaces the config read when optimizer flags are filled in; startProfile also replaces it,
     * so the last of the two writes before analysis wins.
     */
    void updateOptimizerConfig(OptimizerPluginConfig cfg) {
        this.optimizerCfg = cfg;
    }

    void markOptimizerDecision() {
        optimizerDecisionCount.incrementAndGet();
    }

    /**
     * Start background profiling with given duration and optimizer config reference.
     */
    CompletableFuture<ProfileData> startProfile(int durationSeconds, OptimizerPluginConfig optimizerCfg) {
        // Callers must handle a null result, which here means a run was already in progress and
        // from the task below means profiling failed.
        if (isProfiling) {
            return CompletableFuture.completedFuture(null);
        }

        isProfiling = true;
        optimizerDecisionCount.set(0);
        this.optimizerCfg = optimizerCfg;

        // No executor is passed, so this runs on the default async executor, and the sleeps and
        // the five-second entity-count wait below block that thread rather than the caller.
        return CompletableFuture.supplyAsync(() -> {
            try {
                long startTime = System.currentTimeMillis();
                List<Snapshot> snapshots = new ArrayList<>();
                // One sample per second, so the sample count equals durationSeconds; zero or a
                // negative value takes no samples, and analysis then yields a report with no world
                // entries.
                int sampleCount = durationSeconds;
                long sampleInterval = 1000L;

                for (int i = 0; i < sampleCount; i++) {
                    Snapshot snapshot = collectSnapshot();
                    snapshots.add(snapshot);

                    try {
                        // The sleep also follows the last sample, so a run of N seconds takes
                        // about N seconds plus collection time.
                        Thread.sleep(sampleInterval);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        // An interrupt ends sampling early, but the snapshots already taken are
                        // still analyzed and returned.
                        break;
                    }
                }

                long endTime = System.currentTimeMillis();
                ProfileData data = analyzeSnapshots(snapshots, startTime, endTime);

                // Cleared before returning so a new run can begin once this one's report is built.
                isProfiling = false;
                return data;
            } catch (Throwable t) {
                isProfiling = false;
                if (logger != null) {
                    logger.atSevere().withCause(t).log("Profiling failed");
                }
                return null;
            }
        });
    }

    /**
     * Collect current per-world metrics.
     */
    private Snapshot collectSnapshot() {
        Snapshot snap = new Snapshot();
        snap.timestamp = System.currentTimeMillis();

        // World metrics
        for (World world : Universe.get().getWorlds().values()) {
            if (world == null)
                continue;

            WorldSnapshot ws = new WorldSnapshot();
            ws.worldName = world.getName();
            ws.playerCount = world.getPlayerCount();

            HistoricMetric metrics = world.getBufferedTickLengthMetricSet();
            long tickStepNanos = world.getTickStepNanos();
            // The same raw average, taken from index 0 of the buffered tick-length metric, feeds
            // the TPS conversion against the world's tick step and, divided by one million, the
            // millisecond tick time that the 70 and 100 thresholds in analysis compare against.
            double avgTickTime = metrics.getAverage(0);
            ws.tps = WorldPerfCommand.tpsFromDelta(avgTickTime, tickStepNanos);
            ws.tickTime = avgTickTime / 1_000_000.0;

            snap.worlds.add(ws);
        }

        return snap;
    }

    /**
     * Analyze snapshots and create ProfileData.
     */
    private ProfileData analyzeSnapshots(List<Snapshot> snapshots, long startTime, long endTime) {
        ProfileData data = new ProfileData(startTime, endTime);

        // Initialize world metrics
        Map<String, ProfileData.WorldMetrics> worldMetricsMap = new HashMap<>();
        // First pass creates one WorldMetrics per distinct world name in first-seen order and
        // records the highest sampled player count; that peak is later overwritten by the live
        // count if the world is still found.
        for (Snapshot snap : snapshots) {
            for (WorldSnapshot ws : snap.worlds) {
                ProfileData.WorldMetrics wm = worldMetricsMap.get(ws.worldName);
                if (wm == null) {
                    wm = new ProfileData.WorldMetrics(ws.worldName);
                    worldMetricsMap.put(ws.worldName, wm);
                    data.worldMetrics.add(wm);
                }
                wm.playerCount = Math.max(wm.playerCount, ws.playerCount);
            }
        }

        // Calculate world metrics
        for (ProfileData.WorldMetrics wm : data.worldMetrics) {
            List<Double> tpsValues = new ArrayList<>();
            List<Double> tickTimeValues = new ArrayList<>();
            List<Long> sampleTimes = new ArrayList<>();

            for (Snapshot snap : snapshots) {
                for (WorldSnapshot ws : snap.worlds) {
                    if (ws.worldName.equals(wm.worldName)) {
                        tpsValues.add(ws.tps);
                        tickTimeValues.add(ws.tickTime);
                        sampleTimes.add(snap.timestamp);
                    }
                }
            }

            if (!tpsValues.isEmpty()) {
                // Keep sample order for lag spike timestamps
                List<Double> orderedTickTimes = new ArrayList<>(tickTimeValues);
                Collections.sort(tpsValues);
                Collections.sort(tickTimeValues);

                // TPS stats
                double tpsSum = 0;
                for (double tps : tpsValues)
                    tpsSum += tps;
                wm.avgTps = tpsSum / tpsValues.size();
                wm.minTps = tpsValues.get(0);
                wm.maxTps = tpsValues.get(tpsValues.size() - 1);

                // Tick time percentiles
                double tickTimeSum = 0;
                for (double tickTime : tickTimeValues)
                    tickTimeSum += tickTime;
                wm.avgTickTime = tickTimeSum / tickTimeValues.size();

                // Nearest-rank indexes on the sorted list: with 10 samples p50 is index 5, p95 is
                // (int) 9.5 = 9 and p99 is (int) 9.9 = 9; with 1 sample all three are index 0. The
                // Math.min clamp keeps an index equal to size from running past the end.
                int p50Index = tickTimeValues.size() / 2;
                int p95Index = (int) (tickTimeValues.size() * 0.95);
                int p99Index = (int) (tickTimeValues.size() * 0.99);

                wm.p50TickTime = tickTimeValues.get(Math.min(p50Index, tickTimeValues.size() - 1));
                wm.p95TickTime = tickTimeValues.get(Math.min(p95Index, tickTimeValues.size() - 1));
                wm.p99TickTime = tickTimeValues.get(Math.min(p99Index, tickTimeValues.size() - 1));
                wm.maxTickTime = tickTimeValues.get(tickTimeValues.size() - 1);

                // Detect lag spikes (tick time > 70ms)
                for (int i = 0; i < orderedTickTimes.size(); i++) {
                    double tickTime = orderedTickTimes.get(i);
                    if (tickTime > 70.0) {
                        String cause = "Unknown";
                        if (tickTime > 100.0)
                            cause = "Heavy load";
                        // The time is that of the snapshot the sample came from.
                        wm.lagSpikes.add(new ProfileData.LagSpike(sampleTimes.get(i), tickTime, cause));
                    }
                }
            }

            // Get current player and entity counts from the live world
            World world = Universe.get().getWorld(wm.worldName);
            if (world != null) {
                wm.playerCount = world.getPlayerCount();
                // Schedule entity count on world thread
                try {
                    CompletableFuture<Integer> entityCountFuture = new CompletableFuture<>();
                    // The entity store is read on the world's own thread through world.execute;
                    // this thread waits up to five seconds, and a timeout or any failure records 0
                    // entities.
                    world.execute(() -> {
                        try {
                            int count = world.getEntityStore().getStore().getEntityCount();
                            entityCountFuture.complete(count);
                        } catch (Throwable t) {
                            entityCountFuture.complete(0);
                        }
                    });
                    wm.entityCount = entityCountFuture.get(5, TimeUnit.SECONDS);
                } catch (Throwable t) {
                    wm.entityCount = 0;
                }
            }
        }

        // Calculate server metrics
        for (ProfileData.WorldMetrics wm : data.worldMetrics) {
            data.serverMetrics.totalEntities += wm.entityCount;
            // npcCount is only summed here; nothing in this class sets it.
            data.serverMetrics.totalNpcs += wm.npcCount;
        }

        // Total players comes from the universe at analysis time, not from summing per-world
        // counts, so it can differ from the playersPerWorld values.
        data.serverMetrics.totalPlayers = Universe.get().getPlayers().size();

        for (ProfileData.WorldMetrics wm : data.worldMetrics) {
            data.serverMetrics.playersPerWorld.put(wm.worldName, wm.playerCount);
        }

        // Calculate global TPS stats
        List<Double> allTps = new ArrayList<>();
        // Pools every world's samples from every snapshot, so each world counts once per sample
        // regardless of load; the sort is only used to pick min and max.
        for (Snapshot snap : snapshots) {
            for (WorldSnapshot ws : snap.worlds) {
                allTps.add(ws.tps);
            }
        }
        if (!allTps.isEmpty()) {
            Collections.sort(allTps);
            double tpsSum = 0;
            for (double tps : allTps)
                tpsSum += tps;
            data.serverMetrics.globalAvgTps = tpsSum / allTps.size();
            data.serverMetrics.globalMinTps = allTps.get(0);
            data.serverMetrics.globalMaxTps = allTps.get(allTps.size() - 1);
        }

        // Resource metrics
        ProfileData.ResourceMetrics freshMetrics = new ProfileData.ResourceMetrics();
        data.resourceMetrics.heapUsed = freshMetrics.heapUsed;
        data.resourceMetrics.heapCommitted = freshMetrics.heapCommitted;
        data.resourceMetrics.heapMax = freshMetrics.heapMax;
        data.resourceMetrics.heapUsagePercent = freshMetrics.heapUsagePercent;
        data.resourceMetrics.nonHeapUsed = freshMetrics.nonHeapUsed;
        data.resourceMetrics.gcMinorCount = freshMetrics.gcMinorCount;
        data.resourceMetrics.gcMinorTime = freshMetrics.gcMinorTime;
        data.resourceMetrics.gcMajorCount = freshMetrics.gcMajorCount;
        data.resourceMetrics.gcMajorTime = freshMetrics.gcMajorTime;
        data.resourceMetrics.cpuUsage = freshMetrics.cpuUsage;
        data.resourceMetrics.threadCount = freshMetrics.threadCount;
        data.resourceMetrics.uptime = freshMetrics.uptime;

        // Optimizer metrics
        data.optimizerMetrics.globalViewRadius = HytaleServer.get().getConfig().getMaxViewRadius();
        // A null optimizer config makes both feature flags false.
        data.optimizerMetrics.aiLodEnabled = optimizerCfg != null && optimizerCfg.getAiLod().isEnabled();
        data.optimizerMetrics.idlePlayerEnabled = optimizerCfg != null && optimizerCfg.getIdlePlayer().isEnabled();
        data.optimizerMetrics.optimizerDecisions = optimizerDecisionCount.get();

        return data;
    }

    /**
     * Single snapshot data point.
     */
    private static class Snapshot {
        /**
         * Wall-clock millis at collection start, used as the time of any lag spike found in this
         * snapshot.
         */
        long timestamp;
        List<WorldSnapshot> worlds = new ArrayList<>();
    }

    /**
     * World snapshot data.
     */
    private static class WorldSnapshot {
        String worldName;
        int playerCount;
        double tps;
        double tickTime;
    }
}
