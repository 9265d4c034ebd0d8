/*
 * Tracks idle state per player UUID and, once a player has had no recorded activity for the
 * configured timeout, lowers that player's client view radius and, through ReflectionAccess, the
 * chunk tracker's hot and min-loaded radii, saving each original value so it can be written back
 * later. Activity comes from checkPlayerPosition, which creates a player's state and counts moves
 * of more than half a block, and from markPlayerActivity, which only updates a state that already
 * exists. Each call to tick compares a state's last activity with the timeout and moves it between
 * active, idle and restoring. Every change is scheduled 50 ms ahead on the shared server executor
 * and then run on the player's world thread, and pending flags on the state stop overlapping
 * schedules. Until init supplies a config, tick treats the feature as disabled and discards all
 * tracked state.
 */
package com.peltatix.optimizer;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldMapTracker;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Controls view radius and chunk tracker settings for idle players.
 * 
 * - View Radius, Hot Radius and Min Loaded Radius can be reduced while a player is idle.
 * - View Radius and Hot Radius are restored as soon as the player becomes active again;
 *   Min Loaded Radius is restored after the player has stayed active for a stability period.
 * 
 * Detection: position changes (checkPlayerPosition) or explicit activity (markPlayerActivity).
 */
final class IdlePlayerController {

    // Minimum squared distance to consider movement (0.5 blocks, squared to avoid sqrt)
    private static final double MOVEMENT_THRESHOLD_SQ = 0.25;

    /**
     * Set by init; every logging call checks it for null, so the controller runs silently without
     * one.
     */
    private HytaleLogger logger;
    /**
     * Replaced by updateConfig; scheduled tasks read this field when they run, so they can see a
     * newer config than the tick that scheduled them.
     */
    private IdlePlayerConfig cfg;

    // Track per-player state
    private final Map<UUID, PlayerIdleState> playerStates = new ConcurrentHashMap<>();
    
    // Cache PlayerRef objects for faster lookup
    private final Map<UUID, PlayerRef> playerRefCache = new ConcurrentHashMap<>();

    /**
     * Reflective handle for Player.getWorldMapTracker, looked up on first use in
     * clearWorldMapCache and then reused.
     */
    private volatile Method mGetWorldMapTracker;
    /**
     * Set by the first failure in clearWorldMapCache, so at most one warning is logged for all
     * later failures.
     */
    private volatile boolean loggedWorldMapFailure = false;

    /**
     * Must run before tick does any work, because a null cfg sends tick down its disabled path.
     */
    void init(HytaleLogger logger, IdlePlayerConfig cfg) {
        this.logger = logger;
        this.cfg = cfg;
    }

    /**
     * Swaps only the config; tracked states and saved radii are kept, so a player who is already
     * idle gets back the values saved under the old config.
     */
    void updateConfig(IdlePlayerConfig cfg) {
        this.cfg = cfg;
    }

    /**
     * Marks activity for the given player, if a state is already tracked.
     */
    void markPlayerActivity(PlayerRef playerRef) {
        if (playerRef == null) return;
        UUID uuid = playerRef.getUuid();
        
        // Cache the PlayerRef for later use
        playerRefCache.put(uuid, playerRef);
        
        // If we have existing state, just update it; otherwise let checkPlayerPosition create it
        PlayerIdleState state = playerStates.get(uuid);
        // With no state yet, the activity is dropped; a state created later starts with
        // lastActivityMs set to its creation time anyway.
        if (state != null) {
            state.markActivity();
        }
    }
    
