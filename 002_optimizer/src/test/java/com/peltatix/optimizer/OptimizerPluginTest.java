/*
 * Loads the optimizer into a fresh Launcher per test and checks each of its jobs: config handling
 * at start, the console commands, adaptive view radius, per-player radii, idle players, item
 * despawn, automatic GC and AI level of detail. Most tests call quiet to cancel the plugin's
 * scheduled loops, then call its private loop methods by reflection through run and use flush to
 * wait for work those methods queue on the world thread, so each step happens once and in a known
 * order. Private fields are read with get and back-dated with shift to skip the waits the
 * controllers enforce. measure feeds the world's tick-length metric to make the server look slow
 * or healthy.
 */
package com.peltatix.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Launcher;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.command.system.ConsoleSender;
import com.hypixel.hytale.server.core.entity.Frozen;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.AddPlayerToWorldEvent;
import com.hypixel.hytale.server.core.modules.entity.DespawnComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.entity.player.ChunkTracker;
import com.hypixel.hytale.server.core.modules.time.TimeResource;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.components.StepComponent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bson.BsonDocument;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The optimizer as the launcher loads it: one test per job (O1-O12), then the rules the jobs rest on. */
class OptimizerPluginTest {
    static {
        HytaleLogger.get("test"); // its set-up replaces the root handlers, so it runs before ours is added
    }

    @TempDir
    Path dir;
    private Launcher launcher;
    private OptimizerPlugin plugin;
    private World world;
    /**
     * Starts at the current nanoTime and is only advanced by measure, so each tick-length sample
     * is stamped 20 s after the previous one.
     */
    private long clock = System.nanoTime();
    /**
     * A CopyOnWriteArrayList because the plugin's scheduler threads log while the test thread
     * reads the list.
     */
    private final List<String> logs = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            logs.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @BeforeEach
    void addLogHandler() {
        Logger.getLogger("").addHandler(handler);
    }

    @AfterEach
    void stop() {
        Logger.getLogger("").removeHandler(handler);
        if (launcher != null) {
            launcher.stop();
        }
    }

    // ---- O1 start ----

    @Test
    void startWritesAndLogsTheConfigAndSchedulesTheLoopsUntilStop() throws Exception {
        // With no file, the written config must equal the codec defaults and the startup summary
        // must be logged. The three scheduled loops must be running until stop cancels all of
        // them.
        start(null, false);
        assertEquals(encode(OptimizerPluginConfig.CODEC.getDefaultValue()), BsonDocument.parse(Files.readString(cfg())));
        assertTrue(logs.contains("=== Optimizer config (startup) ==="), logs.toString());
        assertTrue(logs.stream().anyMatch(l -> l.startsWith("ViewRadius: enabled=true min=5 max=14 tpsLow=15.00")), logs.toString());
        List<ScheduledFuture<?>> loops = List.of(get(plugin, "scheduler"), get(plugin, "aiLodScheduler"), get(plugin, "idlePlayerScheduler"));
        assertTrue(loops.stream().noneMatch(Future::isDone));
        launcher.stop();
        // Cleared so @AfterEach does not stop the same launcher a second time.
        launcher = null;
        assertTrue(loops.stream().allMatch(Future::isCancelled));
    }

    @Test
    void startClampsTheLoopIntervalCompletesAPartialFileAndResetsAnInvalidOne() throws Exception {
        OptimizerPluginConfig expected = OptimizerPluginConfig.CODEC.getDefaultValue();
        // Three cases, each started and stopped in turn: interval 1 is clamped to 3, 5 is kept,
        // and an unparseable file is reset to the default of 3. The whole file is rewritten each
        // time, so a partial file comes back complete.
        for (String[] c : new String[][] {{"{'LoopIntervalSeconds':1}", "3"}, {"{'LoopIntervalSeconds':5}", "5"}, {"{not json", "3"}}) {
            start(c[0], false);
            launcher.stop();
            launcher = null;
            // The same expected object is reused because only the loop interval differs between
            // the cases.
            expected.setLoopIntervalSeconds(Integer.parseInt(c[1]));
            assertEquals(encode(expected), BsonDocument.parse(Files.readString(cfg())), c[0]);
        }
        assertTrue(logs.contains("Fixed LoopIntervalSeconds: 1 -> 3 (clamped to 3-15 range)"), logs.toString());
        assertTrue(logs.contains("Config invalid, resetting to defaults"), logs.toString());
    }

