// Stand-in for the game server: holds the server-wide state that the plugins reach through get().
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.event.EventBus;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class HytaleServer {

    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "Scheduler");
        t.setDaemon(true);
        return t;
    });

    private static volatile HytaleServer instance;

    private final HytaleServerConfig config = new HytaleServerConfig();
    private final Universe universe = new Universe();
    private final EventBus eventBus = new EventBus();
    private final CommandManager commandManager = new CommandManager();
    private final List<TickingSystem<EntityStore>> entityStoreSystems = new CopyOnWriteArrayList<>();

    public static HytaleServer get() {
        if (instance == null) {
            synchronized (HytaleServer.class) {
                if (instance == null) {
                    instance = new HytaleServer();
                }
            }
        }
        return instance;
    }

    /** A new, empty server in place of the current one (a new start of the launcher). */
    public static synchronized HytaleServer reset() {
        if (instance != null) {
            instance.universe.shutdown();
        }
        instance = new HytaleServer();
        return instance;
    }

    public HytaleServerConfig getConfig() {
        return config;
    }

    public Universe getUniverse() {
        return universe;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public CommandManager getCommandManager() {
        return commandManager;
    }

    public List<TickingSystem<EntityStore>> getEntityStoreSystems() {
        return entityStoreSystems;
    }

    public static class HytaleServerConfig {
        private volatile int maxViewRadius = 32;

        public int getMaxViewRadius() {
            return maxViewRadius;
        }

        public void setMaxViewRadius(int maxViewRadius) {
            this.maxViewRadius = maxViewRadius;
        }
    }
}
