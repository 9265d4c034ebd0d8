// Stand-in for the builder of custom page commands: records appends, sets and clears for the client to apply.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.server.core.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class UICommandBuilder {

    public enum Type {
        /** Adds the named document's elements at the end of the selected element (the page when selector is null). */
        APPEND,
        /** Adds the elements of the inline text at the end of the selected element. */
        APPEND_INLINE,
        /** Sets a property: selector is "selector.Property", value a String or Message. */
        SET,
        /** Removes every child of the selected element. */
        CLEAR
    }

    /** One recorded command; data is the document name or inline text. */
    public record Command(Type type, @Nullable String selector, @Nullable String data, @Nullable Object value) {
    }

    private final List<Command> commands = new ArrayList<>();

    public UICommandBuilder append(@Nonnull String document) {
        commands.add(new Command(Type.APPEND, null, document, null));
        return this;
    }

    public UICommandBuilder append(@Nonnull String selector, @Nonnull String document) {
        commands.add(new Command(Type.APPEND, selector, document, null));
        return this;
    }

    public UICommandBuilder appendInline(@Nonnull String selector, @Nonnull String text) {
        commands.add(new Command(Type.APPEND_INLINE, selector, text, null));
        return this;
    }

    public UICommandBuilder set(@Nonnull String selector, @Nonnull String value) {
        commands.add(new Command(Type.SET, selector, null, value));
        return this;
    }

    /** The message is shown translated by the client. */
    public UICommandBuilder set(@Nonnull String selector, @Nonnull Message value) {
        commands.add(new Command(Type.SET, selector, null, value));
        return this;
    }

    public UICommandBuilder clear(@Nonnull String selector) {
        commands.add(new Command(Type.CLEAR, selector, null, null));
        return this;
    }

    public List<Command> getCommands() {
        return Collections.unmodifiableList(commands);
    }
}
