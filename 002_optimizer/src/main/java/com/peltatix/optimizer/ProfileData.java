/*
 * Holds one profiling run's results as plain mutable holders: per-world tick and load figures with
 * their lag spikes, server-wide totals, a JVM resource snapshot and optimizer settings.
 * ProfileReport reads these holders to write its text and JSON output. The world, server and
 * optimizer holders start at zero or false and carry only what code outside these types writes
 * into them. Only the resource holder gathers its own values, reading the JVM management beans at
 * the moment the ProfileData is created.
 */
package com.peltatix.optimizer;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data structure for profiling results.
 */
final class ProfileData {
    /**
     * Epoch milliseconds that bound the run. The report prints startTime as its date, shows
     * endTime minus startTime divided by 1000 as whole seconds, and measures each lag spike's
     * offset from startTime.
     */
    final long startTime;
    final long endTime;
    /**
     * One entry per world, kept in list order. The report writes its tables and its JSON array in
     * this same order, and an empty list just yields an empty table and an empty worlds array.
     */
    final List<WorldMetrics> worldMetrics = new ArrayList<>();
    final ServerMetrics serverMetrics = new ServerMetrics();
    /**
     * Built as a field initializer, so the JVM figures are sampled while this object is
     * constructed. They are not averaged over the startTime to endTime span.
     */
    final ResourceMetrics resourceMetrics = new ResourceMetrics();
    final OptimizerMetrics optimizerMetrics = new OptimizerMetrics();
    
    ProfileData(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }
    
    /**
     * Per-world results. Every numeric field starts at zero, so a world with nothing written into
     * it reports 0.00 TPS and 0.00 ms rather than failing.
     */
    static final class WorldMetrics {
        final String worldName;
        double avgTps;
        double minTps;
        double maxTps;
        double avgTickTime;
        double p50TickTime;
        double p95TickTime;
        double p99TickTime;
        double maxTickTime;
        int playerCount;
        int entityCount;
        int npcCount;
        long chunksLoaded;
        long chunksUnloaded;
        long chunksGenerated;
        /**
         * Spikes are kept in the order they were added. The text report prints only the first five
         * but counts them all, and the JSON keeps only the count.
         */
        final List<LagSpike> lagSpikes = new ArrayList<>();
        
        WorldMetrics(String worldName) {
            this.worldName = worldName;
            this.avgTps = 0.0;
            this.minTps = 0.0;
            this.maxTps = 0.0;
            this.avgTickTime = 0.0;
            this.p50TickTime = 0.0;
            this.p95TickTime = 0.0;
            this.p99TickTime = 0.0;
            this.maxTickTime = 0.0;
            this.playerCount = 0;
            this.entityCount = 0;
            this.npcCount = 0;
            this.chunksLoaded = 0;
            this.chunksUnloaded = 0;
            this.chunksGenerated = 0;
        }
    }
    
    static final class ServerMetrics {
        int totalPlayers;
        /**
         * Maps a world name to its player count. The text report uses the map's size as the world
         * count, so that count can differ from the number of worldMetrics entries.
         */
        final Map<String, Integer> playersPerWorld = new HashMap<>();
        double globalAvgTps;
        double globalMinTps;
        double globalMaxTps;
        int totalEntities;
        int totalNpcs;
        long totalChunksLoaded;
        long totalChunksUnloaded;
        long totalChunksGenerated;
        
        ServerMetrics() {
            this.totalPlayers = 0;
            this.globalAvgTps = 0.0;
            this.globalMinTps = 0.0;
            this.globalMaxTps = 0.0;
            this.totalEntities = 0;
            this.totalNpcs = 0;
            this.totalChunksLoaded = 0;
            this.totalChunksUnloaded = 0;
            this.totalChunksGenerated = 0;
        }
    }
    