    /**
     * Checks if the player has moved and updates activity timestamp.
     * If player stops moving, idle detection will apply optimizations after the idle timeout.
     * When player starts moving again, original settings are restored.
     */
    void checkPlayerPosition(PlayerRef playerRef, Vector3d currentPos) {
        if (playerRef == null || currentPos == null) return;
        
        UUID uuid = playerRef.getUuid();
        playerRefCache.put(uuid, playerRef);
        
        // A new state has no last position, so the first sample only records a position and never
        // counts as movement.
        PlayerIdleState state = playerStates.computeIfAbsent(uuid, k -> new PlayerIdleState());
        
        if (state.lastPosition != null) {
            double distSq = currentPos.distanceSquaredTo(state.lastPosition);
            // Compared squared: a move from (0,0,0) to (0.6,0,0) gives 0.36 > 0.25 and counts,
            // while 0.4 gives 0.16 and does not. Because lastPosition is replaced on every call, a
            // player who moves less than half a block between samples is never seen as moving.
            if (distSq > MOVEMENT_THRESHOLD_SQ) {
                // Player moved significantly, mark as active
                state.markActivity();
            }
        }
        
        // Update last known position
        state.lastPosition = new Vector3d(currentPos);
    }

    void tick() {
        // Disabling writes back each idle player's saved radii, then drops all tracked state.
        if (cfg == null || !cfg.isEnabled()) {
            // The restore tasks hold the state object itself, so clearing the map just below does
            // not stop them. A player who is not found online gets no restore.
            playerStates.forEach((uuid, state) -> {
                PlayerRef playerRef = findPlayerRef(uuid);
                if (playerRef != null && state.wasIdle) restorePlayerSettings(playerRef, state);
            });
            playerStates.clear();
            playerRefCache.clear();
            return;
        }

        // The long literal makes the product a long; for example, 300 seconds gives 300000 ms.
        long now = System.currentTimeMillis();
        long idleTimeoutMs = cfg.getIdleTimeoutSeconds() * 1000L;

        // Build a map of current online players for quick lookup
        Map<UUID, PlayerRef> activePlayers = new HashMap<>();
        // Refreshes the cache with every online player on each tick, including players who have no
        // state yet.
        for (PlayerRef pref : Universe.get().getPlayers()) {
            if (pref != null) {
                activePlayers.put(pref.getUuid(), pref);
                playerRefCache.put(pref.getUuid(), pref);
            }
        }

        // Process each tracked player
        for (Map.Entry<UUID, PlayerIdleState> entry : playerStates.entrySet()) {
            UUID uuid = entry.getKey();
            PlayerIdleState state = entry.getValue();
            // Only this tick's online map is consulted, so a player who is not currently listed is
            // treated as disconnected.
            PlayerRef playerRef = activePlayers.get(uuid);

            // Player disconnected - cleanup
            if (playerRef == null) {
                // ConcurrentHashMap allows removal while its entry set is being iterated. No
                // restore is scheduled here, so the player's radii stay as they were.
                playerStates.remove(uuid);
                playerRefCache.remove(uuid);
                continue;
            }

            // With a 60 s timeout and lastActivityMs 60000 ms in the past, isIdle is true. A zero
            // timeout makes isIdle true whenever the clock has not stepped back.
            boolean isIdle = (now - state.lastActivityMs) >= idleTimeoutMs;

            // wasIdle is only set inside the scheduled task, so a tick within that 50 ms delay
            // takes this branch again and pendingApply makes the repeated call return at once. If
            // the task throws, wasIdle stays false and the next tick applies again.
            if (isIdle && !state.wasIdle) {
                // Just became idle - apply optimizations
                applyIdleSettings(playerRef, state);
            } else if (!isIdle && state.wasIdle) {
                // Player became active again.
                //
                // View and Hot radius are restored immediately; MinLoaded is restored only once
                // the player has been continuously active for a short stability period.
                if (state.becameActiveMs == 0L) {
                    // Covers a state that turned active without markActivity stamping it, for
                    // example when updateConfig raised the timeout.
                    state.becameActiveMs = now;
                }

                // Restore view and hot radius immediately
                if (!state.pendingRestoreImmediate && (state.savedViewRadius != null || state.savedHotRadius != null)) {
                    // Once the task has cleared both saved values this condition is false. A value
                    // that could not be written back stays saved, and the call is retried on later
                    // ticks.
                    restorePlayerSettingsImmediate(playerRef, state);
                }

                // Delay restoring minLoadedRadius until the player has stayed active long enough.
                final long stabilityPeriodMs = 15_000L;
                // A player who became active at t=100000 ms gets the min-loaded radius back on the
                // first tick at or after t=115000 ms. If the player goes idle again first, the
                // idle-and-wasIdle case does nothing, and becameActiveMs keeps its earlier stamp.
                boolean canRestoreDelayed = state.savedMinLoadedRadius != null
                        && (now - state.becameActiveMs) >= stabilityPeriodMs;

                if (state.savedMinLoadedRadius != null) {
                    if (canRestoreDelayed) {
                        restorePlayerSettingsDelayed(playerRef, state);
                    }
                    // Keep "wasIdle" as true until delayed restore is applied.
                } else {
                    // Nothing delayed to restore (e.g. minLoadedRadius not reduced or already restored)
                    if (state.savedViewRadius == null && state.savedHotRadius == null) {
                        // Reached only after the immediate restore has cleared both values, so
                        // wasIdle stays true until then.
                        state.wasIdle = false;
                        state.becameActiveMs = 0L;
                    }
                }
            } else if (!isIdle && !state.wasIdle) {
                // Player is active and wasn't idle - reset activation timer
                state.becameActiveMs = 0L;
            }
            // If already idle and still idle, do nothing
        }
    }

