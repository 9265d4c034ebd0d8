/*
 * Turns a ProfileData into a fixed-width plain-text report and, optionally, a JSON document
 * assembled by hand, then writes them into a profiles directory. saveReport is the entry point: it
 * creates the directory, names both files from the run's start second, always writes the text
 * form, and adds JSON only when the profiler config's ExportJson flag is on. Both generators only
 * read the data, so the same object can be rendered more than once. The text builder also derives
 * values, such as the average GC pause, a 50-character heap bar and times truncated to whole
 * units.
 */
package com.peltatix.optimizer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Handles generation and saving of profile reports.
 */
final class ProfileReport {
    
    /**
     * Generates a formatted text report from profile data.
     */
    static String generateTextReport(ProfileData data, OptimizerPluginConfig cfg) {
        StringBuilder sb = new StringBuilder();
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe.
        // Locale.ROOT keeps the digits stable, while the default time zone still applies.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        String timestamp = dateFormat.format(new Date(data.startTime));
        
        sb.append("================================================================================\n");
        sb.append("                    OPTIMIZER PERFORMANCE PROFILE REPORT                        \n");
        sb.append("================================================================================\n");
        sb.append("Generated: ").append(timestamp).append("\n");
        // Integer division truncates, so a 30999 ms run prints as 30 seconds.
        sb.append("Profile Duration: ").append((data.endTime - data.startTime) / 1000).append(" seconds\n");
        sb.append("================================================================================\n\n");
        
        // Overall Health Summary
        sb.append("OVERALL HEALTH SUMMARY\n");
        sb.append("--------------------------------------------------------------------------------\n");
        // The health line combines the server-wide average TPS with the heap snapshot taken when
        // the data object was built.
        sb.append(String.format("TPS: %.1f avg (Target: 20.0) | Memory: %.1f%% used | Threads: %d\n",
            data.serverMetrics.globalAvgTps,
            data.resourceMetrics.heapUsagePercent,
            data.resourceMetrics.threadCount));
        sb.append("\n");
        
        // Player Activity
        sb.append("PLAYER ACTIVITY\n");
        sb.append("--------------------------------------------------------------------------------\n");
        sb.append(String.format("Total Players: %d online across %d world(s)\n", 
            data.serverMetrics.totalPlayers, 
            data.serverMetrics.playersPerWorld.size()));
        // This iterates a HashMap, so the per-world player lines come out in no defined order.
        for (Map.Entry<String, Integer> entry : data.serverMetrics.playersPerWorld.entrySet()) {
            sb.append(String.format("  %s: %d players\n", entry.getKey(), entry.getValue()));
        }
        sb.append("\n");
        
        // Performance Metrics
        sb.append("PERFORMANCE METRICS\n");
        sb.append("--------------------------------------------------------------------------------\n");
        sb.append(String.format("Global TPS: %.2f average (%.2f min, %.2f max)\n",
            data.serverMetrics.globalAvgTps,
            data.serverMetrics.globalMinTps,
            data.serverMetrics.globalMaxTps));
        sb.append("\n");
        
        // Per-world metrics table
        sb.append("Per-World Performance:\n");
        sb.append("+----------------------+-----------+-----------+-----------+\n");
        sb.append("| World                | Avg TPS   | Min TPS   | Max TPS   |\n");
        sb.append("+----------------------+-----------+-----------+-----------+\n");
        for (ProfileData.WorldMetrics wm : data.worldMetrics) {
            // Names longer than 20 characters become their first 17 characters plus three dots,
            // which exactly fills the 20-wide column. A 25-character name, for example, keeps
            // characters 0 to 16. Shorter names are left-aligned and padded by %-20s.
            sb.append(String.format("| %-20s | %9.2f | %9.2f | %9.2f |\n",
                wm.worldName.length() > 20 ? wm.worldName.substring(0, 17) + "..." : wm.worldName,
                wm.avgTps,
                wm.minTps,
                wm.maxTps));
        }
        sb.append("+----------------------+-----------+-----------+-----------+\n");
        sb.append("\n");
        
        // Tick Time Distribution
        for (ProfileData.WorldMetrics wm : data.worldMetrics) {
            sb.append("World: ").append(wm.worldName).append("\n");
            sb.append("  Tick Time Distribution:\n");
            sb.append(String.format("    Average: %.2f ms (Target: <33ms)\n", wm.avgTickTime));
            sb.append(String.format("    Median (p50): %.2f ms\n", wm.p50TickTime));
            sb.append(String.format("    p95: %.2f ms\n", wm.p95TickTime));
            sb.append(String.format("    p99: %.2f ms\n", wm.p99TickTime));
            sb.append(String.format("    Max: %.2f ms\n", wm.maxTickTime));
            
            if (!wm.lagSpikes.isEmpty()) {
                sb.append(String.format("  Lag Spikes Detected: %d spike(s)\n", wm.lagSpikes.size()));
                // Only the first five spikes in list order are listed, while the header above
                // gives the full count. For example, 8 spikes prints a count of 8 and then entries
                // 1 to 5.
                for (int i = 0; i < Math.min(5, wm.lagSpikes.size()); i++) {
                    ProfileData.LagSpike spike = wm.lagSpikes.get(i);
                    // Offset from the start of the run, truncated to whole seconds. A spike at
                    // startTime + 12500 ms shows as +12.
                    long relativeTime = (spike.timestamp - data.startTime) / 1000;
                    sb.append(String.format("    - Spike %d: %.2f ms at +%d seconds (%s)\n",
                        i + 1, spike.tickTime, relativeTime, spike.likelyCause));
                }
            }
            sb.append("\n");
        }
        
        // Resource Usage
        sb.append("RESOURCE USAGE\n");
        sb.append("--------------------------------------------------------------------------------\n");
        sb.append("Memory (Heap):\n");
        // Binary gigabytes, so 1073741824 bytes print as 1.00.
        double heapUsedGB = data.resourceMetrics.heapUsed / (1024.0 * 1024.0 * 1024.0);
        double heapMaxGB = data.resourceMetrics.heapMax / (1024.0 * 1024.0 * 1024.0);
        sb.append(String.format("  Used: %.2f GB / %.2f GB (%.1f%%)\n",
            heapUsedGB, heapMaxGB, data.resourceMetrics.heapUsagePercent));
        sb.append(String.format("  Committed: %.2f GB\n",
            data.resourceMetrics.heapCommitted / (1024.0 * 1024.0 * 1024.0)));
        
        // Memory usage bar (ASCII art)
        int barLength = 50;
        // The cast truncates: 73.9% gives 0.739 * 50 = 36.95, so 36 '=' marks are drawn. The loop
        // always draws exactly 50 cells, so a value above 100% fills the bar without widening it.
        int filled = (int) (data.resourceMetrics.heapUsagePercent / 100.0 * barLength);
        sb.append("  [");
        for (int i = 0; i < barLength; i++) {
            sb.append(i < filled ? "=" : " ");
        }
        sb.append("] ").append(String.format("%.1f%%\n", data.resourceMetrics.heapUsagePercent));
        
        sb.append("\n");
        sb.append("  GC Activity:\n");
        // The average pause is total time divided by count. The guard makes zero collections print
        // 0.0 instead of NaN. For example, 12 collections totalling 90 ms show 7.5 ms each.
        sb.append(String.format("    Minor GC: %d collections (avg %.1f ms each)\n",
            data.resourceMetrics.gcMinorCount,
            data.resourceMetrics.gcMinorCount > 0 ? (double) data.resourceMetrics.gcMinorTime / data.resourceMetrics.gcMinorCount : 0.0));
        sb.append(String.format("    Major GC: %d collections (avg %.1f ms each)\n",
            data.resourceMetrics.gcMajorCount,
            data.resourceMetrics.gcMajorCount > 0 ? (double) data.resourceMetrics.gcMajorTime / data.resourceMetrics.gcMajorCount : 0.0));
        sb.append("\n");
        sb.append("  System:\n");
        sb.append(String.format("    Thread Count: %d active threads\n", data.resourceMetrics.threadCount));
        // Uptime milliseconds are divided by 60000 and truncated, so 119999 ms shows as 1 minute.
        sb.append(String.format("    Server Uptime: %d minutes\n", data.resourceMetrics.uptime / 60000));
        sb.append("\n");
        
        // Optimizer Status
        sb.append("OPTIMIZER STATUS\n");
        sb.append("--------------------------------------------------------------------------------\n");
        sb.append(String.format("Global View Radius: %d\n", data.optimizerMetrics.globalViewRadius));
        sb.append(String.format("AI LOD Enabled: %s\n", data.optimizerMetrics.aiLodEnabled ? "Yes" : "No"));
        sb.append(String.format("Idle Player Optimization: %s\n", data.optimizerMetrics.idlePlayerEnabled ? "Yes" : "No"));
        sb.append(String.format("Optimizer Decisions During Profile: %d\n", data.optimizerMetrics.optimizerDecisions));
        sb.append("\n");
        
        // Footer
        sb.append("================================================================================\n");
        sb.append("End of Report\n");
        sb.append("================================================================================\n");
        
        return sb.toString();
    }
    