    /**
     * Byte counts come straight from the memory bean. GC times and uptime are in milliseconds as
     * the beans report them.
     */
    static final class ResourceMetrics {
        long heapUsed;
        long heapCommitted;
        long heapMax;
        double heapUsagePercent;
        long nonHeapUsed;
        int gcMinorCount;
        long gcMinorTime;
        int gcMajorCount;
        long gcMajorTime;
        double cpuUsage;
        int threadCount;
        long uptime;
        
        ResourceMetrics() {
            MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
            MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
            MemoryUsage nonHeapUsage = memoryBean.getNonHeapMemoryUsage();
            
            this.heapUsed = heapUsage.getUsed();
            this.heapCommitted = heapUsage.getCommitted();
            // A heap with no defined maximum reports zero or less, so the committed size is used
            // as the ceiling. This keeps the percentage below meaningful instead of negative.
            this.heapMax = heapUsage.getMax() > 0 ? heapUsage.getMax() : heapUsage.getCommitted();
            // Example: 512 MiB used of a 2048 MiB maximum gives 512 / 2048 * 100 = 25.0. A zero
            // ceiling yields 0.0 instead of dividing by zero.
            this.heapUsagePercent = heapMax > 0 ? (double) heapUsed / heapMax * 100.0 : 0.0;
            this.nonHeapUsed = nonHeapUsage.getUsed();
            
            // Collect GC metrics
            List<GarbageCollectorMXBean> gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
            long minorTime = 0, majorTime = 0;
            int minorCount = 0, majorCount = 0;
            for (GarbageCollectorMXBean gcBean : gcBeans) {
                String name = gcBean.getName().toLowerCase();
                // Collectors are split by name only. Any name containing young, minor or eden
                // counts as minor, and every other collector is added to the major totals,
                // including collectors with unrecognized names. For example, G1 Young Generation
                // is minor and G1 Old Generation is major. The compound assignment narrows the
                // long counts to int.
                if (name.contains("young") || name.contains("minor") || name.contains("eden")) {
                    minorTime += gcBean.getCollectionTime();
                    minorCount += gcBean.getCollectionCount();
                } else {
                    majorTime += gcBean.getCollectionTime();
                    majorCount += gcBean.getCollectionCount();
                }
            }
            this.gcMinorCount = minorCount;
            this.gcMinorTime = minorTime;
            this.gcMajorCount = majorCount;
            this.gcMajorTime = majorTime;
            
            // Collect thread count and uptime
            ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
            // Live thread count at construction time, daemon threads included.
            this.threadCount = threadBean.getThreadCount();
            RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
            this.uptime = runtimeBean.getUptime();
            // Summed thread CPU time; not used for the CPU usage value
            long processCpuTime = threadBean.getCurrentThreadCpuTime();
            long[] threadIds = threadBean.getAllThreadIds();
            for (long threadId : threadIds) {
                processCpuTime += threadBean.getThreadCpuTime(threadId);
            }
            this.cpuUsage = 0.0; // CPU usage is not computed
        }
    }
    
    /**
     * Optimizer settings and activity carried for the report. All fields default to zero or false,
     * and none of them is computed in this type.
     */
    static final class OptimizerMetrics {
        int globalViewRadius = 0;
        int perPlayerHotRadiusMin = 0;
        int perPlayerHotRadiusMax = 0;
        boolean aiLodEnabled = false;
        boolean idlePlayerEnabled = false;
        int optimizerDecisions = 0;
        double estimatedRamSaved = 0.0;
    }
    
    /**
     * A single slow tick. The timestamp uses the same epoch-millisecond scale as startTime,
     * tickTime is in milliseconds as the report prints it, and likelyCause is free text shown in
     * parentheses.
     */
    static final class LagSpike {
        final long timestamp;
        final double tickTime;
        final String likelyCause;
        
        LagSpike(long timestamp, double tickTime, String likelyCause) {
            this.timestamp = timestamp;
            this.tickTime = tickTime;
            this.likelyCause = likelyCause;
        }
    }
}
