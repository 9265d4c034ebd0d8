// Stand-in resource: a world's sleep state, awake until a slumber starts.
package com.hypixel.hytale.builtin.beds.sleep.resources;

public class WorldSomnolence {
    private volatile WorldSleep state = WorldSleep.AWAKE;

    public WorldSleep getState() {
        return state;
    }

    public void setState(WorldSleep state) {
        this.state = state;
    }
}
