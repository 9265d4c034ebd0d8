// Stand-in component: a player's sleep state.
package com.hypixel.hytale.builtin.beds.sleep.components;

public class PlayerSomnolence {
    private final PlayerSleep sleepState;

    public PlayerSomnolence(PlayerSleep sleepState) {
        this.sleepState = sleepState;
    }

    public PlayerSleep getSleepState() {
        return sleepState;
    }
}
