// Stand-in for the game server's read access to an entity's components.
package com.hypixel.hytale.component;

public interface ComponentAccessor<ECS_TYPE> {
    <T> T getComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type);
}
