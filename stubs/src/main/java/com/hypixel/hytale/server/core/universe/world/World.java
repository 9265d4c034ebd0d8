// Stand-in for a game world: an entity store ticking on its own thread at 30 TPS, measuring each tick's length.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.builtin.beds.BedsPlugin;
import com.hypixel.hytale.builtin.beds.sleep.components.PlayerSleep;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.metrics.metric.HistoricMetric;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.gameplay.GameplayConfig;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.event.events.player.AddPlayerToWorldEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.modules.entity.DespawnComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.time.TimeResource;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class World {
    public static final int TPS = 30;

    private final String name;
    private final WorldConfig worldConfig = new WorldConfig();
    private final GameplayConfig gameplayConfig = new GameplayConfig();
    private final EntityStore entityStore = new EntityStore(this);
    private final HistoricMetric tickLengths = new HistoricMetric(
            TimeUnit.SECONDS.toNanos(10), TimeUnit.MINUTES.toNanos(1), TimeUnit.MINUTES.toNanos(5));
    private final HytaleLogger logger;
    private final List<PlayerRef> players = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService executor;
    private volatile Thread thread;
    private ScheduledFuture<?> loop;
    private long lastTickNanos;

    public World(String name) {
        this.name = name;
        this.logger = HytaleLogger.get("World|" + name);
        this.executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "WorldThread - " + name);
            t.setDaemon(true);
            thread = t;
            return t;
        });
    }

    public String getName() {
        return name;
    }

    public WorldConfig getWorldConfig() {
        return worldConfig;
    }

    public GameplayConfig getGameplayConfig() {
        return gameplayConfig;
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }

    public HytaleLogger getLogger() {
        return logger;
    }

    public int getTps() {
        return TPS;
    }

    public long getTickStepNanos() {
        return 1_000_000_000L / TPS;
    }

    /** The time between the starts of consecutive ticks, as measured by the tick loop. */
    public HistoricMetric getBufferedTickLengthMetricSet() {
        return tickLengths;
    }

    /** Runs the task on the world's thread, between ticks. */
    public void execute(Runnable task) {
        executor.execute(task);
    }

    public boolean isInThread() {
        return Thread.currentThread() == thread;
    }

    /** Starts the tick loop on the world's thread. */
    public void start() {
        loop = executor.scheduleAtFixedRate(() -> {
            long now = System.nanoTime();
            float dt = 1f / TPS;
            if (lastTickNanos != 0L) {
                tickLengths.add(now, now - lastTickNanos);
                dt = (now - lastTickNanos) / 1_000_000_000f;
            }
            lastTickNanos = now;
            try {
                tick(dt);
            } catch (Throwable t) {
                logger.atSevere().withCause(t).log("World tick failed");
            }
        }, 0L, getTickStepNanos(), TimeUnit.NANOSECONDS);
    }

    /** One tick: world time moves on, the registered systems run, due despawns are removed, world maps follow players. */
    public void tick(float dt) {
        Store<EntityStore> store = entityStore.getStore();
        store.getResource(TimeResource.getResourceType()).advance(dt);
        store.getResource(WorldTimeResource.getResourceType()).advance(dt);
        store.tick(dt, HytaleServer.get().getEntityStoreSystems());
        Instant now = store.getResource(TimeResource.getResourceType()).getNow();
        store.forEachChunk(DespawnComponent.getComponentType(), (chunk, buffer) -> {
            for (int i = 0; i < chunk.size(); i++) {
                if (!chunk.getComponent(i, DespawnComponent.getComponentType()).getDespawn().isAfter(now)) {
                    buffer.removeEntity(chunk.getReferenceTo(i));
                }
            }
        });
        for (PlayerRef playerRef : players) {
            Player player = store.getComponent(playerRef.getReference(), Player.getComponentType());
            if (player != null) {
                player.getWorldMapTracker().update(playerRef.getTransform().getPosition(), player.getViewRadius());
            }
        }
    }

    public void shutdown() {
        if (loop != null) {
            loop.cancel(false);
        }
        executor.shutdown();
        try {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public Collection<PlayerRef> getPlayerRefs() {
        return players;
    }

    public int getPlayerCount() {
        return players.size();
    }

    /** A client joins: its player entity is made, AddPlayerToWorldEvent fires, then the entity enters the store. */
    public PlayerRef addPlayer(String username, Vector3d position) {
        // This stub gives each call a fresh random UUID, so the same username gets a different
        // identity on every join, unlike the game server, where a player's UUID comes from their
        // account.
        UUID uuid = UUID.randomUUID();
        PlayerRef playerRef = new PlayerRef(uuid, username);
        Holder<EntityStore> holder = new Holder<>();
        holder.addComponent(PlayerRef.getComponentType(), playerRef)
                .addComponent(Player.getComponentType(), new Player(playerRef))
                .addComponent(TransformComponent.getComponentType(), new TransformComponent(position))
                .addComponent(UUIDComponent.getComponentType(), new UUIDComponent(uuid))
                .addComponent(MovementStatesComponent.getComponentType(), new MovementStatesComponent())
                .addComponent(EntityStatMap.getComponentType(), new EntityStatMap())
                .addComponent(BedsPlugin.getInstance().getPlayerSomnolenceComponentType(), PlayerSleep.FullyAwake.createComponent());
        HytaleServer.get().getEventBus().dispatch(name, new AddPlayerToWorldEvent(holder, this));
        Ref<EntityStore> ref = entityStore.getStore().addEntity(holder);
        playerRef.setReference(ref);
        players.add(playerRef);
        return playerRef;
    }

    /** A client leaves: its entity is removed and PlayerDisconnectEvent fires. */
    public void removePlayer(PlayerRef playerRef) {
        players.remove(playerRef);
        entityStore.getStore().removeEntity(playerRef.getReference());
        HytaleServer.get().getEventBus().dispatch(null, new PlayerDisconnectEvent(playerRef));
    }
}