    /**
     * Saves a profile report to a file with timestamp.
     */
    static void saveReport(Path profilesDir, ProfileData data, OptimizerPluginConfig cfg) throws IOException {
        // Also creates any missing parent directories and does nothing if the directory already
        // exists, so repeated saves need no setup.
        Files.createDirectories(profilesDir);
        SimpleDateFormat fileFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ROOT);
        // File names use the start time to the second. Two runs that start in the same second map
        // to the same files, and the later save replaces the earlier ones because writeString
        // truncates an existing file.
        String filename = "profile_" + fileFormat.format(new Date(data.startTime));
        
        // Save text report
        Path txtFile = profilesDir.resolve(filename + ".txt");
        String report = generateTextReport(data, cfg);
        // The text report is written first, in UTF-8 by default. If this write throws, the JSON
        // file is not attempted.
        Files.writeString(txtFile, report);
        
        // Save JSON report if enabled
        if (cfg.getProfiler().isExportJson()) {
            // The JSON copy shares the text file's base name and directory and differs only in its
            // extension.
            Path jsonFile = profilesDir.resolve(filename + ".json");
            String json = generateJsonReport(data);
            Files.writeString(jsonFile, json);
        }
    }
    
    /**
     * Generates a JSON report for programmatic analysis.
     */
    private static String generateJsonReport(ProfileData data) {
        // Built by concatenation in a fixed key order. Numbers are appended with Java's default
        // formatting, so duration stays in milliseconds and heap sizes stay in raw bytes, unlike
        // the text report.
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        sb.append("  \"timestamp\": ").append(data.startTime).append(",\n");
        sb.append("  \"duration\": ").append(data.endTime - data.startTime).append(",\n");
        sb.append("  \"server\": {\n");
        sb.append("    \"totalPlayers\": ").append(data.serverMetrics.totalPlayers).append(",\n");
        sb.append("    \"globalTps\": {\n");
        sb.append("      \"avg\": ").append(data.serverMetrics.globalAvgTps).append(",\n");
        sb.append("      \"min\": ").append(data.serverMetrics.globalMinTps).append(",\n");
        sb.append("      \"max\": ").append(data.serverMetrics.globalMaxTps).append("\n");
        sb.append("    }\n");
        sb.append("  },\n");
        sb.append("  \"resources\": {\n");
        sb.append("    \"heapUsed\": ").append(data.resourceMetrics.heapUsed).append(",\n");
        sb.append("    \"heapMax\": ").append(data.resourceMetrics.heapMax).append(",\n");
        sb.append("    \"heapUsagePercent\": ").append(data.resourceMetrics.heapUsagePercent).append(",\n");
        sb.append("    \"threadCount\": ").append(data.resourceMetrics.threadCount).append(",\n");
        sb.append("    \"gcMinorCount\": ").append(data.resourceMetrics.gcMinorCount).append(",\n");
        sb.append("    \"gcMinorTime\": ").append(data.resourceMetrics.gcMinorTime).append(",\n");
        sb.append("    \"gcMajorCount\": ").append(data.resourceMetrics.gcMajorCount).append(",\n");
        sb.append("    \"gcMajorTime\": ").append(data.resourceMetrics.gcMajorTime).append("\n");
        sb.append("  },\n");
        sb.append("  \"worlds\": [\n");
        for (int i = 0; i < data.worldMetrics.size(); i++) {
            ProfileData.WorldMetrics wm = data.worldMetrics.get(i);
            sb.append("    {\n");
            // Escape backslashes and quotes so the name stays a valid JSON string
            sb.append("      \"name\": \"").append(wm.worldName.replace("\\", "\\\\").replace("\"", "\\\"")).append("\",\n");
            sb.append("      \"tps\": {\n");
            sb.append("        \"avg\": ").append(wm.avgTps).append(",\n");
            sb.append("        \"min\": ").append(wm.minTps).append(",\n");
            sb.append("        \"max\": ").append(wm.maxTps).append("\n");
            sb.append("      },\n");
            sb.append("      \"tickTime\": {\n");
            sb.append("        \"avg\": ").append(wm.avgTickTime).append(",\n");
            sb.append("        \"p50\": ").append(wm.p50TickTime).append(",\n");
            sb.append("        \"p95\": ").append(wm.p95TickTime).append(",\n");
            sb.append("        \"p99\": ").append(wm.p99TickTime).append(",\n");
            sb.append("        \"max\": ").append(wm.maxTickTime).append("\n");
            sb.append("      },\n");
            sb.append("      \"playerCount\": ").append(wm.playerCount).append(",\n");
            // Only the number of spikes is exported, not the individual spikes.
            sb.append("      \"lagSpikes\": ").append(wm.lagSpikes.size()).append("\n");
            sb.append("    }");
            // A comma follows every element except the last, which keeps the array valid JSON.
            // With no worlds, the array is just empty brackets.
            if (i < data.worldMetrics.size() - 1) {
                sb.append(",");
            }
            sb.append("\n");
        }
        sb.append("  ],\n");
        sb.append("  \"optimizer\": {\n");
        sb.append("    \"globalViewRadius\": ").append(data.optimizerMetrics.globalViewRadius).append(",\n");
        sb.append("    \"aiLodEnabled\": ").append(data.optimizerMetrics.aiLodEnabled).append(",\n");
        sb.append("    \"idlePlayerEnabled\": ").append(data.optimizerMetrics.idlePlayerEnabled).append(",\n");
        sb.append("    \"decisions\": ").append(data.optimizerMetrics.optimizerDecisions).append("\n");
        sb.append("  }\n");
        sb.append("}\n");
        return sb.toString();
    }
}
