// Stand-in for the game server's command buffer: component changes queued during a pass, applied after it.
package com.hypixel.hytale.component;

import java.util.ArrayList;
import java.util.List;

public final class CommandBuffer<ECS_TYPE> {
    private final Store<ECS_TYPE> store;
    private final List<Runnable> commands = new ArrayList<>();

    CommandBuffer(Store<ECS_TYPE> store) {
        this.store = store;
    }

    public synchronized <T> void putComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component) {
        commands.add(() -> store.putComponent(ref, type, component));
    }

    public synchronized <T> void ensureComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        commands.add(() -> {
            if (store.getComponent(ref, type) == null) {
                store.putComponent(ref, type, type.create());
            }
        });
    }

    public synchronized void tryRemoveComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, ?> type) {
        commands.add(() -> store.removeComponent(ref, type));
    }

    public synchronized void removeEntity(Ref<ECS_TYPE> ref) {
        commands.add(() -> store.removeEntity(ref));
    }

    public <R> R getResource(ResourceType<ECS_TYPE, R> type) {
        return store.getResource(type);
    }

    synchronized void apply() {
        for (Runnable command : commands) {
            command.run();
        }
        commands.clear();
    }
}