    // ---- O2-O6 commands ----

    @Test
    void statusShowsEverySectionAndTheCurrentGlobalViewRadius() throws Exception {
        start(null, false);
        // The loops are cancelled before setting the global radius to 9, so the view-radius loop
        // cannot change it before status reads it.
        quiet();
        HytaleServer.get().getConfig().setMaxViewRadius(9);
        String status = reply("optimizer status");
        assertTrue(status.startsWith("Optimizer status\nGlobalViewRadius=9\nLoopIntervalSeconds=3\nViewRadius enabled=true min=5 max=14"), status);
        for (String section : List.of("\nSimulation enabled=true min=5", "\nPerPlayerDistance enabled=true min=5 max=11 minLoadedEnabled=false",
                "\nAiLod enabled=true updateMs=150", "\nIdlePlayer enabled=true timeout=90", "\nDespawnAccel enabled=false interval=10",
                "\nAutoGc enabled=true heapTrigger=0.9 consecutive=3 minInterval=900")) {
            assertTrue(status.contains(section), section + " in " + status);
        }
    }

    @Test
    void reloadRereadsTheFileIntoStatusAndControllersAndReschedulesTheAiLodLoop() throws Exception {
        start(null, false);
        ScheduledFuture<?> aiLodBefore = get(plugin, "aiLodScheduler");
        // Only ViewRadius.Max and AiLod.UpdateIntervalMs change. The reload must reach the status
        // text and the controller's config, and must replace the AI LOD future with a new running
        // one at 500 ms.
        write("{'ViewRadius':{'Max':10},'AiLod':{'UpdateIntervalMs':500}}");
        assertEquals("Optimizer config reloaded", reply("opt reload"));
        String status = reply("opt status");
        assertTrue(status.contains("ViewRadius enabled=true min=5 max=10") && status.contains("updateMs=500"), status);
        OptimizerPluginConfig controllerCfg = get(get(plugin, "controller"), "cfg");
        assertEquals(10, controllerCfg.getViewRadius().getMax());
        ScheduledFuture<?> aiLodAfter = get(plugin, "aiLodScheduler");
        assertTrue(aiLodBefore.isCancelled());
        assertNotSame(aiLodBefore, aiLodAfter);
        assertFalse(aiLodAfter.isDone());
        assertEquals(500, (int) get(plugin, "aiLodIntervalMs"));
    }

    @Test
    void tpsReportsTheHeapThenTheSendersWorldThenTheOthers() throws Exception {
        // The world ticks here, and the half-second sleep lets real tick lengths accumulate. The
        // regex expects the console's world "default" first, then "other" listed after it.
        start(null, true);
        world.addPlayer("p", at(0));
        Universe.get().addWorld("other");
        Thread.sleep(500);
        String report = reply("opt tps");
        assertTrue(report.startsWith("TPS Report (window 10s)\nHeap "), report);
        Matcher m = Pattern.compile("\nCurrent World: default\nTPS ([0-9.]+) \\(min [0-9.]+ / max [0-9.]+\\)\n"
                + "Tick ([0-9.]+)ms  Target 30\nPlayers 1  Entities 1\nWorld: other\n").matcher(report);
        assertTrue(m.find(), report);
        double tps = Double.parseDouble(m.group(1));
        double tickMs = Double.parseDouble(m.group(2));
        // The bounds are loose (TPS above 20, tick 25-50 ms) because the timings are real and vary
        // with the machine.
        assertTrue(tps > 20 && tps <= 30 && tickMs > 25 && tickMs < 50, report);
    }

