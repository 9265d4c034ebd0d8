/*
 * Starts the plugin the same way for each test: a Launcher rooted in the test directory, an
 * optional config file written before loading, the plugin loaded from compiled classes, and the
 * world started without ticking. A handler on the JVM-wide root logger records each log message
 * into logs from construction until close, so tests can assert on startup lines. Helpers add
 * players with given hotbar contents, find a player's component in the entity store, and collect
 * the console's replies to one command. close has to run to detach the handler and stop the
 * launcher, which is why tests use try-with-resources or @AfterEach.
 */
package com.dalvitix.gnarlygliders;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.server.core.Launcher;
import com.hypixel.hytale.server.core.command.system.ConsoleSender;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** The plugin as the launcher loads it, world "default" driven by the test, and the log it writes. */
final class GlidersServer implements AutoCloseable {
    final Launcher launcher;
    final DalvitixGlidersPlugin plugin;
    final World world;
    final Path configFile;
    /**
     * Holds record.getMessage(), the raw message before any parameter substitution or formatting.
     */
    final List<String> logs = new ArrayList<>();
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

    /** configJson null: no config file before the start. */
    GlidersServer(Path dir, String configJson) throws Exception {
        Logger.getLogger("").addHandler(capture);
        launcher = new Launcher(dir);
        // The config path the plugin reads, under the launcher's mods directory. Tests write to it
        // and read it back.
        configFile = dir.resolve("mods/Dalvitix_DalvitixGliders/DalvitixGlidersConfig.json");
        if (configJson != null) {
            Files.createDirectories(configFile.getParent());
            Files.writeString(configFile, configJson);
        }
        // The plugin is loaded from the compiled main classes, so these tests run against the code
        // under target/classes.
        plugin = (DalvitixGlidersPlugin) launcher.load(Path.of("target/classes"));
        // false leaves the world unticked; tests that need time pass advance it themselves with
        // world.tick.
        world = launcher.start(false);
    }

    Store<EntityStore> store() {
        return world.getEntityStore().getStore();
    }

    /** A player whose hotbar holds the given item ids from slot 0, slot 0 in hand. */
    PlayerRef player(String... hotbar) {
        // All players share one name and spawn point, so a test can add several and tell them
        // apart only by their refs.
        PlayerRef ref = world.addPlayer("Steve", new Vector3d(0, 100, 0));
        // Slot i gets one item of hotbar[i]; with no ids the hotbar is left as the world created
        // it.
        for (short i = 0; i < hotbar.length; i++) {
            player(ref).getInventory().getHotbar().setItemStackForSlot(i, new ItemStack(hotbar[i], 1));
        }
        return ref;
    }

    Player player(PlayerRef ref) {
        return store().getComponent(ref.getReference(), Player.getComponentType());
    }

    /** What the console was sent while the command ran. */
    List<String> console(String command) {
        // Only messages added after this count are returned, which assumes dispatch finishes
        // before returning and the list only grows.
        int before = ConsoleSender.INSTANCE.getMessages().size();
        launcher.dispatch(command);
        List<String> all = ConsoleSender.INSTANCE.getMessages();
        return List.copyOf(all.subList(before, all.size()));
    }

    @Override
    public void close() {
        Logger.getLogger("").removeHandler(capture);
        launcher.stop();
    }
}
