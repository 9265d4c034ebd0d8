/*
 * Throttles NPC AI in one world according to how far the NPCs are from players. tick snapshots
 * each player's position, chunk and chunk radii, then runs processNpc on the entities that have an
 * NPC component. processNpc picks an update interval from the nearest player distance and, when
 * visibility is used, from the players' loaded and hot chunk radii. NPCs on a nonzero interval get
 * a Frozen component and, each time that interval elapses, a StepComponent carrying it. Per-world
 * WorldState keeps these entries between ticks, and under heavy load each tick handles only one
 * rotating hash shard of the NPCs.
 */
package com.peltatix.optimizer;

import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.entity.Frozen;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.player.ChunkTracker;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.asset.builder.BuilderInfo;
import com.hypixel.hytale.server.npc.components.StepComponent;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

final class AiLodController
{
    /**
     * Keyed by the world config UUID; entries here outlive a single tick so each NPC's interval,
     * next step time and Frozen flag carry over.
     */
    private final Map<UUID, WorldState> worldStates = new ConcurrentHashMap<>();
    /**
     * A world's UUID is present only while its tick runs, which is how an overlapping tick for the
     * same world detects the running one and returns.
     */
    private final Map<UUID, Boolean> worldProcessing = new ConcurrentHashMap<>();

    // Cache for custom NPC classification (roleIndex -> shouldApplyAiLod)
    private final ConcurrentHashMap<Integer, Boolean> roleAiLodCache = new ConcurrentHashMap<>();

    // Cached base AssetPack used for custom NPC filtering
    private volatile AssetPack baseAssetPack;
    /**
     * Guards the double-checked initialization in getBaseAssetPack.
     */
    private static final Object BASE_ASSET_PACK_LOCK = new Object();

