// Stand-in for a plugin's event registry: listeners for unkeyed, keyed or all events of a class.
package com.hypixel.hytale.server.core.plugin.registry;

import com.hypixel.hytale.server.core.HytaleServer;

import java.util.function.Consumer;

public class EventRegistry {

    public <E> void register(Class<? super E> eventClass, Consumer<E> consumer) {
        HytaleServer.get().getEventBus().register(eventClass, false, null, consumer);
    }

    public <E> void register(Class<? super E> eventClass, Object key, Consumer<E> consumer) {
        HytaleServer.get().getEventBus().register(eventClass, false, key, consumer);
    }

    public <E> void registerGlobal(Class<? super E> eventClass, Consumer<E> consumer) {
        HytaleServer.get().getEventBus().register(eventClass, true, null, consumer);
    }
}
