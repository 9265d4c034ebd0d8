// Stand-in for the game server's formatting helpers.
package com.hypixel.hytale.common.util;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class FormatUtil {
    private static final String[] UNITS = {"B", "KiB", "MiB", "GiB", "TiB"};

    private FormatUtil() {
    }

    /** 1536 gives "1.50 KiB". */
    public static String bytesToString(long bytes) {
        double value = bytes;
        int unit = 0;
        while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit == 0 ? bytes + " B" : String.format(Locale.ROOT, "%.2f %s", value, UNITS[unit]);
    }

    /** 10 s in nanoseconds gives "10s" abbreviated, "10 seconds" otherwise. */
    public static String timeUnitToString(long value, TimeUnit unit, boolean abbreviated) {
        long millis = unit.toMillis(value);
        if (millis % 60_000 == 0 && millis > 0) {
            long minutes = millis / 60_000;
            return abbreviated ? minutes + "m" : minutes + (minutes == 1 ? " minute" : " minutes");
        }
        if (millis % 1000 == 0) {
            long seconds = millis / 1000;
            return abbreviated ? seconds + "s" : seconds + (seconds == 1 ? " second" : " seconds");
        }
        return abbreviated ? millis + "ms" : millis + " milliseconds";
    }
}
