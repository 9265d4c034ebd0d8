// Stand-in for the game server's world performance helpers.
package com.hypixel.hytale.server.core.universe.world.commands.world.perf;

public final class WorldPerfCommand {
    private WorldPerfCommand() {
    }

    /** Ticks per second for an average tick length; never above the target rate of tickStepNanos. */
    public static double tpsFromDelta(double avgTickNanos, long tickStepNanos) {
        return 1_000_000_000.0 / Math.max(avgTickNanos, (double) tickStepNanos);
    }
}