    /**
     * Runs one throttling pass for the world; a null or disabled config makes it a no-op with all
     * state left as it was.
     */
    void tick(World world, AiLodConfig cfg)
    {
        if (cfg == null || !cfg.isEnabled())
        {
            return;
        }

        UUID worldId = world.getWorldConfig().getUuid();
        // putIfAbsent returns non-null when a tick for this world already holds the flag; the
        // finally block releases it even if the pass throws.
        if (worldProcessing.putIfAbsent(worldId, true) != null)
        {
            return; // already running for this world
        }

        try
        {
            Collection<PlayerRef> playerRefs = world.getPlayerRefs();
            // With no players nothing is stepped; tracked entries only have their flag cleared, so
            // processNpc issues ensureComponent again once players return.
            if (playerRefs.isEmpty())
            {
                WorldState state = worldStates.get(world.getWorldConfig().getUuid());
                if (state != null)
                {
                    state.entries.values().forEach(e -> e.forcedFrozen = false);
                }
                return;
            }

            // Fallback view radius for players whose Player component cannot be reached.
            int globalMax = ReflectionAccess.getGlobalMaxViewRadius();

            List<PlayerSnapshot> players = new ArrayList<>(playerRefs.size());
            // Players with a null ref, transform or position are left out of the snapshot list and
            // so affect no NPC this tick.
            for (PlayerRef playerRef : playerRefs)
            {
                if (playerRef == null)
                {
                    continue;
                }
                Transform transform = playerRef.getTransform();
                if (transform == null)
                {
                    continue;
                }
                Vector3d pos = transform.getPosition();
                if (pos == null)
                {
                    continue;
                }

                // Player chunk coordinates feed the cheap chunk-distance prefilter in processNpc.
                int chunkX = ChunkUtil.chunkCoordinate(pos.x);
                int chunkZ = ChunkUtil.chunkCoordinate(pos.z);

                int viewRadius = globalMax;
                Ref<EntityStore> ref = playerRef.getReference();
                if (ref != null && ref.isValid())
                {
                    Store<EntityStore> pStore = ref.getStore();
                    Player player = pStore.getComponent(ref, Player.getComponentType());
                    if (player != null)
                    {
                        viewRadius = player.getViewRadius();
                    }
                }

                ChunkTracker tracker = playerRef.getChunkTracker();
                // Radii default to zero without a tracker; a zero hot radius never marks an NPC as
                // in active chunks.
                int minLoadedRadius = tracker != null ? tracker.getMinLoadedChunksRadius() : 0;
                int maxHotRadius = tracker != null ? tracker.getMaxHotLoadedChunksRadius() : 0;

                // A new Vector3d holds this tick's coordinates, so the snapshot does not share the
                // transform's position object.
                players.add(new PlayerSnapshot(new Vector3d(pos.x, pos.y, pos.z), chunkX, chunkZ, viewRadius, minLoadedRadius, maxHotRadius));
            }

            Store<EntityStore> store = world.getEntityStore().getStore();
            ComponentType<EntityStore, NPCEntity> npcType = NPCEntity.getComponentType();
            ComponentType<EntityStore, TransformComponent> transformType = TransformComponent.getComponentType();
            ComponentType<EntityStore, UUIDComponent> uuidType = UUIDComponent.getComponentType();

            WorldState state = worldStates.computeIfAbsent(world.getWorldConfig().getUuid(), ignored -> new WorldState());
            long now = System.nanoTime();

            // The same set is reused every tick; prevSize keeps last tick's count before it is
            // cleared.
            Set<UUID> seen = state.seen;
            int prevSize = seen.size();
            seen.clear();

            // Shared by all callback invocations so that only the first NPC failure of the tick is
            // logged.
            AtomicBoolean loggedNpcError = new AtomicBoolean(false);

            ShardState shardState = state.shardState;
            // Based on the previous tick's NPC count (zero on the first tick), because this tick's
            // count is known only after the pass.
            int shardCount = computeShardCount(players.size(), state.lastSeenCount);
            int shardIndex = shardState.next(shardCount);

            store.forEachEntityParallel(npcType, (index, archetypeChunk, commandBuffer) -> {
                try
                {
                    UUIDComponent uuidComponent = archetypeChunk.getComponent(index, uuidType);
                    if (uuidComponent == null)
                    {
                        return;
                    }
                    UUID uuid = uuidComponent.getUuid();
                    // The UUID is recorded before the shard filter, so NPCs skipped by this tick's
                    // shard still count as present and keep their entries.
                    seen.add(uuid);

                    if (shardCount > 1)
                    {
                        // The mask clears the sign bit so the slot is never negative: a hashCode
                        // of -7 becomes 2147483641, which with 3 shards lands in slot 1 and is
                        // processed on every third tick.
                        int slot = (uuid.hashCode() & 0x7fffffff) % shardCount;
                        if (slot != shardIndex)
                        {
                            return;
                        }
                    }

                    processNpc(uuid, index, archetypeChunk, commandBuffer, transformType, npcType, players, state, cfg, now);
                } catch (Throwable t)
                {
                    // Avoid crashing the whole world tick due to a single entity/component edge case.
                    if (loggedNpcError.compareAndSet(false, true))
                    {
                        world.getLogger().atWarning()
                                .withCause(t)
                                .log("AiLod: NPC processing failed (suppressing further errors this tick)");
                    }
                }
            });

            // Feeds computeShardCount on the next tick.
            state.lastSeenCount = seen.size();

            if (prevSize > 0 || !state.entries.isEmpty())
            {
                // Drops entries for NPCs absent this tick; the sweep is skipped when both last
                // tick's set and the map are empty.
                state.entries.keySet().removeIf(uuid -> !seen.contains(uuid));
            }
        } finally
        {
            worldProcessing.remove(worldId);
        }
    }

