// Stand-in for the game server's holder: the components of an entity not yet in a store.
package com.hypixel.hytale.component;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Holder<ECS_TYPE> {
    final Map<ComponentType<ECS_TYPE, ?>, Object> components = new LinkedHashMap<>();

    public <T> T getComponent(ComponentType<ECS_TYPE, T> type) {
        return type.getTypeClass().cast(components.get(type));
    }

    public <T> Holder<ECS_TYPE> addComponent(ComponentType<ECS_TYPE, T> type, T component) {
        components.put(type, component);
        return this;
    }
}
