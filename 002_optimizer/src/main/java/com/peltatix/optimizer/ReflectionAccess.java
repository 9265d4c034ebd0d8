/*
 * Reads and writes the server-wide maximum view radius directly and, through reflection, the
 * hot-loaded and minimum-loaded chunk radii of each player's chunk tracker. Reflective Method
 * handles are looked up by name on the runtime class of the first object seen, then cached in
 * static volatile fields shared by the bulk apply methods and the single-tracker Internal
 * accessors. The bulk methods clamp the target, walk every player in every world and count how
 * many trackers actually changed. Small changes are skipped there, and the minimum radius is only
 * ever lowered. Reflective failures are swallowed and reported as no change or a fallback value.
 */
package com.peltatix.optimizer;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;

/**
 * Access to the global view radius and, via reflection, to per-player chunk tracker radii.
 */
final class ReflectionAccess {

    /**
     * Each handle is resolved once and reused for every later object; concurrent first calls may
     * each resolve and store one, and the last write is kept.
     */
    private static volatile Method mGetChunkTracker;
    private static volatile Method mSetHotRadius;
    private static volatile Method mGetHotRadius;
    private static volatile Method mSetMinLoadedRadius;
    private static volatile Method mGetMinLoadedRadius;

    private ReflectionAccess() {
        // utility class
    }

    // ========== Global View Radius ==========

    static void setGlobalMaxViewRadius(int value) {
        // Values below 2 are raised to 2; there is no upper bound here.
        int clamped = Math.max(2, value);
        HytaleServer.get().getConfig().setMaxViewRadius(clamped);
    }

    static int getGlobalMaxViewRadius() {
        return HytaleServer.get().getConfig().getMaxViewRadius();
    }

    // ========== Per-Player Hot Radius (Active Loading) ==========

    static int applyPerPlayerHotRadius(int target, int min, int max) {
        // Returns the number of players whose radius changed, not the number visited; for example
        // clamp(12, 4, 10) sends 10 to every tracker, and one already at 9 is left alone.
        int clamped = clamp(target, min, max);
        Map<String, World> worlds = Universe.get().getWorlds();
        if (worlds == null || worlds.isEmpty()) {
            return 0;
        }
        int applied = 0;
        for (World world : worlds.values()) {
            if (world == null) continue;
            Collection<PlayerRef> players = world.getPlayerRefs();
            if (players == null || players.isEmpty()) continue;
            for (PlayerRef pref : players) {
                if (pref == null) continue;
                if (trySetHotRadius(pref, clamped)) {
                    applied++;
                }
            }
        }
        return applied;
    }

    // ========== Per-Player Min Loaded Radius (Passive Cache) ==========

    static int applyPerPlayerMinLoadedRadius(int target, int min, int max) {
        // Same walk as the hot radius, but trySetMinLoadedRadius only lowers the value, so raising
        // the target leaves every tracker unchanged.
        int clamped = clamp(target, min, max);
        Map<String, World> worlds = Universe.get().getWorlds();
        if (worlds == null || worlds.isEmpty()) {
            return 0;
        }
        int applied = 0;
        for (World world : worlds.values()) {
            if (world == null) continue;
            Collection<PlayerRef> players = world.getPlayerRefs();
            if (players == null || players.isEmpty()) continue;
            for (PlayerRef pref : players) {
                if (pref == null) continue;
                if (trySetMinLoadedRadius(pref, clamped)) {
                    applied++;
                }
            }
        }
        return applied;
    }

    // ========== Per-Tracker Helper Functions ==========