    @Test
    void profileChecksItsDurationAndSavesItsReport() throws Exception {
        start(null, false);
        // A duration of 10 is outside 20-60 and is refused. The profile is then started directly
        // with 1 s, skipping the command's range check, and saved by hand.
        assertEquals("Duration must be between 20 and 60 seconds", reply("opt profile --duration 10"));
        ProfileData data = plugin.startProfile(1).get(5, TimeUnit.SECONDS);
        Path profiles = plugin.getDataDirectory().resolve("profiles");
        ProfileReport.saveReport(profiles, data, plugin.getConfig());
        List<String> files;
        try (Stream<Path> list = Files.list(profiles)) {
            files = list.map(f -> f.getFileName().toString()).sorted().toList();
        }
        assertEquals(2, files.size(), files.toString());
        String stem = files.get(0).replace(".json", "");
        // Both files share one timestamped stem, so sorted by name the .json comes before the
        // .txt.
        assertTrue(stem.matches("profile_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d") && files.get(1).equals(stem + ".txt"), files.toString());
        String text = Files.readString(profiles.resolve(files.get(1)));
        assertTrue(text.contains("OPTIMIZER PERFORMANCE PROFILE REPORT") && text.contains("default"), text);

        // After disabling the profiler and reloading, the command is expected to refuse.
        write("{'Profiler':{'Enabled':false}}");
        reply("opt reload");
        assertEquals("Profiler is disabled in configuration", reply("opt profile"));
    }

    @Test
    void gcRepliesWithTheHeapBeforeAndAfter() throws Exception {
        start(null, false);
        String reply = reply("opt gc");
        // Either wording is accepted, since the heap may shrink or grow while the collection runs.
        assertTrue(reply.matches("GC complete\\. Heap used: [0-9.]+ \\w+ -> [0-9.]+ \\w+\\. Memory (freed|used): [0-9.]+ \\w+.*"), reply);
    }

    // ---- O7 adaptive view radius, and its rules ----

    @Test
    void slowWorldLowersTheMaxViewRadiusAndAHealthyOneRestoresIt() throws Exception {
        // Zero cooldown and recovery delay let two consecutive loops both act. At 100 ms per tick
        // (10 TPS, below tpsLow 15) the radius drops from 12 to 9, and at 33 ms it returns to the
        // configured max of 14.
        start("{'ViewRadius':{'AdjustmentCooldownSeconds':0,'RecoveryDelaySeconds':0}}", false);
        quiet();
        PlayerRef p = world.addPlayer("p", at(0));
        HytaleServer.get().getConfig().setMaxViewRadius(12);
        measure(100);
        run("loop");
        assertEquals(9, HytaleServer.get().getConfig().getMaxViewRadius()); // floor(12 * 0.75)
        assertTrue(p.getMessages().stream().anyMatch(msg -> msg.getPlainText().equals("[Optimizer] Max view radius -> 9")), p.getMessages().toString());
        measure(33);
        run("loop");
        assertEquals(14, HytaleServer.get().getConfig().getMaxViewRadius());
    }

    @Test
    void aReductionStepsByOneWhenTheFactorDoesNotLowerAndStopsAtMin() throws Exception {
        // With DecreaseFactor 1.0, 6 x 1.0 = 6 is no reduction, so the radius steps down by one to
        // 5. At the minimum of 5 no decision is made.
        AdaptiveController c = controller("{'ViewRadius':{'DecreaseFactor':1.0,'AdjustmentCooldownSeconds':0}}");
        measure(100);
        setMax(6);
        assertEquals(5, c.computeDecision().newGlobalViewRadius);
        setMax(5);
        assertNull(c.computeDecision().newGlobalViewRadius);
    }

    @Test
    void recoveryWaitsForTheDelayAndForThePlayerDrop() throws Exception {
        // Two players and a slow world take 14 to floor(14 x 0.75) = 10. Recovery to 14 needs both
        // the 900 s delay since that cut and a player drop of at least half, and each half of the
        // test withholds one condition.
        AdaptiveController c = controller("{'ViewRadius':{'AdjustmentCooldownSeconds':0,'RecoveryPlayerDropPercent':0.5}}");
        world.addPlayer("a", at(0));
        PlayerRef b = world.addPlayer("b", at(0));
        setMax(14);
        measure(100);
        assertEquals(10, c.computeDecision().newGlobalViewRadius);
        setMax(10);
        measure(33);
        world.removePlayer(b); // the drop is met, the 900 s delay is not
        assertNull(c.computeDecision().newGlobalViewRadius);
        // Back-dates the last reduction by 901 s, just past the 900 s recovery delay.
        shift(c, "lastGlobalReduceNanos", 901_000_000_000L);
        assertEquals(14, c.computeDecision().newGlobalViewRadius);

        setMax(14);
        b = world.addPlayer("b", at(0));
        measure(100);
        assertEquals(10, c.computeDecision().newGlobalViewRadius);
        setMax(10);
        measure(33);
        shift(c, "lastGlobalReduceNanos", 901_000_000_000L); // the delay is met; 2 of 2 players is no drop
        assertNull(c.computeDecision().newGlobalViewRadius);
        world.removePlayer(b);
        assertEquals(14, c.computeDecision().newGlobalViewRadius);
    }

