// Stand-in for the game server's gameplay config of a world: only the sleep settings that the plugins read.
package com.hypixel.hytale.server.core.asset.type.gameplay;

public class GameplayConfig {
    private final WorldConfig worldConfig = new WorldConfig();

    public WorldConfig getWorldConfig() {
        return worldConfig;
    }

    public static class WorldConfig {
        private final SleepConfig sleepConfig = new SleepConfig();

        public SleepConfig getSleepConfig() {
            return sleepConfig;
        }
    }

    /** Beds may be used from 20:00 to 06:00; a skipped night ends at 06:00. */
    public static class SleepConfig {
        private double[] allowedSleepHoursRange = {20.0, 6.0};
        private float wakeUpHour = 6.0f;

        public double[] getAllowedSleepHoursRange() {
            return allowedSleepHoursRange;
        }

        public float getWakeUpHour() {
            return wakeUpHour;
        }

    }
}
