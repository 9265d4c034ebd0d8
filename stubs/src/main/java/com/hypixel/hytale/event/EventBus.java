// Stand-in for the game server's event bus: listeners by event class, optionally for one key.
package com.hypixel.hytale.event;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventBus {

    private record Listener(Class<?> eventClass, boolean global, Object key, Consumer<Object> consumer) {
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public void register(Class<?> eventClass, boolean global, Object key, Consumer<?> consumer) {
        listeners.add(new Listener(eventClass, global, key, (Consumer<Object>) consumer));
    }

    /** Calls the global listeners of the event's class and those registered for this key (null: unkeyed). */
    public void dispatch(Object key, Object event) {
        for (Listener l : listeners) {
            if (l.eventClass.isInstance(event) && (l.global || Objects.equals(l.key, key))) {
                l.consumer.accept(event);
            }
        }
    }
}