    // ---- O8 per-player radii ----

    @Test
    void perPlayerHotRadiusFollowsTheTargetAndMinLoadedOnlyWhenEnabled() throws Exception {
        // MinLoadedEnabled is filled in per run. View radius adjustment is off, so the global max
        // stays at the 10 set below.
        String cfg = "{'ViewRadius':{'Enabled':false},'PerPlayerDistance':{'Min':2,'CooldownSeconds':0,'MinLoadedOffset':3,'MinLoadedEnabled':%s}}";
        start(String.format(cfg, true), false);
        quiet();
        setMax(10);
        ChunkTracker a = world.addPlayer("a", at(0)).getChunkTracker();
        measure(100);
        run("loop"); // target 10 - 2 (hotspot) - 2 (simulation) = 6; min-loaded 6 - 3 = 3
        assertEquals(6, a.getMaxHotLoadedChunksRadius());
        assertEquals(3, a.getMinLoadedChunksRadius());

        // After the reload with MinLoadedEnabled false, a new player's min-loaded radius is
        // expected to stay at the hot radius of 6 instead of 6 - 3 = 3.
        write(String.format(cfg, false));
        reply("opt reload");
        ChunkTracker b = world.addPlayer("b", at(0)).getChunkTracker();
        run("loop");
        assertEquals(6, b.getMaxHotLoadedChunksRadius());
        assertEquals(6, b.getMinLoadedChunksRadius());
    }

    // ---- O9 idle players ----

    @Test
    void anIdlePlayerIsLoweredAndMovingRestoresViewAndHotAtOnceAndMinLoadedAfter15s() throws Exception {
        start(null, false);
        quiet();
        PlayerRef p = world.addPlayer("p", at(0));
        Store<EntityStore> store = world.getEntityStore().getStore();
        Player player = store.getComponent(p.getReference(), Player.getComponentType());
        ChunkTracker tracker = p.getChunkTracker();
        // One tick lets the world map tracker load something, so the idle step has entries to drop
        // to 0.
        world.tick(1f / 30);
        assertTrue(player.getWorldMapTracker().getLoadedCount() > 0);
        Object state = idleState(p);
        // Back-dates activity by 91 s, past the 90 s idle timeout shown in status.
        shift(state, "lastActivityMs", 91_000);
        run("idlePlayerLoop");
        // The idle changes are applied away from the test thread, so the test polls for wasIdle
        // before checking view 4, hot 3, min-loaded 2 and an empty map.
        await(() -> get(state, "wasIdle"));
        assertEquals(List.of(4, 3, 2, 0), List.of(player.getViewRadius(), tracker.getMaxHotLoadedChunksRadius(),
                tracker.getMinLoadedChunksRadius(), player.getWorldMapTracker().getLoadedCount()));

        // A 5-block move seen by the position check counts as activity. View returns to 12 and hot
        // to 8 at once, while min-loaded stays at 2 until becameActiveMs is 15 s old, then becomes
        // 6.
        store.getComponent(p.getReference(), TransformComponent.getComponentType()).getPosition().x += 5;
        run("checkPlayerPositions");
        flush();
        run("idlePlayerLoop");
        await(() -> tracker.getMaxHotLoadedChunksRadius() == 8);
        assertEquals(12, player.getViewRadius());
        assertEquals(2, tracker.getMinLoadedChunksRadius());
        shift(state, "becameActiveMs", 15_000);
        run("idlePlayerLoop");
        await(() -> tracker.getMinLoadedChunksRadius() == 6);
    }

