// Stand-in for the game server's entity store: entities with components, per-store resources, and system passes.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.TickingSystem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public final class Store<ECS_TYPE> implements ComponentAccessor<ECS_TYPE> {

    static final class Entity<ECS_TYPE> {
        final Ref<ECS_TYPE> ref;
        final Map<ComponentType<ECS_TYPE, ?>, Object> components = new ConcurrentHashMap<>();

        Entity(Ref<ECS_TYPE> ref) {
            this.ref = ref;
        }
    }

    /** Callback of forEachEntityParallel: one entity of a chunk. */
    @FunctionalInterface
    public interface EntityConsumer<ECS_TYPE> {
        void accept(int index, ArchetypeChunk<ECS_TYPE> archetypeChunk, CommandBuffer<ECS_TYPE> commandBuffer);
    }

    private final ECS_TYPE externalData;
    private final List<Entity<ECS_TYPE>> entities = new CopyOnWriteArrayList<>();
    private final Map<Ref<ECS_TYPE>, Entity<ECS_TYPE>> byRef = new ConcurrentHashMap<>();
    private final Map<ResourceType<ECS_TYPE, ?>, Object> resources = new ConcurrentHashMap<>();

    public Store(ECS_TYPE externalData) {
        this.externalData = externalData;
    }

    public ECS_TYPE getExternalData() {
        return externalData;
    }

    public Ref<ECS_TYPE> addEntity(Holder<ECS_TYPE> holder) {
        Entity<ECS_TYPE> entity = new Entity<>(new Ref<>(this));
        entity.components.putAll(holder.components);
        entities.add(entity);
        byRef.put(entity.ref, entity);
        return entity.ref;
    }

    public void removeEntity(Ref<ECS_TYPE> ref) {
        Entity<ECS_TYPE> entity = byRef.remove(ref);
        if (entity != null) {
            entities.remove(entity);
            ref.valid = false;
        }
    }

    public int getEntityCount() {
        return entities.size();
    }

    @Override
    public <T> T getComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        Entity<ECS_TYPE> entity = byRef.get(ref);
        return entity == null ? null : type.getTypeClass().cast(entity.components.get(type));
    }

    public <T> void putComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component) {
        Entity<ECS_TYPE> entity = byRef.get(ref);
        if (entity != null) {
            entity.components.put(type, component);
        }
    }

    public void removeComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, ?> type) {
        Entity<ECS_TYPE> entity = byRef.get(ref);
        if (entity != null) {
            entity.components.remove(type);
        }
    }

    @SuppressWarnings("unchecked")
    public <R> R getResource(ResourceType<ECS_TYPE, R> type) {
        return (R) resources.computeIfAbsent(type, t -> type.create(this));
    }

    /** The matching entities grouped by archetype, as they are when the pass starts. */
    private List<ArchetypeChunk<ECS_TYPE>> chunks(Query<ECS_TYPE> query) {
        Map<Archetype<ECS_TYPE>, List<Entity<ECS_TYPE>>> groups = new LinkedHashMap<>();
        for (Entity<ECS_TYPE> entity : entities) {
            Archetype<ECS_TYPE> archetype = new Archetype<>(new HashSet<>(entity.components.keySet()));
            if (query.test(archetype)) {
                groups.computeIfAbsent(archetype, a -> new ArrayList<>()).add(entity);
            }
        }
        List<ArchetypeChunk<ECS_TYPE>> result = new ArrayList<>();
        groups.forEach((archetype, list) -> result.add(new ArchetypeChunk<>(archetype, list)));
        return result;
    }

    public void forEachChunk(Query<ECS_TYPE> query, BiConsumer<ArchetypeChunk<ECS_TYPE>, CommandBuffer<ECS_TYPE>> consumer) {
        CommandBuffer<ECS_TYPE> buffer = new CommandBuffer<>(this);
        for (ArchetypeChunk<ECS_TYPE> chunk : chunks(query)) {
            consumer.accept(chunk, buffer);
        }
        buffer.apply();
    }

    /** Runs the callback for every matching entity; the stand-in visits them in turn on the calling thread. */
    public void forEachEntityParallel(Query<ECS_TYPE> query, EntityConsumer<ECS_TYPE> consumer) {
        CommandBuffer<ECS_TYPE> buffer = new CommandBuffer<>(this);
        for (ArchetypeChunk<ECS_TYPE> chunk : chunks(query)) {
            for (int i = 0; i < chunk.size(); i++) {
                consumer.accept(i, chunk, buffer);
            }
        }
        buffer.apply();
    }

    /** One tick: every system in order. */
    public void tick(float dt, List<? extends TickingSystem<ECS_TYPE>> systems) {
        for (int i = 0; i < systems.size(); i++) {
            systems.get(i).tick(dt, i, this);
        }
    }
}
