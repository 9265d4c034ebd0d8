/*
 * Shortens the despawn time of non-player projectiles, items and block entities that no player has
 * been near for a while, working per world on a throttled schedule. tick applies a per-world
 * interval and then calls runInWorld, which scans entities carrying despawn and transform
 * components in parallel. For each entity it checks the category filter and a spatial query for
 * nearby players, and it writes any new despawn time through the command buffer. activityByUuid is
 * shared by every world and thread; it records when a player was last near each entity and when
 * the entity was last scanned, and cleanupStale prunes it. init must supply a config before tick
 * does anything, and updateConfig can swap that config later.
 */
package com.peltatix.optimizer;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.BlockEntity;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.ProjectileComponent;
import com.hypixel.hytale.server.core.modules.entity.DespawnComponent;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.projectile.component.Projectile;
import com.hypixel.hytale.server.core.modules.time.TimeResource;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import it.unimi.dsi.fastutil.objects.ObjectList;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class DespawnAcceleratorController {

    /**
     * Equals 600000 ms, or ten minutes. It is both the minimum spacing between cleanups and the
     * age after which an unscanned entry is dropped.
     */
    private static final long STALE_TRACK_MS = 10 * 60 * 1000;
    /**
     * With zero, any target strictly below the current remaining time triggers a rewrite.
     */
    private static final long MIN_REDUCTION_SECONDS_DELTA = 0;

    /**
     * Written from the parallel iteration callback, which is why it is a concurrent map and why
     * EntityActivity's fields are volatile.
     */
    private final Map<UUID, EntityActivity> activityByUuid = new ConcurrentHashMap<>();
    /**
     * Keyed by world name and holding wall-clock milliseconds, so each world keeps its own run
     * schedule.
     */
    private final Map<String, Long> lastRunByWorld = new ConcurrentHashMap<>();
    /**
     * Starts at 0, so the first cleanupStale call always passes its gate and prunes.
     */
    private long lastCleanupMs;

    private DespawnAcceleratorConfig cfg;
    private HytaleLogger logger;

    /**
     * Never reset, so the warning about a missing spatial resource is logged at most once for each
     * controller.
     */
    private boolean loggedSpatialMissing;

    private ComponentType<EntityStore, DespawnComponent> despawnType;
    private ComponentType<EntityStore, TransformComponent> transformType;
    private ComponentType<EntityStore, UUIDComponent> uuidType;
    private ComponentType<EntityStore, ProjectileComponent> legacyProjectileType;
    private ComponentType<EntityStore, Projectile> projectileType;
    private ComponentType<EntityStore, ItemComponent> itemType;
    private ComponentType<EntityStore, BlockEntity> blockEntityType;
    private ComponentType<EntityStore, Player> playerType;
    /**
     * Built lazily on the first successful run and then reused for every world.
     */
    private Query<EntityStore> baseQuery;

    void init(HytaleLogger logger, DespawnAcceleratorConfig cfg) {
        this.logger = logger;
        this.cfg = cfg;
    }

    /**
     * Only the reference changes. runInWorld copies most values into locals before iterating, but
     * matchesFilter reads cfg on every chunk.
     */
    void updateConfig(DespawnAcceleratorConfig cfg) {
        this.cfg = cfg;
    }

    /**
     * For example, with RunIntervalSeconds = 10 the interval is 10000 ms, and a world last run
     * 7000 ms ago is skipped. The timestamp is stored before runInWorld runs, so a run that
     * returns early still counts toward the interval.
     */
    void tick(World world) {
        if (cfg == null || !cfg.isEnabled()) return;
        if (world == null) return;
        long now = System.currentTimeMillis();
        long intervalMs = Math.max(5000L, cfg.getRunIntervalSeconds() * 1000L);
        Long lastRun = lastRunByWorld.get(world.getName());
        if (lastRun != null && now - lastRun < intervalMs) return;
        lastRunByWorld.put(world.getName(), now);

        runInWorld(world, now);
        // Runs after every world's run, but it throttles itself to once every ten minutes.
        cleanupStale(now);
    }

    private void runInWorld(World world, long nowMs) {
        Store<EntityStore> store = world.getEntityStore().getStore();
        // Must succeed before Query.and, because the query is built from the resolved component
        // types.
        if (!ensureTypes()) return;
        if (baseQuery == null) {
            baseQuery = Query.and(despawnType, transformType);
        }
        if (baseQuery == null) return;

        boolean filterEnabled = cfg.isApplyToProjectiles() || cfg.isApplyToItems() || cfg.isApplyToBlockEntities();
        if (!filterEnabled) return;

        ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> playerSpatialType =
                EntityModule.get().getPlayerSpatialResourceType();
        SpatialResource<Ref<EntityStore>, EntityStore> playerSpatial =
                store.getResource(playerSpatialType);
        if (playerSpatial == null) {
            if (logger != null && !loggedSpatialMissing) {
                loggedSpatialMissing = true;
                logger.atWarning().log("DespawnAccelerator: player spatial resource missing, skipping");
            }
            return;
        }

        int playerCount = world.getPlayerCount();
        double radius = cfg.getNoPlayerRadiusBlocks();
        long inactiveMs = cfg.getInactiveSeconds() * 1000L;
        int minSecondsRemaining = cfg.getMinSecondsRemaining();
        double reduceFactor = cfg.getReduceRemainingFactor();

        // The callback may run on several threads at once, so component changes go through
        // commandBuffer rather than straight into the store.
        store.forEachEntityParallel(baseQuery, (index, archetypeChunk, commandBuffer) -> {
            if (playerType != null && archetypeChunk.getArchetype().contains(playerType)) {
                return;
            }

            if (!matchesFilter(archetypeChunk)) {
                return;
            }

            Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
            DespawnComponent despawn = archetypeChunk.getComponent(index, despawnType);
            TransformComponent transform = archetypeChunk.getComponent(index, transformType);
            // baseQuery does not require a UUID, so an entity without one yields null here and is
            // skipped below.
            UUIDComponent uuid = archetypeChunk.getComponent(index, uuidType);

            if (despawn == null || transform == null || uuid == null) {
                return;
            }

            Instant despawnAt = despawn.getDespawn();
            if (despawnAt == null) {
                return;
            }

            // Remaining time is measured against game time from TimeResource, while inactivity is
            // measured in wall-clock nowMs.
            TimeResource time = commandBuffer.getResource(TimeResource.getResourceType());
            Instant now = time.getNow();
            long remainingSeconds = Duration.between(now, despawnAt).getSeconds();
            // An entity already at or below the floor is only marked as seen. Its entry is not
            // pruned, but its inactivity clock is not reset. For example, with a floor of 10, a
            // remaining time of 8 returns here.
            if (remainingSeconds <= minSecondsRemaining) {
                touchSeen(uuid.getUuid(), nowMs);
                return;
            }

            boolean hasNearbyPlayer = false;
            // The spatial query is skipped when the world has no players. A decoded radius is
            // always at least 8.0.
            if (playerCount > 0 && radius > 0.0) {
                Vector3d position = transform.getPosition();
                // The list is thread-local and cleared after use, so the next entity handled on
                // the same thread starts with an empty list.
                ObjectList<Ref<EntityStore>> results = SpatialResource.getThreadLocalReferenceList();
                playerSpatial.getSpatialStructure().collect(position, radius, results);
                hasNearbyPlayer = !results.isEmpty();
                results.clear();
            }

            if (hasNearbyPlayer) {
                touchActive(uuid.getUuid(), nowMs);
                return;
            }

            // On first sight the entry sets lastActiveMs to now, so the inactivity clock starts
            // then. The entity must then stay unattended through later runs.
            EntityActivity activity = activityByUuid.computeIfAbsent(uuid.getUuid(), k -> new EntityActivity(nowMs));
            activity.lastSeenMs = nowMs;

            // For example, with InactiveSeconds = 30 and runs every 10 s, an entity first seen at
            // 0 is skipped at 10 s and 20 s. At 30 s the difference is 30000 ms, which is not
            // below 30000, so it proceeds.
            if (nowMs - activity.lastActiveMs < inactiveMs) {
                return;
            }

            // For example, 100 s remaining with factor 0.5 gives 50, so despawn becomes now + 50.
            // With 15 s remaining, round(7.5) = 8 is raised to the floor of 10. Later qualifying
            // runs reduce the time again, so it keeps shrinking until it reaches the floor.
            long targetRemaining = Math.max(minSecondsRemaining, Math.round(remainingSeconds * reduceFactor));
            // A factor of 1.0, or a remaining time already at the floor, produces a target no
            // smaller than the current time, so nothing is written.
            if (targetRemaining + MIN_REDUCTION_SECONDS_DELTA >= remainingSeconds) {
                return;
            }

            DespawnComponent newDespawn = new DespawnComponent(now.plusSeconds(targetRemaining));
            commandBuffer.putComponent(ref, despawnType, newDespawn);
        });
    }

    /**
     * Checks both projectile component types. A type left null by a failed lookup simply never
     * matches.
     */
    private boolean matchesFilter(ArchetypeChunk<EntityStore> archetypeChunk) {
        boolean matches = false;
        if (cfg.isApplyToProjectiles() && ((legacyProjectileType != null && archetypeChunk.getArchetype().contains(legacyProjectileType))
                || (projectileType != null && archetypeChunk.getArchetype().contains(projectileType)))) {
            matches = true;
        }
        if (cfg.isApplyToItems() && itemType != null && archetypeChunk.getArchetype().contains(itemType)) {
            matches = true;
        }
        if (cfg.isApplyToBlockEntities() && blockEntityType != null && archetypeChunk.getArchetype().contains(blockEntityType)) {
            matches = true;
        }
        return matches;
    }

    /**
     * Returns true only if the three required types resolved. The projectile, item, block-entity
     * and player types may stay null, which turns off their filter or the player skip. If a lookup
     * throws, types assigned earlier stay cached, the run is skipped, and the next tick retries.
     */
    private boolean ensureTypes() {
        if (despawnType != null && transformType != null && uuidType != null) {
            return true;
        }
        try {
            if (despawnType == null) {
                despawnType = DespawnComponent.getComponentType();
            }
            if (transformType == null) {
                transformType = TransformComponent.getComponentType();
            }
            if (uuidType == null) {
                uuidType = UUIDComponent.getComponentType();
            }
            if (legacyProjectileType == null) {
                legacyProjectileType = ProjectileComponent.getComponentType();
            }
            if (projectileType == null) {
                projectileType = Projectile.getComponentType();
            }
            if (itemType == null) {
                itemType = ItemComponent.getComponentType();
            }
            if (blockEntityType == null) {
                blockEntityType = BlockEntity.getComponentType();
            }
            if (playerType == null) {
                playerType = Player.getComponentType();
            }
        } catch (Throwable ignored) {
            return false;
        }
        return despawnType != null && transformType != null && uuidType != null;
    }

    /**
     * Resets the inactivity clock, so the entity must again go unattended for the full
     * InactiveSeconds before any reduction.
     */
    private void touchActive(UUID uuid, long nowMs) {
        EntityActivity activity = activityByUuid.computeIfAbsent(uuid, k -> new EntityActivity(nowMs));
        activity.lastActiveMs = nowMs;
        activity.lastSeenMs = nowMs;
    }

    /**
     * Keeps the entry from being pruned without resetting its inactivity clock.
     */
    private void touchSeen(UUID uuid, long nowMs) {
        EntityActivity activity = activityByUuid.computeIfAbsent(uuid, k -> new EntityActivity(nowMs));
        activity.lastSeenMs = nowMs;
    }

    private void cleanupStale(long nowMs) {
        if (nowMs - lastCleanupMs < STALE_TRACK_MS) return;
        lastCleanupMs = nowMs;
        // Drops entries whose entity has not been scanned for more than ten minutes, for example
        // entities that have since despawned.
        activityByUuid.entrySet().removeIf(e -> (nowMs - e.getValue().lastSeenMs) > STALE_TRACK_MS);
    }

    /**
     * Timestamps in wall-clock milliseconds, shared across iteration threads.
     */
    private static final class EntityActivity {
        volatile long lastActiveMs;
        volatile long lastSeenMs;

        EntityActivity(long nowMs) {
            this.lastActiveMs = nowMs;
            this.lastSeenMs = nowMs;
        }
    }
}