    @Test
    void joiningAWorldCountsAsActivityAndLeavingDropsTheState() throws Exception {
        start(null, false);
        quiet();
        PlayerRef p = world.addPlayer("p", at(0));
        Object state = idleState(p);
        shift(state, "lastActivityMs", 91_000);
        // The join event for world "default" is expected to reset lastActivityMs to about now,
        // undoing the 91 s back-date.
        HytaleServer.get().getEventBus().dispatch("default",
                new AddPlayerToWorldEvent(new Holder<EntityStore>().addComponent(PlayerRef.getComponentType(), p), world));
        assertTrue(System.currentTimeMillis() - (long) get(state, "lastActivityMs") < 10_000);
        world.removePlayer(p);
        // After the player leaves, the idle controller must hold no state under the player's UUID.
        Map<UUID, ?> states = get(get(plugin, "idlePlayerController"), "playerStates");
        assertFalse(states.containsKey(p.getUuid()));
    }

    // ---- O10 despawn accelerator ----

    @Test
    void unattendedItemsDespawnSoonerButNeverBelowTheMinimumAndAttendedOnesAreLeftAlone() throws Exception {
        // Three items near one player: far (500 blocks, 100 s left), near (10 blocks, 100 s left)
        // and almostGone (500 blocks, 15 s left).
        start("{'DespawnAccelerator':{'Enabled':true}}", false);
        quiet();
        world.addPlayer("p", at(0));
        Instant now = world.getEntityStore().getStore().getResource(TimeResource.getResourceType()).getNow();
        Ref<EntityStore> far = item(500, now.plusSeconds(100));
        Ref<EntityStore> near = item(10, now.plusSeconds(100));
        Ref<EntityStore> almostGone = item(500, now.plusSeconds(15));
        Object despawn = get(plugin, "despawnAcceleratorController");
        for (int run = 0; run < 2; run++) { // first sighting, then InactiveSeconds (30) later
            // Each world's last run is back-dated 10 s, the accelerator's interval in status, so
            // the call below is not skipped.
            Map<String, Long> lastRuns = get(despawn, "lastRunByWorld");
            lastRuns.replaceAll((name, ms) -> ms - 10_000);
            Map<UUID, ?> activity = get(despawn, "activityByUuid");
            for (Object a : activity.values()) {
                shift(a, "lastActiveMs", 30_000);
            }
            run("runDespawnAccelerator");
            flush();
        }
        // Expected: far's 100 s cut to 50 s, near left at 100 s, and almostGone's 15 s becoming 10
        // s.
        assertEquals(List.of(now.plusSeconds(50), now.plusSeconds(100), now.plusSeconds(10)),
                Stream.of(far, near, almostGone).map(r -> r.getStore().getComponent(r, DespawnComponent.getComponentType()).getDespawn()).toList());
    }

    // ---- O11 auto GC ----

    @Test
    void autoGcRunsAfterConsecutiveHighChecksAndNotAgainWithinItsInterval() throws Exception {
        // A trigger at 50% heap needing two consecutive high checks. The heap is filled with 64
        // KiB arrays until 55% of the max is held.
        start("{'AutoGc':{'HeapUsageTrigger':0.5,'ConsecutiveChecks':2}}", false);
        quiet();
        Runtime rt = Runtime.getRuntime();
        List<byte[]> held = new ArrayList<>();
        try {
            while (held.size() * 65_536L < 0.55 * rt.maxMemory()) { // held past the trigger, even after a GC
                held.add(new byte[65_536]);
            }
            List<Long> triggered = new ArrayList<>();
            for (int tick = 0; tick < 4; tick++) {
                run("loop");
                triggered.add(logs.stream().filter(l -> l.startsWith("AutoGC triggered (heap=")).count());
            }
            // The first high check is not enough and the second triggers. The third and fourth
            // fall within the 900 s minimum interval, so the count stays at 1.
            assertEquals(List.of(0L, 1L, 1L, 1L), triggered);
        } finally {
            // Releases the arrays and collects, so later tests in the JVM do not start with a full
            // heap.
            held.clear();
            System.gc();
        }
    }

    // ---- O12 AI LOD ----

