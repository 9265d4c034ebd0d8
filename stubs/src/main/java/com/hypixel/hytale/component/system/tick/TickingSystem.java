// Stand-in for the game server's ticking system: run once per store tick.
package com.hypixel.hytale.component.system.tick;

import com.hypixel.hytale.component.Store;

public abstract class TickingSystem<ECS_TYPE> {
    public abstract void tick(float dt, int systemIndex, Store<ECS_TYPE> store);
}
