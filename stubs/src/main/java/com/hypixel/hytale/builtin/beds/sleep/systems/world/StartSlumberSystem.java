// Stand-in for the beds module's slumber check.
package com.hypixel.hytale.builtin.beds.sleep.systems.world;

import com.hypixel.hytale.builtin.beds.BedsPlugin;
import com.hypixel.hytale.builtin.beds.sleep.components.PlayerSleep;
import com.hypixel.hytale.builtin.beds.sleep.components.PlayerSomnolence;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class StartSlumberSystem {
    private StartSlumberSystem() {
    }

    /** A player lying in a bed is ready to sleep. */
    public static boolean isReadyToSleep(Store<EntityStore> store, Ref<EntityStore> ref) {
        PlayerSomnolence somnolence = store.getComponent(ref, BedsPlugin.getInstance().getPlayerSomnolenceComponentType());
        return somnolence != null && somnolence.getSleepState() instanceof PlayerSleep.NoddingOff;
    }
}