    @Test
    void aiLodFreezesAndStepsFarBasePackNpcsOnly() throws Exception {
        // The NPC 10 blocks away runs free, and the one frozen by another system stays frozen. The
        // base-pack NPC at 200 is frozen and stepped at 1.0 s, while the custom-pack one is
        // untouched.
        startWithNpcRoles();
        Ref<EntityStore> near = npc("Kweebec", 10);
        Ref<EntityStore> far = npc("Kweebec", 200);
        Ref<EntityStore> custom = npc("Feran", 200);
        Ref<EntityStore> frozenElsewhere = npc("Kweebec", 10); // frozen by another system
        frozenElsewhere.getStore().putComponent(frozenElsewhere, Frozen.getComponentType(), new Frozen());
        aiLod();
        assertFalse(frozen(near));
        assertTrue(frozen(frozenElsewhere));
        assertTrue(frozen(far));
        assertEquals(1.0f, step(far)); // beyond FarDistance: VeryFarTickSeconds
        assertFalse(frozen(custom));
        assertNull(step(custom));
    }

    @Test
    void aiLodBandsCustomNpcsWhenAskedAndHotChunksRunFree() throws Exception {
        PlayerRef p = startWithNpcRoles();
        Ref<EntityStore> mid = npc("Kweebec", 60);
        Ref<EntityStore> far = npc("Kweebec", 100);
        Ref<EntityStore> custom = npc("Feran", 100);
        aiLod();
        // Distance bands: 60 blocks steps at 0.2 s and 100 blocks at 0.5 s. The custom-pack NPC is
        // left alone until ApplyToCustomNPCs is turned on.
        assertEquals(List.of(0.2f, 0.5f), List.of(step(mid), step(far)));
        assertFalse(frozen(custom));

        write("{'AiLod':{'ApplyToCustomNPCs':true}}");
        reply("opt reload");
        aiLod();
        assertTrue(frozen(custom));
        assertEquals(0.5f, step(custom));

        // Giving the player a hot radius of 8 is expected to unfreeze all three NPCs on the next
        // pass.
        p.getChunkTracker().setMaxHotLoadedChunksRadius(8);
        aiLod();
        assertEquals(List.of(false, false, false), List.of(frozen(mid), frozen(far), frozen(custom)));
    }

    // ---- helpers ----

    private Path cfg() {
        // The plugin's config path under the launcher's mods directory.
        return dir.resolve("mods/Peltatix_Optimizer/config.json");
    }

    private void write(String json) throws Exception {
        Files.createDirectories(cfg().getParent());
        // Single quotes are swapped for double quotes so JSON can sit in Java literals without
        // escapes; an apostrophe inside a value would be swapped too.
        Files.writeString(cfg(), json.replace('\'', '"'));
    }

    private static BsonDocument encode(OptimizerPluginConfig c) {
        return OptimizerPluginConfig.CODEC.encode(c, new ExtraInfo());
    }

    /** A fresh server with the plugin loaded from target/classes, its config.json written first when given. */
    private void start(String json, boolean tick) throws Exception {
        // A new Launcher on the same directory reads whatever file earlier starts in the test left
        // there.
        launcher = new Launcher(dir);
        if (json != null) {
            write(json);
        }
        plugin = (OptimizerPlugin) launcher.load(Path.of("target/classes"));
        world = launcher.start(tick);
    }

    /** Cancels the plugin's loops once the main loop has run, so the test drives their steps itself. */
    private void quiet() throws Exception {
        // A tick count above zero shows the main loop has run once; shutdown then cancels the
        // loops. The sleep and flush let a step already in progress finish before the test drives
        // them.
        AtomicLong ticks = get(plugin, "tickCounter");
        await(() -> ticks.get() > 0);
        plugin.shutdown();
        Thread.sleep(100);
        flush();
    }

    /** A server with no plugin, and an AdaptiveController on the given config. */
    private AdaptiveController controller(String json) throws Exception {
        // No plugin is loaded; only the controller and the server's global view radius are used.
        launcher = new Launcher(dir);
        world = launcher.start(false);
        AdaptiveController c = new AdaptiveController();
        c.init(HytaleLogger.get("test"), OptimizerPluginConfig.CODEC.decode(BsonDocument.parse(json.replace('\'', '"')), new ExtraInfo()));
        return c;
    }

    /** A position on the x axis; each entity gets its own vector, as a transform keeps the one it is given. */
    private static Vector3d at(double x) {
        return new Vector3d(x, 64, 0);
    }

