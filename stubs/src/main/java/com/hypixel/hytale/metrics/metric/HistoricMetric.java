// Stand-in for the game server's historic metric: timestamped samples kept for a few windows.
package com.hypixel.hytale.metrics.metric;

import java.util.ArrayDeque;
import java.util.Deque;

public class HistoricMetric {
    private final long[] periodsNanos;
    /** Pairs of (timestamp nanos, value), oldest first. */
    private final Deque<long[]> samples = new ArrayDeque<>();

    public HistoricMetric(long... periodsNanos) {
        this.periodsNanos = periodsNanos.clone();
    }

    public long[] getPeriodsNanos() {
        return periodsNanos.clone();
    }

    public synchronized void add(long timestampNanos, long value) {
        samples.addLast(new long[]{timestampNanos, value});
        long longest = 0;
        for (long p : periodsNanos) {
            longest = Math.max(longest, p);
        }
        while (!samples.isEmpty() && timestampNanos - samples.peekFirst()[0] > longest) {
            samples.pollFirst();
        }
    }

    /** Average of the samples within the period; 0 with none. */
    public synchronized double getAverage(int periodIndex) {
        long sum = 0;
        int n = 0;
        for (long[] s : window(periodIndex)) {
            sum += s[1];
            n++;
        }
        return n == 0 ? 0.0 : (double) sum / n;
    }

    public synchronized long calculateMin(int periodIndex) {
        long min = Long.MAX_VALUE;
        for (long[] s : window(periodIndex)) {
            min = Math.min(min, s[1]);
        }
        return min == Long.MAX_VALUE ? 0L : min;
    }

    public synchronized long calculateMax(int periodIndex) {
        long max = Long.MIN_VALUE;
        for (long[] s : window(periodIndex)) {
            max = Math.max(max, s[1]);
        }
        return max == Long.MIN_VALUE ? 0L : max;
    }

    private Iterable<long[]> window(int periodIndex) {
        if (samples.isEmpty()) {
            return samples;
        }
        long newest = samples.peekLast()[0];
        long from = newest - periodsNanos[periodIndex];
        return samples.stream().filter(s -> s[0] >= from)::iterator;
    }
}
