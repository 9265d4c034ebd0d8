// Stand-in for a world's slumber: the night being skipped from start to wake-up (game time).
package com.hypixel.hytale.builtin.beds.sleep.resources;

import java.time.Instant;

public class WorldSlumber implements WorldSleep {
    private final Instant start;
    private final Instant wakeUp;
    private final float transitionSeconds;

    public WorldSlumber(Instant start, Instant wakeUp, float transitionSeconds) {
        this.start = start;
        this.wakeUp = wakeUp;
        this.transitionSeconds = transitionSeconds;
    }

    public Instant getWakeUp() {
        return wakeUp;
    }
}