    private static boolean trySetHotRadius(PlayerRef pref, int value) {
        try {
            Object tracker = getChunkTracker(pref);
            if (tracker == null) return false;
            if (mSetHotRadius == null) {
                // Resolved with getMethod, which finds only public methods; if the name is absent
                // the exception is caught and the call reports no change.
                mSetHotRadius = tracker.getClass().getMethod("setMaxHotLoadedChunksRadius", int.class);
                mSetHotRadius.setAccessible(true);
            }
            if (mGetHotRadius == null) {
                mGetHotRadius = tracker.getClass().getMethod("getMaxHotLoadedChunksRadius");
                mGetHotRadius.setAccessible(true);
            }
            // The getter runs first so a write happens only when it moves the radius by at least
            // 2: from 8, a target of 9 is skipped and a target of 6 is applied.
            int current = ((Number) mGetHotRadius.invoke(tracker)).intValue();
            if (current == value) return false;
            int diff = Math.abs(current - value);
            if (diff < 2) return false;
            // Hysteresis: don't spam changes; only apply if difference is meaningful
            mSetHotRadius.invoke(tracker, value);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean trySetMinLoadedRadius(PlayerRef pref, int value) {
        try {
            Object tracker = getChunkTracker(pref);
            if (tracker == null) return false;
            if (mSetMinLoadedRadius == null) {
                mSetMinLoadedRadius = tracker.getClass().getMethod("setMinLoadedChunksRadius", int.class);
                mSetMinLoadedRadius.setAccessible(true);
            }
            if (mGetMinLoadedRadius == null) {
                mGetMinLoadedRadius = tracker.getClass().getMethod("getMinLoadedChunksRadius");
                mGetMinLoadedRadius.setAccessible(true);
            }
            // From a current radius of 8, a target of 6 is skipped (difference 2), 5 is applied,
            // and 12 is skipped because it would raise the cache radius.
            int current = ((Number) mGetMinLoadedRadius.invoke(tracker)).intValue();
            if (current == value) return false;
            int diff = Math.abs(current - value);
            if (diff < 3) return false; // min cache: larger hysteresis
            if (value > current) return false; // never increase cache radius
            // Only allow decrease
            mSetMinLoadedRadius.invoke(tracker, value);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Object getChunkTracker(PlayerRef pref) {
        try {
            if (mGetChunkTracker == null) {
                mGetChunkTracker = pref.getClass().getMethod("getChunkTracker");
                mGetChunkTracker.setAccessible(true);
            }
            // Null from here means either no tracker or a failed lookup or invocation; both
            // callers treat it as no change.
            return mGetChunkTracker.invoke(pref);
        } catch (Throwable ignored) {
            return null;
        }
    }

    // ========== Direct Tracker Access ==========

    static Object getChunkTrackerInternal(PlayerRef pref) {
        // Exposes the cached lookup so callers can pass the tracker to the Internal accessors
        // below, which skip the clamp and hysteresis rules and write any value given.
        return getChunkTracker(pref);
    }

    static int getHotRadiusInternal(Object tracker) {
        try {
            if (mGetHotRadius == null && tracker != null) {
                mGetHotRadius = tracker.getClass().getMethod("getMaxHotLoadedChunksRadius");
                mGetHotRadius.setAccessible(true);
            }
            // Returns 8 when the tracker is null, the method cannot be found, or the call fails.
            return mGetHotRadius != null && tracker != null ? ((Number) mGetHotRadius.invoke(tracker)).intValue() : 8;
        } catch (Throwable e) {
            return 8; // default fallback
        }
    }

    /**
     * Writes the value without clamp or hysteresis; a null tracker or any failure leaves the
     * tracker untouched.
     */
    static void setHotRadiusInternal(Object tracker, int value) {
        try {
            if (mSetHotRadius == null && tracker != null) {
                mSetHotRadius = tracker.getClass().getMethod("setMaxHotLoadedChunksRadius", int.class);
                mSetHotRadius.setAccessible(true);
            }
            if (mSetHotRadius != null && tracker != null) {
                mSetHotRadius.invoke(tracker, value);
            }
        } catch (Throwable ignored) {
            // Silently fail
        }
    }

    static int getMinLoadedRadiusInternal(Object tracker) {
        try {
            if (mGetMinLoadedRadius == null && tracker != null) {
                mGetMinLoadedRadius = tracker.getClass().getMethod("getMinLoadedChunksRadius");
                mGetMinLoadedRadius.setAccessible(true);
            }
            // Same shape as the hot-radius getter, with 2 returned on a null tracker or any
            // failure.
            return mGetMinLoadedRadius != null && tracker != null ? ((Number) mGetMinLoadedRadius.invoke(tracker)).intValue() : 2;
        } catch (Throwable e) {
            return 2; // default fallback
        }
    }

    /**
     * Like setHotRadiusInternal, this can raise the minimum radius, which the bulk path never
     * does.
     */
    static void setMinLoadedRadiusInternal(Object tracker, int value) {
        try {
            if (mSetMinLoadedRadius == null && tracker != null) {
                mSetMinLoadedRadius = tracker.getClass().getMethod("setMinLoadedChunksRadius", int.class);
                mSetMinLoadedRadius.setAccessible(true);
            }
            if (mSetMinLoadedRadius != null && tracker != null) {
                mSetMinLoadedRadius.invoke(tracker, value);
            }
        } catch (Throwable ignored) {
            // Silently fail
        }
    }

    /**
     * If min exceeds max, min wins: clamp(7, 9, 4) gives 9.
     */
    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }
}