    /**
     * Returns as soon as the task is scheduled; the reductions and the setting of wasIdle happen
     * later on the world thread. Each radius is saved only when its slot is empty, so an original
     * value is never replaced by an already reduced one.
     */
    private void applyIdleSettings(PlayerRef playerRef, PlayerIdleState state) {
        if (state.pendingApply) {
            return;
        }
        state.pendingApply = true;

        try {
            Ref<EntityStore> entityRef = playerRef.getReference();
            // Clears the flag and gives up; because wasIdle is still false, the next tick tries
            // again.
            if (entityRef == null || !entityRef.isValid()) {
                state.pendingApply = false;
                return;
            }

            Store<EntityStore> store = entityRef.getStore();
            // The world is needed so that the change runs on that world's own thread through
            // world.execute.
            World world = store.getExternalData().getWorld();
            if (world == null) {
                state.pendingApply = false;
                return;
            }

            // Two hops: the shared scheduled executor waits 50 ms, then hands the body to
            // world.execute, so component and tracker changes run on the world thread.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(
                    () -> world.execute(() -> {
                        try {
                            // 1. Reduce View Radius (via Player Component) - only if enabled
                            if (cfg.isReduceViewRadius()) {
                                Player player = getPlayerComponent(playerRef);
                                if (player != null && state.savedViewRadius == null) {
                                    state.savedViewRadius = player.getViewRadius();
                                    // The value read from getViewRadius is saved before
                                    // setClientViewRadius writes the idle radius, so restore
                                    // writes back the pre-idle value.
                                    player.setClientViewRadius(cfg.getIdleViewRadius());
                                }
                            }

                            // 1b. Clear WorldMap cache state
                            if (cfg.isClearWorldMapCache()) {
                                // Clears the map caches without saving anything, so no restore
                                // path exists for this step.
                                clearWorldMapCache(playerRef);
                            }

                            // 2. Reduce Hot Radius and MinLoadedRadius (via ChunkTracker) - only if enabled
                            Object chunkTracker = ReflectionAccess.getChunkTrackerInternal(playerRef);
                            // A null tracker skips both reductions, but wasIdle is still set
                            // below.
                            if (chunkTracker != null) {
                                // Reduce Hot Radius
                                if (cfg.isReduceHotRadius() && state.savedHotRadius == null) {
                                    int currentHotRadius = ReflectionAccess.getHotRadiusInternal(chunkTracker);
                                    // Example: current 8 and target 6 differ by 2, so 8 is saved
                                    // and 6 written. Current 7 and target 6 is left unchanged, and
                                    // nothing is saved.
                                    int targetRadius = cfg.getIdleHotRadius();
                                    
                                    // Only apply if reduction is significant (>= 2 difference)
                                    if (currentHotRadius > targetRadius && (currentHotRadius - targetRadius) >= 2) {
                                        state.savedHotRadius = currentHotRadius;
                                        ReflectionAccess.setHotRadiusInternal(chunkTracker, targetRadius);
                                    }
                                }

                                // Reduce MinLoadedRadius
                                if (cfg.isReduceMinLoadedRadius() && state.savedMinLoadedRadius == null) {
                                    int currentMinRadius = ReflectionAccess.getMinLoadedRadiusInternal(chunkTracker);
                                    // Example: current 10 and target 6 differ by 4, so 10 is
                                    // saved. Current 8 and target 6 is left alone, which keeps
                                    // savedMinLoadedRadius null and later sends tick down the
                                    // branch with no delayed restore.
                                    int targetRadius = cfg.getIdleMinLoadedRadius();
                                    
                                    // Only apply if reduction is significant (>= 3 difference)
                                    if (currentMinRadius > targetRadius && (currentMinRadius - targetRadius) >= 3) {
                                        state.savedMinLoadedRadius = currentMinRadius;
                                        ReflectionAccess.setMinLoadedRadiusInternal(chunkTracker, targetRadius);
                                    }
                                }
                            }

                            // Set even when no radius changed, for example with every option
                            // disabled or every difference too small. Tick clears it again once
                            // the player is active and nothing is saved.
                            state.wasIdle = true;
                            if (logger != null) {
                                // Logs the configured targets, with -1 for a disabled option, not
                                // whether a reduction was actually written.
                                logger.atInfo().log("Applied idle optimizations for player %s (view=%d hot=%d minLoaded=%d)",
                                        playerRef.getUuid(),
                                        cfg.isReduceViewRadius() ? cfg.getIdleViewRadius() : -1,
                                        cfg.isReduceHotRadius() ? cfg.getIdleHotRadius() : -1,
                                        cfg.isReduceMinLoadedRadius() ? cfg.getIdleMinLoadedRadius() : -1);
                            }
                        } catch (Throwable error) {
                            // wasIdle was not set, so the next tick runs apply again; values
                            // already saved are protected by their null checks.
                            if (logger != null) {
                                logger.atWarning()
                                        .withCause(error)
                                        .log("Failed to apply idle settings for player %s", playerRef.getUuid());
                            }
                        } finally {
                            // Runs after success or failure, so a later tick can schedule again.
                            state.pendingApply = false;
                        }
                    }),
                    50L,
                    TimeUnit.MILLISECONDS);

        } catch (Throwable error) {
            // The task was never scheduled, so the flag must be cleared here or apply would return
            // early forever.
            state.pendingApply = false;
            if (logger != null) {
                logger.atWarning()
                        .withCause(error)
                        .log("Failed to schedule idle settings for player %s", playerRef.getUuid());
            }
        }
    }

    /**
     * Restore view radius and hot radius immediately.
     */
    private void restorePlayerSettingsImmediate(PlayerRef playerRef, PlayerIdleState state) {
        // Writes back only the view and hot radii; savedMinLoadedRadius is left for the delayed
        // restore.
        if (state.pendingRestoreImmediate) {
            return;
        }
        state.pendingRestoreImmediate = true;

        try {
            Ref<EntityStore> entityRef = playerRef.getReference();
            // The saved values are left untouched on this early return, so tick retries on its
            // next pass.
            if (entityRef == null || !entityRef.isValid()) {
                state.pendingRestoreImmediate = false;
                return;
            }

            Store<EntityStore> store = entityRef.getStore();
            World world = store.getExternalData().getWorld();
            if (world == null) {
                state.pendingRestoreImmediate = false;
                return;
            }

            HytaleServer.SCHEDULED_EXECUTOR.schedule(
                    () -> world.execute(() -> {
                        try {
                            // View radius (only restored if it was saved)
                            if (state.savedViewRadius != null) {
                                Player player = getPlayerComponent(playerRef);
                                // A missing Player component leaves savedViewRadius set, so tick
                                // keeps calling this until it succeeds.
                                if (player != null) {
                                    player.setClientViewRadius(state.savedViewRadius);
                                    state.savedViewRadius = null;
                                }
                            }

                            // Hot radius (only restored if it was saved)
                            Object chunkTracker = ReflectionAccess.getChunkTrackerInternal(playerRef);
                            // The saved slot is cleared only after a successful write, which keeps
                            // the retry condition in tick true until then.
                            if (chunkTracker != null && state.savedHotRadius != null) {
                                ReflectionAccess.setHotRadiusInternal(chunkTracker, state.savedHotRadius);
                                state.savedHotRadius = null;
                            }
                        } catch (Throwable error) {
                            if (logger != null) {
                                logger.atWarning()
                                        .withCause(error)
                                        .log("Failed to restore immediate settings for player %s", playerRef.getUuid());
                            }
                        } finally {
                            // Cleared whatever the outcome, so the next tick can schedule another
                            // attempt for any value still saved.
                            state.pendingRestoreImmediate = false;
                        }
                    }),
                    50L,
                    TimeUnit.MILLISECONDS);
        } catch (Throwable error) {
            // Scheduling failed, so no task exists to clear the flag.
            state.pendingRestoreImmediate = false;
            if (logger != null) {
                logger.atWarning()
                        .withCause(error)
                        .log("Failed to schedule immediate restore for player %s", playerRef.getUuid());
            }
        }
    }

    /**
     * Restore minLoadedRadius after player has been active for a while.
     */
    private void restorePlayerSettingsDelayed(PlayerRef playerRef, PlayerIdleState state) {
        if (state.savedMinLoadedRadius == null) {
            // Nothing to restore, consider it "active" again.
            state.wasIdle = false;
            state.becameActiveMs = 0L;
            return;
        }

        // Guards against a second task while one is queued; tick calls this on every pass once the
        // 15 s period has passed.
        if (state.pendingRestoreDelayed) {
            return;
        }
        state.pendingRestoreDelayed = true;

        try {
            Ref<EntityStore> entityRef = playerRef.getReference();
            // savedMinLoadedRadius stays set, so a later tick retries.
            if (entityRef == null || !entityRef.isValid()) {
                state.pendingRestoreDelayed = false;
                return;
            }

            Store<EntityStore> store = entityRef.getStore();
            World world = store.getExternalData().getWorld();
            if (world == null) {
                state.pendingRestoreDelayed = false;
                return;
            }

            HytaleServer.SCHEDULED_EXECUTOR.schedule(
                    () -> world.execute(() -> {
                        try {
                            Object chunkTracker = ReflectionAccess.getChunkTrackerInternal(playerRef);
                            if (chunkTracker != null && state.savedMinLoadedRadius != null) {
                                // The slot is nulled only after the write, and the check just
                                // below depends on that.
                                ReflectionAccess.setMinLoadedRadiusInternal(chunkTracker, state.savedMinLoadedRadius);
                                state.savedMinLoadedRadius = null;
                            }

                            // Until the saved value is written back (a missing tracker or an
                            // exception), wasIdle stays true, so a later tick retries the delayed
                            // restore.
                            if (state.savedMinLoadedRadius == null) {
                                state.wasIdle = false;
                                state.becameActiveMs = 0L;
                            }

                            // Logged even when the tracker was missing and the value is still
                            // saved.
                            if (logger != null) {
                                logger.atInfo().log("Restored delayed settings for player %s", playerRef.getUuid());
                            }
                        } catch (Throwable error) {
                            if (logger != null) {
                                logger.atWarning()
                                        .withCause(error)
                                        .log("Failed to restore delayed settings for player %s", playerRef.getUuid());
                            }
                        } finally {
                            // Cleared whatever the outcome, so a retry can be scheduled.
                            state.pendingRestoreDelayed = false;
                        }
                    }),
                    50L,
                    TimeUnit.MILLISECONDS);
        } catch (Throwable error) {
            state.pendingRestoreDelayed = false;
            if (logger != null) {
                logger.atWarning()
                        .withCause(error)
                        .log("Failed to schedule delayed restore for player %s", playerRef.getUuid());
            }
        }
    }

    /**
     * Used by tick's disabled path: writes all three saved radii back at once, with no stability
     * delay and no pending flag, and ends the idle cycle.
     */
    private void restorePlayerSettings(PlayerRef playerRef, PlayerIdleState state) {
        try {
            Ref<EntityStore> entityRef = playerRef.getReference();
            // Nothing is scheduled, and since tick then clears its maps, the saved values are
            // dropped with the state.
            if (entityRef == null || !entityRef.isValid()) {
                return;
            }

            Store<EntityStore> store = entityRef.getStore();
            World world = store.getExternalData().getWorld();
            if (world == null) {
                return;
            }

            HytaleServer.SCHEDULED_EXECUTOR.schedule(
                    () -> world.execute(() -> {
                        try {
                            // Restore View Radius (via Player Component)
                            if (state.savedViewRadius != null) {
                                Player player = getPlayerComponent(playerRef);
                                if (player != null) {
                                    player.setClientViewRadius(state.savedViewRadius);
                                    state.savedViewRadius = null;
                                }
                            }

                            // Restore Hot Radius and MinLoadedRadius (via ChunkTracker)
                            Object chunkTracker = ReflectionAccess.getChunkTrackerInternal(playerRef);
                            // A null tracker leaves the hot and min-loaded values saved, but the
                            // idle cycle is still ended below.
                            if (chunkTracker != null) {
                                // Restore Hot Radius
                                if (state.savedHotRadius != null) {
                                    ReflectionAccess.setHotRadiusInternal(chunkTracker, state.savedHotRadius);
                                    state.savedHotRadius = null;
                                }
                                // Restore MinLoadedRadius
                                if (state.savedMinLoadedRadius != null) {
                                    ReflectionAccess.setMinLoadedRadiusInternal(chunkTracker, state.savedMinLoadedRadius);
                                    state.savedMinLoadedRadius = null;
                                }
                            }

                            // Cleared even when a value could not be written back.
                            state.wasIdle = false;
                            state.becameActiveMs = 0L; // Reset activation timer for next idle cycle

                            if (logger != null) {
                                logger.atInfo().log("Restored normal settings for player %s", playerRef.getUuid());
                            }
                        } catch (Throwable error) {
                            if (logger != null) {
                                logger.atWarning()
                                        .withCause(error)
                                        .log("Failed to restore settings for player %s", playerRef.getUuid());
                            }
                        }
                    }),
                    50L,
                    TimeUnit.MILLISECONDS);

        } catch (Throwable error) {
            if (logger != null) {
                logger.atWarning()
                        .withCause(error)
                        .log("Failed to schedule restore for player %s", playerRef.getUuid());
            }
        }
    }

    /**
     * Empties the tracker's loaded set, pending reload map and pending reload set by reading
     * private fields. Called only from inside the world-thread task of applyIdleSettings.
     */
    private void clearWorldMapCache(PlayerRef playerRef) {
        try {
            Player player = getPlayerComponent(playerRef);
            if (player == null) {
                return;
            }

            // Looked up lazily; concurrent first calls may each look it up and store an equivalent
            // Method.
            if (mGetWorldMapTracker == null) {
                mGetWorldMapTracker = Player.class.getMethod("getWorldMapTracker");
                mGetWorldMapTracker.setAccessible(true);
            }

            WorldMapTracker tracker = (WorldMapTracker) mGetWorldMapTracker.invoke(player);
            if (tracker == null) {
                return;
            }

            // Clear internal collections via reflection
            Field loadedField = WorldMapTracker.class.getDeclaredField("loaded");
            // Field names are resolved on every call; a missing name throws into the catch below.
            loadedField.setAccessible(true);
            Object loadedSet = loadedField.get(tracker);
            // The instanceof checks skip a field whose value is null or of another type.
            if (loadedSet instanceof Collection) {
                ((Collection<?>) loadedSet).clear();
            }

            Field pendingField = WorldMapTracker.class.getDeclaredField("pendingReloadFutures");
            pendingField.setAccessible(true);
            Object pendingMap = pendingField.get(tracker);
            if (pendingMap instanceof Map) {
                ((Map<?,?>) pendingMap).clear();
            }

            Field pendingChunksField = WorldMapTracker.class.getDeclaredField("pendingReloadChunks");
            pendingChunksField.setAccessible(true);
            Object pendingChunksSet = pendingChunksField.get(tracker);
            if (pendingChunksSet instanceof Collection) {
                ((Collection<?>) pendingChunksSet).clear();
            }

        } catch (Throwable error) {
            // Only the first failure is logged; every later one, including a missing field, passes
            // without notice.
            if (!loggedWorldMapFailure && logger != null) {
                loggedWorldMapFailure = true;
                logger.atWarning()
                        .withCause(error)
                        .log("Failed to clear WorldMap cache (disabling further warnings)");
            }
        }
    }

    /**
     * Returns the cached ref while its entity reference is valid, otherwise drops it and scans the
     * online players; returns null if the player is not online.
     */
    private PlayerRef findPlayerRef(UUID uuid) {
        // Check cache first
        PlayerRef cached = playerRefCache.get(uuid);
        if (cached != null) {
            Ref<EntityStore> ref = cached.getReference();
            if (ref != null && ref.isValid()) {
                return cached;
            }
            // Stale entries are removed so the scan below can replace them.
            playerRefCache.remove(uuid);
        }

        // Search through online players
        for (PlayerRef pref : Universe.get().getPlayers()) {
            // The first match is cached so later lookups skip the scan.
            if (pref != null && pref.getUuid().equals(uuid)) {
                playerRefCache.put(uuid, pref);
                return pref;
            }
        }

        return null;
    }

    /**
     * A null entity reference and any thrown exception both give null, so callers cannot tell a
     * missing component from a failed lookup.
     */
    private Player getPlayerComponent(PlayerRef playerRef) {
        try {
            Ref<EntityStore> entityRef = playerRef.getReference();
            if (entityRef == null) {
                return null;
            }

            return entityRef.getStore().getComponent(
                    entityRef,
                    Player.getComponentType()
            );
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Forgets the player without writing back any saved radii.
     */
    void cleanupPlayer(UUID uuid) {
        playerStates.remove(uuid);
        playerRefCache.remove(uuid);
    }

    /**
     * Mutable per-player record shared by the thread running tick and the world-thread tasks; the
     * fields are volatile for visibility, but check-then-set steps on them are not atomic.
     */
    private static final class PlayerIdleState {
        /**
         * Starts at creation time, so a new state counts as active for one full timeout.
         */
        volatile long lastActivityMs = System.currentTimeMillis();
        /**
         * Timestamp of the moment the player most recently "became active" again.
         * Used to decide when it's safe to restore increased watch radii.
         */
        volatile long becameActiveMs = 0L;
        /**
         * Copy of the last sample taken by checkPlayerPosition; null until the first sample.
         */
        volatile Vector3d lastPosition;
        /**
         * True from a completed apply task until every saved radius has been written back or the
         * disabled path restores; tick chooses its branch from this.
         */
        volatile boolean wasIdle = false;
        
        // Saved values for restore
        volatile Integer savedViewRadius;
        /**
         * Null means nothing to restore; a non-null slot holds the value read before reduction and
         * is never overwritten by apply.
         */
        volatile Integer savedHotRadius;
        volatile Integer savedMinLoadedRadius;
        
        // Flags to prevent re-entry
        volatile boolean pendingApply;
        /**
         * Each flag is set when its task is scheduled and cleared in that task's finally block or
         * on an early return, so at most one task of each kind is queued.
         */
        volatile boolean pendingRestoreImmediate;
        volatile boolean pendingRestoreDelayed;

        void markActivity() {
            long now = System.currentTimeMillis();
            lastActivityMs = now;

            // Track the moment we "became active" again after being idle.
            if (wasIdle && becameActiveMs == 0L) {
                // The stamp is kept once set, so further activity does not push back the stability
                // period.
                becameActiveMs = now;
            }
        }
    }
}
