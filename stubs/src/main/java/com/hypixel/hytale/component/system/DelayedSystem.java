// Stand-in for the game server's delayed system: runs delayedTick once each time its interval has passed in a store.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.tick.TickingSystem;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class DelayedSystem<ECS_TYPE> extends TickingSystem<ECS_TYPE> {
    private final float intervalSec;
    private final Map<Store<ECS_TYPE>, Float> elapsed = new WeakHashMap<>();

    protected DelayedSystem(float intervalSec) {
        this.intervalSec = intervalSec;
    }

    public abstract void delayedTick(float dt, int systemIndex, Store<ECS_TYPE> store);

    @Override
    public void tick(float dt, int systemIndex, Store<ECS_TYPE> store) {
        float total;
        synchronized (elapsed) {
            total = elapsed.getOrDefault(store, 0f) + dt;
            elapsed.put(store, total >= intervalSec ? 0f : total);
        }
        if (total >= intervalSec) {
            delayedTick(total, systemIndex, store);
        }
    }
}
