/*
 * Requests a garbage collection when heap usage stays above the configured fraction for several
 * consecutive tick calls, no more often than the minimum interval, and logs how much free memory
 * changed. init must supply the logger and config before tick acts; updateConfig swaps settings
 * without resetting the counters.
 */
package com.peltatix.optimizer;

import com.hypixel.hytale.common.util.FormatUtil;
import com.hypixel.hytale.logger.HytaleLogger;

final class AutoGcController
{
    private HytaleLogger logger;
    private AutoGcConfig cfg;

    private int highCount;
    private long lastGcMs;

    void init(HytaleLogger logger, AutoGcConfig cfg)
    {
        this.logger = logger;
        this.cfg = cfg;
    }

    void updateConfig(AutoGcConfig cfg)
    {
        this.cfg = cfg;
    }

    void tick()
    {
        if (cfg == null || !cfg.isEnabled())
        {
            // Disabling resets the streak so a later re-enable starts counting from zero.
            highCount = 0;
            return;
        }

        Runtime rt = Runtime.getRuntime();
        long max = rt.maxMemory();
        long total = rt.totalMemory();
        long free = rt.freeMemory();
        long used = total - free;
        // Usage is measured against the maximum heap: 7.4 GiB used of 8 GiB gives 0.925, which
        // reaches the 0.90 default.
        double usage = max > 0 ? (double) used / (double) max : 0.0;

        if (usage >= cfg.getHeapUsageTrigger())
        {
            highCount++;
        } else
        {
            // Any reading below the trigger breaks the streak, so the checks must be consecutive.
            highCount = 0;
        }

        if (highCount < cfg.getConsecutiveChecks())
        {
            return;
        }

        long nowMs = System.currentTimeMillis();
        // Seconds to milliseconds: 900 becomes 900000. lastGcMs starts at zero, so the first
        // qualifying tick is never held back.
        long minInterval = cfg.getMinIntervalSeconds() * 1000L;
        if (nowMs - lastGcMs < minInterval)
        {
            return;
        }

        lastGcMs = nowMs;
        highCount = 0;

        long beforeFree = rt.freeMemory();
        System.gc();
        long afterFree = rt.freeMemory();
        // Can be negative when the heap grew or allocations happened during the collection; the
        // log line then reports the amount used.
        long deltaFree = afterFree - beforeFree;

        if (logger != null)
        {
            if (deltaFree >= 0)
            {
                logger.atInfo().log("AutoGC triggered (heap=%.2f%%). Memory freed: %s", usage * 100.0, FormatUtil.bytesToString(deltaFree));
            } else
            {
                logger.atInfo().log("AutoGC triggered (heap=%.2f%%). Memory used: %s (alloc. during GC)", usage * 100.0, FormatUtil.bytesToString(-deltaFree));
            }
        }
    }

}