    /**
     * Chooses the interval for one NPC and applies or lifts Frozen and StepComponent through the
     * command buffer. Runs inside the per-entity callback, so it only touches concurrent maps and
     * its own entry.
     */
    private void processNpc(
            UUID uuid,
            int index,
            ArchetypeChunk<EntityStore> archetypeChunk,
            CommandBuffer<EntityStore> commandBuffer,
            ComponentType<EntityStore, TransformComponent> transformType,
            ComponentType<EntityStore, NPCEntity> npcType,
            List<PlayerSnapshot> players,
            WorldState state,
            AiLodConfig cfg,
            long now)
    {
        NPCEntity npc = archetypeChunk.getComponent(index, npcType);
        if (npc == null)
        {
            return;
        }

        // Custom NPC filtering by role
        if (!cfg.isApplyToCustomNPCs())
        {
            // A negative role index means the role is unresolved; the role name is then looked up
            // through NPCPlugin.
            int roleIndex = npc.getRoleIndex();
            if (roleIndex == Integer.MIN_VALUE || roleIndex < 0)
            {
                String roleName = npc.getRoleName();
                if (roleName != null && !roleName.isEmpty())
                {
                    NPCPlugin npcPlugin = NPCPlugin.get();
                    if (npcPlugin != null)
                    {
                        roleIndex = npcPlugin.getIndex(roleName);
                    }
                }
            }

            // NPCs whose role still cannot be resolved are left untouched while custom NPCs are
            // excluded.
            if (roleIndex == Integer.MIN_VALUE || roleIndex < 0)
            {
                return;
            }

            if (!shouldApplyAiLodToRole(roleIndex, cfg))
            {
                return;
            }
        }

        TransformComponent transformComponent = archetypeChunk.getComponent(index, transformType);
        if (transformComponent == null)
        {
            return;
        }

        Vector3d npcPos = transformComponent.getPosition();
        boolean inActiveChunks = false;

        // Visibility checks run only with 32 or fewer players; beyond that only the distance tiers
        // decide.
        boolean useVisibility = cfg.isUseVisibility() && players.size() <= 32;

        // Without visibility checks every NPC chunk counts as known to a client.
        boolean chunkKnownByClient = !useVisibility;
        // Stays infinite when no player is within 50 chunks, which decideIntervalSeconds maps to
        // the very-far interval.
        double minDistSq = Double.POSITIVE_INFINITY;

        // Visibility bounds: 20 chunks (640 blocks), unbounded when visibility is not used.
        final double maxCheckDistanceSq = useVisibility ? 409600.0 : Double.POSITIVE_INFINITY;
        final int maxPlayerChunkDistance = useVisibility ? 20 : Integer.MAX_VALUE;
        final int maxPlayerChunkDistanceSq = maxPlayerChunkDistance * maxPlayerChunkDistance;

        // Distance-mode bounds: 50 chunk candidate distance, early exit when very close.
        final int maxDistancePlayerChunkDistance = 50;
        // 50 squared is 2500, compared against squared chunk distances.
        final int maxDistancePlayerChunkDistanceSq = maxDistancePlayerChunkDistance * maxDistancePlayerChunkDistance;
        final double nearDistanceSq = cfg.getNearDistance() * cfg.getNearDistance();

        // Convert NPC position to chunk coords once.
        long npcChunkIndex = ChunkUtil.indexChunkFromBlock(npcPos.x, npcPos.z);
        int npcChunkX = ChunkUtil.xOfChunkIndex(npcChunkIndex);
        int npcChunkZ = ChunkUtil.zOfChunkIndex(npcChunkIndex);

        for (PlayerSnapshot p : players)
        {
            // Chunk distance first, then only compute exact distance when needed.
            int dx = p.chunkX - npcChunkX;
            int dz = p.chunkZ - npcChunkZ;
            // Squared chunk distance: player chunk (10,5) and NPC chunk (13,9) give dx -3, dz -4
            // and d2 25, inside both the 2500 and 400 limits.
            int d2 = dx * dx + dz * dz;

            boolean withinDistanceRange = d2 <= maxDistancePlayerChunkDistanceSq;
            boolean withinVisibilityRange = d2 <= maxPlayerChunkDistanceSq;

            if (withinDistanceRange || withinVisibilityRange)
            {
                // -1 marks that no exact distance was computed; the checks below require a
                // non-negative value.
                double distSq = -1.0;
                if (withinDistanceRange || (cfg.isUseVisibility() && withinVisibilityRange))
                {
                    distSq = npcPos.distanceSquaredTo(p.position);
                }

                if (withinDistanceRange && distSq >= 0.0 && distSq < minDistSq)
                {
                    minDistSq = distSq;
                    // Without visibility nothing else can lower the interval below zero, so once a
                    // player is inside the near distance the search stops.
                    if (!useVisibility && minDistSq <= nearDistanceSq)
                    {
                        break;
                    }
                }

                if (useVisibility && withinVisibilityRange && distSq >= 0.0 && distSq <= maxCheckDistanceSq)
                {
                    // With view radius 12 the limit is 144, so d2 25 counts as known to that
                    // client; a hot radius of 4 gives 16, so that NPC is not in active chunks.
                    int loadedRadius = Math.max(p.minLoadedRadius, p.viewRadius);
                    int maxLoadedDistSq = loadedRadius * loadedRadius;

                    if (d2 <= maxLoadedDistSq)
                    {
                        chunkKnownByClient = true;
                        int hotR = p.maxHotRadius;
                        if (hotR > 0 && d2 <= hotR * hotR)
                        {
                            inActiveChunks = true;
                            // An NPC in a player's hot chunks gets full-rate AI whatever its
                            // distance, so no further player can change the result.
                            break;
                        }
                    }
                }
            }
        }

        double intervalSec = decideIntervalSeconds(inActiveChunks, minDistSq, cfg);

        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        AiLodEntry entry = state.entries.get(uuid);
        // Tells an NPC frozen by something else apart from one this controller tracks.
        boolean entityFrozen = archetypeChunk.getComponent(index, Frozen.getComponentType()) != null;

        // Only manage Frozen on NPCs that are known/relevant to at least one player's client.
        if (!chunkKnownByClient)
        {
            // NPCs no player's client knows about are released: Frozen is removed when an entry
            // exists, and tracking ends.
            if (entry != null && entry.forcedFrozen)
            {
                commandBuffer.tryRemoveComponent(ref, Frozen.getComponentType());
            } else if (entry != null && entityFrozen)
            {
                commandBuffer.tryRemoveComponent(ref, Frozen.getComponentType());
            }
            state.entries.remove(uuid);
            return;
        }

        // A zero interval means full-rate AI, so the Frozen this controller applied is lifted and
        // tracking stops.
        if (intervalSec <= 0.0)
        {
            if (entry != null && entry.forcedFrozen)
            {
                commandBuffer.tryRemoveComponent(ref, Frozen.getComponentType());
            } else if (entry != null && entityFrozen)
            {
                commandBuffer.tryRemoveComponent(ref, Frozen.getComponentType());
            }
            state.entries.remove(uuid);
            return;
        }

        // A Frozen NPC without an entry was frozen elsewhere, so it is not taken over.
        if (entry == null && entityFrozen)
        {
            return;
        }

        if (entry == null)
        {
            entry = new AiLodEntry();
            state.entries.put(uuid, entry);
        }

        // The flag keeps ensureComponent from being queued every tick for an NPC already frozen by
        // this controller.
        if (!entry.forcedFrozen)
        {
            commandBuffer.ensureComponent(ref, Frozen.getComponentType());
            entry.forcedFrozen = true;
        }

        // The interval is raised to the configured minimum and turned into nanoseconds: 0.5 s with
        // a 0.2 s minimum gives 500000000.
        long intervalNanos = (long) (Math.max(cfg.getMinTickSeconds(), intervalSec) * 1_000_000_000d);
        if (entry.intervalNanos != intervalNanos)
        {
            entry.intervalNanos = intervalNanos;
            // Resetting the due time makes an NPC that changed tier step at once instead of
            // waiting out the old interval.
            entry.nextTickNanos = now;
        }

        if (now >= entry.nextTickNanos)
        {
            // The step carries the whole interval in seconds, 0.5 for the example above, and the
            // next step is due one interval later.
            commandBuffer.putComponent(ref, StepComponent.getComponentType(), new StepComponent((float) (intervalNanos / 1_000_000_000d)));
            entry.nextTickNanos = now + intervalNanos;
        }
    }

