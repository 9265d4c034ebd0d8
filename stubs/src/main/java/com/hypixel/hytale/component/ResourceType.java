// Stand-in for the game server's resource type: a per-store singleton made on first use.
package com.hypixel.hytale.component;

import java.util.function.Function;

public final class ResourceType<ECS_TYPE, R> {
    private final Function<Store<ECS_TYPE>, R> factory;

    public ResourceType(Function<Store<ECS_TYPE>, R> factory) {
        this.factory = factory;
    }

    R create(Store<ECS_TYPE> store) {
        return factory.apply(store);
    }
}
