// Stand-in for the player sleep states: awake, lying in a bed (nodding off), or in the world's slumber.
package com.hypixel.hytale.builtin.beds.sleep.components;

import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;

import java.time.Instant;

public sealed interface PlayerSleep {

    record FullyAwake() implements PlayerSleep {
        public static PlayerSomnolence createComponent() {
            return new PlayerSomnolence(new FullyAwake());
        }
    }

    /** Lying in a bed since the given game time. */
    record NoddingOff(Instant since) implements PlayerSleep {
        public static PlayerSomnolence createComponent(WorldTimeResource time) {
            return new PlayerSomnolence(new NoddingOff(time.getGameTime()));
        }
    }

    /** Asleep in the world's slumber since the given game time. */
    record Slumber(Instant since) implements PlayerSleep {
        public static PlayerSomnolence createComponent(WorldTimeResource time) {
            return new PlayerSomnolence(new Slumber(time.getGameTime()));
        }
    }
}
