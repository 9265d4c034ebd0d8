/*
 * Turns server health into radius suggestions: computeDecision samples the lowest tick rate across
 * loaded worlds and the JVM heap fill ratio, then lets two independent deciders fill an
 * AdaptiveDecision. One decider handles the global view radius and the other a per-player hot
 * radius. Each decider is gated by its own cooldown timestamp kept in this object, and a cheap
 * early check skips both when every enabled feature looks healthy and no cooldown has elapsed.
 * Global reductions also record the time and player count, which later gate recovery. init must
 * run before computeDecision because every decision reads cfg.
 */
package com.peltatix.optimizer;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.metrics.metric.HistoricMetric;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.commands.world.perf.WorldPerfCommand;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class AdaptiveController {
    /**
     * Platform memory bean, read on each decision for heap usage.
     */
    private final MemoryMXBean memoryMxBean = ManagementFactory.getMemoryMXBean();
    /**
     * Timestamps in System.nanoTime units; this pair records when each decider last produced a
     * value and drives its cooldown.
     */
    private long lastGlobalAdjustNanos = 0L;
    private long lastPerPlayerAdjustNanos = 0L;
    /**
     * Set only on a global reduction; zero means none recorded, which disables the recovery delay
     * check.
     */
    private long lastGlobalReduceNanos = 0L;
    /**
     * Player count at the last global reduction, the baseline for the player-drop recovery rule.
     */
    private int lastGlobalReducePlayerCount = 0;

    private HytaleLogger logger;
    private OptimizerPluginConfig cfg;

    void init(@Nonnull HytaleLogger logger, @Nonnull OptimizerPluginConfig cfg) {
        this.logger = logger;
        this.cfg = cfg;
    }

    void updateConfig(@Nonnull OptimizerPluginConfig cfg) {
        this.cfg = cfg;
    }

    @Nonnull
    AdaptiveDecision computeDecision() {
        final long now = System.nanoTime();

        double tps = getWorstWorldTps();
        double heapPressure = getHeapPressure();

        AdaptiveDecision decision = new AdaptiveDecision();
        decision.reason = "tps=" + round1(tps) + " heap=" + round2(heapPressure);

        // Only a shortcut: the deciders repeat their own enable and cooldown checks, so not
        // skipping does not guarantee a change.
        if (canSkipDecisions(now, tps, heapPressure)) {
            return decision;
        }

        maybeDecideGlobalViewRadius(now, tps, heapPressure, decision);
        maybeDecidePerPlayerHotRadius(now, tps, decision);

        return decision;
    }

    /**
     * Returns true only when no feature is enabled, or when every enabled feature sees healthy
     * signals and its cooldown has not yet passed; a degraded reading or an elapsed cooldown
     * forces full evaluation. The global check uses the view radius thresholds, the per-player
     * check the simulation tpsHigh.
     */
    private boolean canSkipDecisions(long now, double tps, double heapPressure) {
        final boolean globalEnabled = cfg.getViewRadius().isEnabled();
        final boolean perPlayerEnabled = cfg.getSimulation().isEnabled() && cfg.getPerPlayerDistance().isEnabled();
        if (!globalEnabled && !perPlayerEnabled) return true;

        // Any degraded signal means a decision is needed
        if (globalEnabled) {
            if (tps < cfg.getViewRadius().getTpsHigh()) return false;
            if (heapPressure > cfg.getViewRadius().getHeapPressureLow()) return false;
        }
        if (perPlayerEnabled && tps < cfg.getSimulation().getTpsHigh()) return false;

        // Healthy state: only decide once a cooldown has elapsed
        if (globalEnabled) {
            long cooldownNanos = cfg.getViewRadius().getAdjustmentCooldownSeconds() * 1_000_000_000L;
            if (now - lastGlobalAdjustNanos > cooldownNanos) return false;
        }
        if (perPlayerEnabled) {
            long cooldownNanos = cfg.getPerPlayerDistance().getCooldownSeconds() * 1_000_000_000L;
            if (now - lastPerPlayerAdjustNanos > cooldownNanos) return false;
        }

        return true;
    }

    private void maybeDecideGlobalViewRadius(long now, double tps, double heapPressure, AdaptiveDecision out) {
        if (!cfg.getViewRadius().isEnabled()) return;

        long cooldownNanos = cfg.getViewRadius().getAdjustmentCooldownSeconds() * 1_000_000_000L;
        // The cooldown runs from the last produced value, not the last call; with a 30 s cooldown,
        // a value set at time t blocks the next until more than 30 s have passed.
        if (now - lastGlobalAdjustNanos <= cooldownNanos) return;

        Integer next = decideGlobalViewRadius(now, tps, heapPressure);
        if (next != null) {
            out.newGlobalViewRadius = next;
            // Stamped only when a value is produced, so a call that yields null leaves the
            // cooldown open and the next call tries again.
            lastGlobalAdjustNanos = now;
        }
    }

    private void maybeDecidePerPlayerHotRadius(long now, double tps, AdaptiveDecision out) {
        if (!cfg.getSimulation().isEnabled()) return;
        if (!cfg.getPerPlayerDistance().isEnabled()) return;

        long cooldownNanos = cfg.getPerPlayerDistance().getCooldownSeconds() * 1_000_000_000L;
        if (now - lastPerPlayerAdjustNanos <= cooldownNanos) return;

        // decidePerPlayerHotRadius always returns a clamped value, so once the cooldown passes a
        // target is always set and the cooldown restarts.
        Integer hot = decidePerPlayerHotRadius(tps);
        if (hot != null) {
            out.perPlayerHotRadiusTarget = hot;
            if (cfg.getPerPlayerDistance().isMinLoadedEnabled()) {
                // Negative offsets count as zero; e.g. hot 8, offset 2, range 4..16 gives a
                // min-loaded target of 6, while hot 4 would clamp 2 up to 4.
                int offset = Math.max(0, cfg.getPerPlayerDistance().getMinLoadedOffset());
                int min = cfg.getPerPlayerDistance().getMin();
                int max = cfg.getPerPlayerDistance().getMax();
                out.perPlayerMinLoadedRadiusTarget = clamp(hot - offset, min, max);
            }
            lastPerPlayerAdjustNanos = now;
        }
    }

    /**
     * Under heap pressure or low TPS the global view radius is reduced; when healthy and the recovery conditions
     * are met it is restored to the configured maximum. Reads the current value via
     * ReflectionAccess.getGlobalMaxViewRadius().
     */
    @Nullable
    private Integer decideGlobalViewRadius(long now, double tps, double heapPressure) {
        int cur = ReflectionAccess.getGlobalMaxViewRadius();
        int min = cfg.getViewRadius().getMin();
        int max = cfg.getViewRadius().getMax();
        // Clamping keeps the step logic inside the configured range even if the live value lies
        // outside it.
        cur = clamp(cur, min, max);

        boolean pressureHigh = heapPressure >= cfg.getViewRadius().getHeapPressureHigh();
        boolean pressureLow = heapPressure <= cfg.getViewRadius().getHeapPressureLow();
        boolean tpsLow = tps <= cfg.getViewRadius().getTpsLow();
        boolean tpsHigh = tps >= cfg.getViewRadius().getTpsHigh();

        // Reduction wins over recovery. Example: cur 12, factor 0.75 gives floor(9.0) = 9. If the
        // factor does not lower the value (a factor of 1.0 gives 12 again), it still steps down by
        // one; already at min it returns null.
        if (pressureHigh || tpsLow) {
            int next = (int) Math.max(min, Math.floor(cur * cfg.getViewRadius().getDecreaseFactor()));
            if (next < cur) {
                recordGlobalReduction(now);
                return next;
            }
            if (cur > min) {
                recordGlobalReduction(now);
                return cur - 1;
            }
            return null;
        }

        // Recovery jumps straight to max rather than stepping up; readings between the low and
        // high thresholds leave the radius unchanged.
        if (pressureLow && tpsHigh && cur < max) {
            if (!canRecoverGlobalViewRadius(now)) return null;
            return max;
        }

        return null;
    }

    private void recordGlobalReduction(long now) {
        lastGlobalReduceNanos = now;
        // Counts players across the whole universe, not per world.
        lastGlobalReducePlayerCount = Universe.get().getPlayerCount();
    }

    private boolean canRecoverGlobalViewRadius(long now) {
        int delaySeconds = cfg.getViewRadius().getRecoveryDelaySeconds();
        // The delay applies only once a reduction has been recorded; with a 60 s delay, recovery
        // waits until 60 s after the last reduction.
        if (delaySeconds > 0 && lastGlobalReduceNanos > 0L) {
            long delayNanos = (long) delaySeconds * 1_000_000_000L;
            if (now - lastGlobalReduceNanos < delayNanos) return false;
        }

        double dropPercent = cfg.getViewRadius().getRecoveryPlayerDropPercent();
        if (dropPercent > 0 && lastGlobalReducePlayerCount > 0) {
            int currentPlayers = Universe.get().getPlayerCount();
            // The setting acts as a fraction: 40 players at reduction and 0.25 give ceil(30.0) =
            // 30, so recovery needs 30 or fewer players online now.
            int requiredPlayers = (int) Math.ceil(lastGlobalReducePlayerCount * (1.0 - dropPercent));
            if (currentPlayers > requiredPlayers) return false;
        }

        return true;
    }

    /** Per-player hot radius: starts from the global view radius and adjusts it by the hotspot and simulation TPS rules. */
    @Nullable
    private Integer decidePerPlayerHotRadius(double tps) {
        int global = ReflectionAccess.getGlobalMaxViewRadius();
        int min = cfg.getPerPlayerDistance().getMin();
        int max = cfg.getPerPlayerDistance().getMax();

        // Example: global 12, range 4..16, hotspot threshold 15 with reduce-by 2, simulation
        // tpsLow 16 with step 2; at tps 14 both cuts stack, 12 − 2 − 2 = 8, then the result is
        // clamped.
        int target = clamp(global, min, max);

        // If severe hotspot conditions, reduce a bit
        if (tps < cfg.getPerPlayerDistance().getHotspotTpsLow()) {
            target -= cfg.getPerPlayerDistance().getHotspotReduceBy();
        }

        // Simulation TPS thresholds step the target down or up
        if (tps <= cfg.getSimulation().getTpsLow()) {
            target -= cfg.getSimulation().getDecreaseStep();
        } else if (tps >= cfg.getSimulation().getTpsHigh()) {
            target += cfg.getSimulation().getRecoveryStep();
        }

        return clamp(target, min, max);
    }

    private double getWorstWorldTps() {
        // The minimum over all worlds is used, so one slow world drives decisions; with no worlds,
        // or only null entries, it reports a healthy 20.0.
        double worst = Double.POSITIVE_INFINITY;
        for (Map.Entry<String, World> entry : Universe.get().getWorlds().entrySet()) {
            World world = entry.getValue();
            if (world == null) continue;

            double tps = getWorldTps(world);
            worst = Math.min(worst, tps);
        }
        return Double.isFinite(worst) ? worst : 20.0;
    }

    private double getWorldTps(@Nonnull World world) {
        // TPS derived from the world's buffered tick length metric via WorldPerfCommand.tpsFromDelta
        final long tickStepNanos = world.getTickStepNanos();
        final HistoricMetric metrics = world.getBufferedTickLengthMetricSet();
        // Feeds getAverage(0) of the buffered tick-length metric and the world's tick step into
        // tpsFromDelta.
        return WorldPerfCommand.tpsFromDelta(metrics.getAverage(0), tickStepNanos);
    }

    private double getHeapPressure() {
        MemoryUsage usage = memoryMxBean.getHeapMemoryUsage();
        // getMax is negative when the heap has no defined limit, so committed memory stands in;
        // e.g. 600 MB used of 1000 MB gives 0.6. If both are non-positive, pressure reads 0.0.
        long max = usage.getMax() > 0 ? usage.getMax() : usage.getCommitted();
        if (max <= 0) return 0.0;
        return usage.getUsed() / (double) max;
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    private static String round1(double v) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the server locale, so the
        // reason string stays stable.
        return String.format(Locale.ROOT, "%.1f", v);
    }

    private static String round2(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }
}
