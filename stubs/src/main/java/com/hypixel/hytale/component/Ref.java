// Stand-in for the game server's entity reference: valid until the entity leaves its store.
package com.hypixel.hytale.component;

public final class Ref<ECS_TYPE> {
    private final Store<ECS_TYPE> store;
    volatile boolean valid = true;

    Ref(Store<ECS_TYPE> store) {
        this.store = store;
    }

    public Store<ECS_TYPE> getStore() {
        return store;
    }

    public boolean isValid() {
        return valid;
    }
}