    private static void setMax(int radius) {
        HytaleServer.get().getConfig().setMaxViewRadius(radius);
    }

    /** Makes the world's measured tick length (10 s window) this many ms: 100 is 10 TPS, 33 is the full 30. */
    private void measure(long tickMs) {
        // Advancing 20 s per call, twice the 10 s window, keeps earlier samples out of the new
        // measurement.
        clock += TimeUnit.SECONDS.toNanos(20);
        world.getBufferedTickLengthMetricSet().add(clock, TimeUnit.MILLISECONDS.toNanos(tickMs));
    }

    private String reply(String line) {
        List<String> messages = ConsoleSender.INSTANCE.getMessages();
        int before = messages.size();
        // Every console message added by the command is joined with newlines, which assumes
        // dispatch completes before it returns.
        launcher.dispatch(line);
        return String.join("\n", messages.subList(before, messages.size()));
    }

    private void run(String step) throws Exception {
        // Only methods declared on OptimizerPlugin itself with no parameters can be found this
        // way.
        Method m = OptimizerPlugin.class.getDeclaredMethod(step);
        m.setAccessible(true);
        m.invoke(plugin);
    }

    /** Waits for the tasks already handed to the world's thread. */
    private void flush() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The latch task is queued behind earlier world tasks, so its countdown shows they have
        // run. Waiting over 2 s fails the test.
        world.execute(done::countDown);
        assertTrue(done.await(2, TimeUnit.SECONDS));
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 10 ms and fails after 2 s.
        long end = System.currentTimeMillis() + 2000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(10);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, not superclasses.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    /** Back-dates a private timestamp. */
    private static void shift(Object owner, String name, long by) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // Subtracts `by` from a long field, making the stored time look that much older.
        f.setLong(owner, f.getLong(owner) - by);
    }

    /** The idle state the plugin's position check makes for the player. */
    private Object idleState(PlayerRef p) throws Exception {
        // The position check creates the player's idle state on the world thread, so the flush
        // comes before the map is read.
        run("checkPlayerPositions");
        flush();
        Map<UUID, ?> states = get(get(plugin, "idlePlayerController"), "playerStates");
        return states.get(p.getUuid());
    }

    private Ref<EntityStore> item(double x, Instant despawnAt) {
        // An entity with just an item, a despawn time, a position and a UUID.
        return world.getEntityStore().getStore().addEntity(new Holder<EntityStore>()
                .addComponent(ItemComponent.getComponentType(), new ItemComponent())
                .addComponent(DespawnComponent.getComponentType(), new DespawnComponent(despawnAt))
                .addComponent(TransformComponent.getComponentType(), new TransformComponent(at(x)))
                .addComponent(UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID())));
    }

    /** Role Kweebec in the base pack, Feran in pack "Custom"; a player at the origin with no hot chunks. */
    private PlayerRef startWithNpcRoles() throws Exception {
        // Empty role files: Kweebec under the base Assets folder and Feran under Custom, the pack
        // registered after start. The player's hot radius of 0 keeps every NPC outside hot chunks.
        for (String role : List.of("Assets/Server/NPC/Roles/Kweebec.json", "Custom/Server/NPC/Roles/Feran.json")) {
            Files.createDirectories(dir.resolve(role).getParent());
            Files.writeString(dir.resolve(role), "{}");
        }
        start(null, false);
        quiet();
        AssetModule.get().addPack(new AssetPack("Custom", dir.resolve("Custom")));
        PlayerRef p = world.addPlayer("p", at(0));
        p.getChunkTracker().setMaxHotLoadedChunksRadius(0);
        return p;
    }

    private Ref<EntityStore> npc(String role, double x) {
        return NPCPlugin.get().spawnNPC(world.getEntityStore().getStore(), role, at(x));
    }

    private void aiLod() throws Exception {
        run("aiLodLoop");
        flush();
    }

    private static boolean frozen(Ref<EntityStore> npc) {
        return npc.getStore().getComponent(npc, Frozen.getComponentType()) != null;
    }

    private static Float step(Ref<EntityStore> npc) {
        StepComponent step = npc.getStore().getComponent(npc, StepComponent.getComponentType());
        // Null when the NPC has no step component, meaning it is not being stepped.
        return step == null ? null : step.getTickLength();
    }
}
