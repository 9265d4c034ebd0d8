// Stand-in for the game server's archetype chunk: the entities of one archetype, by index.
package com.hypixel.hytale.component;

import java.util.List;

public final class ArchetypeChunk<ECS_TYPE> {
    private final Archetype<ECS_TYPE> archetype;
    private final List<Store.Entity<ECS_TYPE>> entities;

    ArchetypeChunk(Archetype<ECS_TYPE> archetype, List<Store.Entity<ECS_TYPE>> entities) {
        this.archetype = archetype;
        this.entities = entities;
    }

    public Archetype<ECS_TYPE> getArchetype() {
        return archetype;
    }

    public int size() {
        return entities.size();
    }

    public <T> T getComponent(int index, ComponentType<ECS_TYPE, T> type) {
        return type.getTypeClass().cast(entities.get(index).components.get(type));
    }

    public Ref<ECS_TYPE> getReferenceTo(int index) {
        return entities.get(index).ref;
    }
}
