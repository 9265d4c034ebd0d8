// Stand-in for the data a custom page event sends: keys and values; "@Key" values name "selector.Property" to read on click.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

public class EventData {
    private final Map<String, String> events = new LinkedHashMap<>();

    public static EventData of(@Nonnull String key, @Nonnull String value) {
        return new EventData().append(key, value);
    }

    public EventData append(@Nonnull String key, @Nonnull String value) {
        events.put(key, value);
        return this;
    }

    public Map<String, String> events() {
        return Collections.unmodifiableMap(events);
    }
}
