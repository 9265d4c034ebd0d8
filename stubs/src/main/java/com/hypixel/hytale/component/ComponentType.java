// Stand-in for the game server's component type: one per component class, also usable as a query.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.util.function.Supplier;

public final class ComponentType<ECS_TYPE, T> implements Query<ECS_TYPE> {
    private final Class<T> type;
    private final Supplier<T> supplier;

    /** supplier makes the instance that ensureComponent adds; null when the component has no default. */
    public ComponentType(Class<T> type, Supplier<T> supplier) {
        this.type = type;
        this.supplier = supplier;
    }

    public Class<T> getTypeClass() {
        return type;
    }

    T create() {
        if (supplier == null) {
            throw new IllegalStateException(type.getSimpleName() + " has no default instance");
        }
        return supplier.get();
    }

    @Override
    public boolean test(Archetype<ECS_TYPE> archetype) {
        return archetype.contains(this);
    }

    @Override
    public String toString() {
        return type.getSimpleName();
    }
}
