/*
 * Builds a colored TPS report covering every loaded world. The report opens with a header naming
 * the metric window, followed by a heap usage line and then the command's world marked as current.
 * Each remaining world follows in its own block. Each world block derives average, min and max TPS
 * from that world's buffered tick-length metrics and compares average tick time to the target. It
 * also counts entities, handing the count to the world's own thread when called from elsewhere.
 * The three colorFor helpers pick colors by fixed thresholds.
 */
package com.peltatix.optimizer;

import com.hypixel.hytale.common.util.FormatUtil;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.metrics.metric.HistoricMetric;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractWorldCommand;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.commands.world.perf.WorldPerfCommand;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public final class OptimizerTpsCommand extends AbstractWorldCommand {
	private static final String COLOR_HEADER = "#9AD1FF";
	private static final String COLOR_LABEL = "#FFFFFF";
	private static final String COLOR_WORLD = "#C1E0FF";
	private static final String COLOR_MUTED = "#E6EEF7";
	private static final String COLOR_GOOD = "#06EE92";
	private static final String COLOR_WARN = "#FFC800";
	private static final String COLOR_BAD = "#FF5555";

	public OptimizerTpsCommand() {
		super("tps", "optimizer.command.tps.desc");
	}

	@Override
	protected void execute(@Nonnull CommandContext context, @Nonnull World currentWorld, @Nonnull Store<EntityStore> store) {
		Collection<World> worlds = Universe.get().getWorlds().values();
		// A null or empty collection ends the command with a short notice instead of an empty
		// report.
		if (worlds == null || worlds.isEmpty()) {
			context.sendMessage(Message.raw("No worlds are currently loaded."));
			return;
		}

		long[] periods = currentWorld.getBufferedTickLengthMetricSet().getPeriodsNanos();
		// The window label uses the current world's first period, or 10 seconds when the period
		// array is empty.
		long windowNanos = periods.length > 0 ? periods[0] : TimeUnit.SECONDS.toNanos(10);
		String windowLabel = FormatUtil.timeUnitToString(windowNanos, TimeUnit.NANOSECONDS, true);

		Message msg = Message.empty();
		msg.insert(Message.raw("TPS Report").color(COLOR_HEADER).bold(true));
		msg.insert(Message.raw(" (window " + windowLabel + ")").color(COLOR_LABEL));
		msg.insert("\n");
		msg.insert(formatHeapLine());
		msg.insert("\n");
		msg.insert(formatWorldBlock(currentWorld, true));

		for (World world : worlds) {
			// Skips null entries and the current world, since the current world was already
			// printed first.
			if (world == null || world == currentWorld) {
				continue;
			}
			msg.insert("\n");
			msg.insert(formatWorldBlock(world, false));
		}

		context.sendMessage(msg);
	}

	private Message formatWorldBlock(World world, boolean isCurrent) {
		HistoricMetric metrics = world.getBufferedTickLengthMetricSet();
		long tickStepNanos = world.getTickStepNanos();
		double avgTickNanos = metrics.getAverage(0);
		long minTickNanos = metrics.calculateMin(0);
		long maxTickNanos = metrics.calculateMax(0);

		// Min and max are crossed on purpose: the longest tick gives the lowest TPS and the
		// shortest tick the highest.
		double avgTps = WorldPerfCommand.tpsFromDelta(avgTickNanos, tickStepNanos);
		double minTps = WorldPerfCommand.tpsFromDelta(maxTickNanos, tickStepNanos);
		double maxTps = WorldPerfCommand.tpsFromDelta(minTickNanos, tickStepNanos);
		double avgTickMs = avgTickNanos / 1_000_000.0;
		// Target tick time in milliseconds from the world's TPS. Math.max keeps the divisor at
		// least 1: 20 TPS gives 50 ms, and 0 is treated as 1, giving 1000 ms.
		double targetTickMs = 1000.0 / Math.max(1, world.getTps());

		Message block = Message.empty();
		String worldMarker = isCurrent ? "Current World: " : "World: ";
		block.insert(Message.raw(worldMarker).color(COLOR_LABEL));
		block.insert(Message.raw(world.getName()).color(COLOR_WORLD));
		block.insert("\n");
		block.insert(Message.raw("TPS ").color(COLOR_LABEL));
		block.insert(Message.raw(formatNumber(avgTps)).color(colorForTps(avgTps)));
		block.insert(Message.raw(" (min " + formatNumber(minTps) + " / max " + formatNumber(maxTps) + ")").color(COLOR_MUTED));
		block.insert("\n");
		block.insert(Message.raw("Tick ").color(COLOR_LABEL));
		block.insert(Message.raw(formatNumber(avgTickMs) + "ms").color(colorForTick(avgTickMs, targetTickMs)));
		block.insert(Message.raw("  Target ").color(COLOR_LABEL));
		block.insert(Message.raw(String.valueOf(world.getTps())).color(COLOR_WORLD));
		block.insert("\n");
		block.insert(Message.raw("Players ").color(COLOR_LABEL));
		block.insert(Message.raw(String.valueOf(world.getPlayerCount())).color(COLOR_WORLD));
		block.insert(Message.raw("  Entities ").color(COLOR_LABEL));
		block.insert(Message.raw(String.valueOf(getEntityCount(world))).color(COLOR_WORLD));
		return block;
	}

	private Message formatHeapLine() {
		Runtime runtime = Runtime.getRuntime();
		long max = runtime.maxMemory();
		long total = runtime.totalMemory();
		long free = runtime.freeMemory();
		// Used heap is allocated minus free, and the percentage is taken against maxMemory rather
		// than allocated memory. For example, 3 GiB used of a 4 GiB max gives 0.75, which shows as
		// a warning. A max of zero or less shows 0%.
		long used = total - free;
		double usedPct = max > 0 ? (double) used / (double) max : 0.0d;

		Message line = Message.empty();
		line.insert(Message.raw("Heap ").color(COLOR_LABEL));
		line.insert(Message.raw(FormatUtil.bytesToString(used)).color(colorForHeap(usedPct)));
		line.insert(Message.raw(" / " + FormatUtil.bytesToString(max)).color(COLOR_LABEL));
		line.insert(Message.raw(" (" + formatNumber(usedPct * 100.0) + "%)").color(COLOR_LABEL));
		return line;
	}

	private int getEntityCount(World world) {
		if (world == null) {
			return 0;
		}
		// On the world's own thread the store is read directly. Otherwise the read is queued with
		// world.execute so it runs on that thread.
		if (world.isInThread()) {
			return world.getEntityStore().getStore().getEntityCount();
		}
		try {
			CompletableFuture<Integer> future = new CompletableFuture<>();
			world.execute(() -> {
				try {
					future.complete(world.getEntityStore().getStore().getEntityCount());
				} catch (Throwable ignored) {
					future.complete(0);
				}
			});
			// Waits at most 2 seconds. A timeout, an interruption or any failure inside the task
			// yields 0, so a busy world shows 0 entities instead of stalling the report.
			return future.get(2, TimeUnit.SECONDS);
		} catch (Throwable ignored) {
			return 0;
		}
	}

	/**
	 * The thresholds are fixed rather than scaled to the world's target: 19.5 and above is good,
	 * 18.0 up to 19.5 is a warning, and anything lower is bad.
	 */
	private String colorForTps(double tps) {
		if (tps >= 19.5) {
			return COLOR_GOOD;
		}
		if (tps >= 18.0) {
			return COLOR_WARN;
		}
		return COLOR_BAD;
	}

	/**
	 * The thresholds are scaled to the target. With a 50 ms target, up to 52.5 ms is good, up to
	 * 62.5 ms is a warning, and anything longer is bad.
	 */
	private String colorForTick(double tickMs, double targetMs) {
		if (tickMs <= targetMs * 1.05) {
			return COLOR_GOOD;
		}
		if (tickMs <= targetMs * 1.25) {
			return COLOR_WARN;
		}
		return COLOR_BAD;
	}

	/**
	 * usedPct is a fraction, not a percent: up to 0.70 is good, up to 0.85 is a warning, and
	 * anything above is bad.
	 */
	private String colorForHeap(double usedPct) {
		if (usedPct <= 0.70) {
			return COLOR_GOOD;
		}
		if (usedPct <= 0.85) {
			return COLOR_WARN;
		}
		return COLOR_BAD;
	}

	/**
	 * Locale.ROOT keeps a dot as the decimal separator whatever the server locale, and values are
	 * rounded to two places, so 19.876 becomes "19.88".
	 */
	private String formatNumber(double value) {
		return String.format(Locale.ROOT, "%.2f", value);
	}
}
