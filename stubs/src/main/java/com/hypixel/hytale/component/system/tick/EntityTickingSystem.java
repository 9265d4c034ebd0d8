// Stand-in for the game server's entity ticking system: ticks each entity that matches its query.
package com.hypixel.hytale.component.system.tick;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;

public abstract class EntityTickingSystem<ECS_TYPE> extends TickingSystem<ECS_TYPE> {

    public abstract Query<ECS_TYPE> getQuery();

    public abstract void tick(float dt, int index, ArchetypeChunk<ECS_TYPE> archetypeChunk, Store<ECS_TYPE> store,
                              CommandBuffer<ECS_TYPE> commandBuffer);

    @Override
    public void tick(float dt, int systemIndex, Store<ECS_TYPE> store) {
        store.forEachChunk(getQuery(), (chunk, buffer) -> {
            for (int i = 0; i < chunk.size(); i++) {
                tick(dt, i, chunk, store, buffer);
            }
        });
    }
}