    /**
     * Maps distance tiers to seconds, where 0 means full-rate AI. With near 32, mid 64 and far
     * 128, a distSq of 2500 (50 blocks) exceeds 1024 but not 4096, so the mid interval is
     * returned.
     */
    private double decideIntervalSeconds(boolean inActiveChunks, double distSq, AiLodConfig cfg)
    {
        if (inActiveChunks)
        {
            return 0.0;
        }

        if (!Double.isFinite(distSq))
        {
            return cfg.getVeryFarTickSeconds();
        }

        double near = cfg.getNearDistance();
        double mid = cfg.getMidDistance();
        double far = cfg.getFarDistance();

        if (distSq <= near * near)
        {
            return 0.0;
        }
        if (distSq <= mid * mid)
        {
            return cfg.getMidTickSeconds();
        }
        if (distSq <= far * far)
        {
            return cfg.getFarTickSeconds();
        }
        return cfg.getVeryFarTickSeconds();
    }

    /**
     * Determines if AiLod should be applied to an NPC role.
     * Results are cached per role index.
     */
    private boolean shouldApplyAiLodToRole(int roleIndex, AiLodConfig cfg)
    {
        // If applying to all NPCs, no need to filter
        if (cfg.isApplyToCustomNPCs())
        {
            return true;
        }

        // Check cache first
        Boolean cached = roleAiLodCache.get(roleIndex);
        if (cached != null)
        {
            return cached;
        }

        // Stored per role index for the life of this controller; the config flag is checked before
        // the cache, so toggling it still takes effect.
        boolean isCustom = isCustomNPC(roleIndex);
        boolean shouldApply = !isCustom;
        roleAiLodCache.put(roleIndex, shouldApply);
        return shouldApply;
    }

