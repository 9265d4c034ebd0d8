// Stand-in for the builder of custom page event bindings: which element action sends which EventData.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class UIEventBuilder {

    /** One binding; locksInterface keeps the page from sending more events until the server's next update. */
    public record Binding(CustomUIEventBindingType type, String selector, EventData data, boolean locksInterface) {
    }

    private final List<Binding> bindings = new ArrayList<>();

    public UIEventBuilder addEventBinding(@Nonnull CustomUIEventBindingType type, @Nonnull String selector,
                                          @Nonnull EventData data, boolean locksInterface) {
        bindings.add(new Binding(type, selector, data, locksInterface));
        return this;
    }

    public UIEventBuilder addEventBinding(@Nonnull CustomUIEventBindingType type, @Nonnull String selector, @Nonnull EventData data) {
        return addEventBinding(type, selector, data, true);
    }

    public List<Binding> getBindings() {
        return Collections.unmodifiableList(bindings);
    }
}
