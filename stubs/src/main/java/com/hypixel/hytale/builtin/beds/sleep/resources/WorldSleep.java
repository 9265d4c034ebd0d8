// Stand-in for a world's sleep state.
package com.hypixel.hytale.builtin.beds.sleep.resources;

public interface WorldSleep {
    /** No one is sleeping the night away. */
    WorldSleep AWAKE = new WorldSleep() {
    };
}