    /**
     * Checks if an NPC role comes from an asset pack other than the base game pack.
     */
    private boolean isCustomNPC(int roleIndex)
    {
        NPCPlugin npcPlugin = NPCPlugin.get();
        if (npcPlugin == null)
        {
            return true; // Safe default: treat as custom if we can't verify
        }

        // Resolve the asset pack from the role's BuilderInfo path
        BuilderInfo builderInfo = npcPlugin.getRoleBuilderInfo(roleIndex);
        if (builderInfo == null)
        {
            return true; // Safe default
        }

        Path rolePath = builderInfo.getPath();
        if (rolePath == null)
        {
            return true; // No path info = treat as custom
        }

        AssetModule assetModule = AssetModule.get();
        if (assetModule == null)
        {
            return true;
        }

        AssetPack pack = assetModule.findAssetPackForPath(rolePath);
        if (pack == null)
        {
            return true; // Unknown pack = treat as custom
        }

        // Compare with base game pack
        AssetPack baseGamePack = getBaseAssetPack();
        if (baseGamePack == null)
        {
            return true; // Can't find base pack = treat as custom
        }

        // A role counts as custom whenever its pack differs from the base pack.
        return !pack.equals(baseGamePack);
    }

    // Cached base pack
    private AssetPack getBaseAssetPack()
    {
        // Double-checked read of the volatile field so the lock is taken only while the pack is
        // still unknown.
        AssetPack pack = this.baseAssetPack;
        if (pack == null)
        {
            synchronized (BASE_ASSET_PACK_LOCK)
            {
                pack = this.baseAssetPack;
                if (pack == null)
                {
                    AssetModule assetModule = AssetModule.get();
                    // Without an AssetModule the field stays null and a later call tries again.
                    if (assetModule != null)
                    {
                        pack = assetModule.getBaseAssetPack();
                        this.baseAssetPack = pack;
                    }
                }
            }
        }
        return pack;
    }

    /**
     * Thresholds are independent and the highest one met wins: 40 players with 3000 NPCs gives 2
     * shards, 10 players with 12000 NPCs gives 3.
     */
    private int computeShardCount(int playerCount, int entityCount)
    {
        // Keep mid-size servers exact; only shard on bigger load.
        int shardCount = 1;
        if (playerCount >= 32 || entityCount >= 5000)
        {
            shardCount = 2;
        }
        if (playerCount >= 48 || entityCount >= 10000)
        {
            shardCount = 3;
        }
        if (playerCount >= 64 || entityCount >= 20000)
        {
            shardCount = 4;
        }
        return shardCount;
    }

    /**
     * Per-world data that lives across ticks and is shared with the per-entity callbacks.
     */
    private static final class WorldState
    {
        final Map<UUID, AiLodEntry> entries = new ConcurrentHashMap<>();
        final Set<UUID> seen = ConcurrentHashMap.newKeySet();
        final ShardState shardState = new ShardState();
        /**
         * NPC count seen on the last completed tick; only tick reads and writes it.
         */
        int lastSeenCount;
    }

    /**
     * Rotates which hash slot is processed each tick.
     */
    private static final class ShardState
    {
        int shardIndex;
        int shardCount = 1;

        /**
         * A change in count restarts at slot 0; otherwise the index advances modulo the count, so
         * 3 shards yield 0, 1, 2, 0 over successive calls.
         */
        int next(int newShardCount)
        {
            if (newShardCount <= 1)
            {
                shardCount = 1;
                shardIndex = 0;
                return 0;
            }

            if (newShardCount != shardCount)
            {
                shardCount = newShardCount;
                shardIndex = 0;
                return 0;
            }

            shardIndex = (shardIndex + 1) % shardCount;
            return shardIndex;
        }
    }

    /**
     * Throttling state for one tracked NPC.
     */
    private static final class AiLodEntry
    {
        /**
         * Whether this controller added Frozen, which decides whether it removes it later.
         */
        boolean forcedFrozen;
        long intervalNanos;
        /**
         * System.nanoTime value at or after which the next StepComponent is issued.
         */
        long nextTickNanos;
    }

    /**
     * Immutable per-tick copy of the player data used by processNpc.
     */
    private static final class PlayerSnapshot
    {
        final Vector3d position;
        final int chunkX;
        final int chunkZ;
        final int viewRadius;
        final int minLoadedRadius;
        final int maxHotRadius;

        PlayerSnapshot(Vector3d position, int chunkX, int chunkZ, int viewRadius, int minLoadedRadius, int maxHotRadius)
        {
            this.position = position;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.viewRadius = viewRadius;
            this.minLoadedRadius = minLoadedRadius;
            this.maxHotRadius = maxHotRadius;
        }
    }
}
