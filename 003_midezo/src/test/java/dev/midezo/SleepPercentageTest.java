/*
 * Starts this plugin alone in a launcher with a temporary data folder and sets the world clock to
 * a chosen hour of the second game day. It adds ten players, the first few already nodding off in
 * bed, then ticks the world once. Each test then reads the world's sleep resource to see whether
 * the night was skipped and when the wake-up falls. Root-logger records are captured so the skip
 * message can be checked word for word.
 */
package dev.midezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.builtin.beds.BedsPlugin;
import com.hypixel.hytale.builtin.beds.sleep.components.PlayerSleep;
import com.hypixel.hytale.builtin.beds.sleep.resources.WorldSleep;
import com.hypixel.hytale.builtin.beds.sleep.resources.WorldSlumber;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Launcher;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import dev.midezo.sleep.CustomSleepSystem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SleepPercentageTest {
    /**
     * Hours are counted from here, so hour 22 means 22:00 of day two and DAY_TWO plus 30 hours is
     * 06:00 of day three.
     */
    private static final Instant DAY_TWO = Instant.EPOCH.plus(Duration.ofDays(1));

    @TempDir
    Path dir;

    /**
     * These are raw, unformatted messages from getMessage. The handler is added in start and
     * removed in stop, so one test's records never reach the next.
     */
    private final List<String> logs = new ArrayList<>();
    private final Handler capture = new Handler() {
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
    private Launcher launcher;
    private World world;
    private List<PlayerRef> players;

    /** Starts the plugin (with the given config text, if any), puts ten players in, the first `inBed` lying in bed. */
    private void start(String configJson, int inBed, int hour) throws Exception {
        Logger.getLogger("").addHandler(capture);
        launcher = new Launcher(dir);
        // The file is written before the plugin loads, so the plugin reads this text instead of
        // saving its default.
        if (configJson != null) {
            Path data = dir.resolve("mods/Midezo_SleepPercentage");
            Files.createDirectories(data);
            Files.writeString(data.resolve("config.json"), configJson);
        }
        launcher.load(Path.of("target/classes"));
        world = launcher.start(false);
        Store<EntityStore> store = world.getEntityStore().getStore();
        WorldTimeResource time = store.getResource(WorldTimeResource.getResourceType());
        // The clock is set before any player joins, so each NoddingOff component records this same
        // game time as its start.
        time.setGameTime(DAY_TWO.plus(Duration.ofHours(hour)));
        players = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            PlayerRef p = world.addPlayer("p" + i, new Vector3d(i, 64, 0));
            // Only the first inBed players get a sleep component; for example, inBed 1 puts only
            // p0 in bed.
            if (i < inBed) {
                store.putComponent(p.getReference(), BedsPlugin.getInstance().getPlayerSomnolenceComponentType(),
                        PlayerSleep.NoddingOff.createComponent(time));
            }
            players.add(p);
        }
    }

    private WorldSleep worldSleep() {
        return world.getEntityStore().getStore().getResource(BedsPlugin.getInstance().getWorldSomnolenceResourceType()).getState();
    }

    @AfterEach
    void stop() {
        Logger.getLogger("").removeHandler(capture);
        if (launcher != null) {
            launcher.stop();
        }
    }

    @Test
    void startLoadsConfigAndRegistersSystem() throws Exception {
        start(null, 0, 12);
        // With no config file, the default fraction is 0.10.
        assertEquals(0.10f, SleepPercentage.getInstance().getPluginConfig().getSleepPercentage());
        assertTrue(HytaleServer.get().getEntityStoreSystems().stream().anyMatch(CustomSleepSystem.class::isInstance));
        // setup has saved the default to disk, so the file now holds the value.
        assertTrue(Files.readString(dir.resolve("mods/Midezo_SleepPercentage/config.json")).contains("\"SleepPercentage\": 0.1"));
    }

    @Test
    void oneInTenSkipsTheNightUntilSixNextDay() throws Exception {
        start(null, 1, 22);
        // A single tick gives the registered system its chance to act on the beds.
        world.tick(2.0f);
        WorldSlumber slumber = assertInstanceOf(WorldSlumber.class, worldSleep());
        // At 22:00 the wake-up is 06:00 the next morning: 22 plus 8 hours gives DAY_TWO plus 30
        // hours.
        assertEquals(DAY_TWO.plus(Duration.ofHours(30)), slumber.getWakeUp());
        Store<EntityStore> store = world.getEntityStore().getStore();
        // Every one of the ten players must be in Slumber, not only p0, who was the one in bed.
        for (PlayerRef p : players) {
            assertInstanceOf(PlayerSleep.Slumber.class, store.getComponent(p.getReference(),
                    BedsPlugin.getInstance().getPlayerSomnolenceComponentType()).getSleepState());
        }
        // The default threshold is met because 1 of 10 players is 10 percent.
        assertTrue(logs.contains("Skipping night: 1/10 sleeping - sleep percent amt: 10%)"), logs.toString());
    }

    @Test
    void afterMidnightTheWakeUpIsTheSameDay() throws Exception {
        // At 03:00, after midnight, the 06:00 wake-up falls on the same day, which is DAY_TWO plus
        // 6 hours.
        start(null, 1, 3);
        world.tick(2.0f);
        assertEquals(DAY_TWO.plus(Duration.ofHours(6)), assertInstanceOf(WorldSlumber.class, worldSleep()).getWakeUp());
    }

    @Test
    void noonChangesNothing() throws Exception {
        // All ten players are in bed, yet at noon nothing changes, so the hour alone can block a
        // skip.
        start(null, 10, 12);
        world.tick(2.0f);
        // assertSame checks identity with the AWAKE constant, so no new state object may have
        // replaced it.
        assertSame(WorldSleep.AWAKE, worldSleep());
    }

    @Test
    void belowTheFractionChangesNothing() throws Exception {
        // One in ten is 10 percent, which is below the configured 50 percent.
        start("{\"SleepPercentage\": 0.5}", 1, 22);
        world.tick(2.0f);
        assertSame(WorldSleep.AWAKE, worldSleep());
    }

    @Test
    void nobodyInBedChangesNothingEvenAtZero() throws Exception {
        // Even with a fraction of 0.0, which 0 of 10 would otherwise meet, having nobody in bed
        // never starts a slumber.
        start("{\"SleepPercentage\": 0.0}", 0, 22);
        world.tick(2.0f);
        assertSame(WorldSleep.AWAKE, worldSleep());
    }
}
