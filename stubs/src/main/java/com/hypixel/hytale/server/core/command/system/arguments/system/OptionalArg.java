// Stand-in for an optional command argument, given as --name value (or --name=value).
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

public class OptionalArg<T> {
    private final String name;
    private final String description;
    private final ArgumentType<T> type;

    public OptionalArg(String name, String description, ArgumentType<T> type) {
        this.name = name;
        this.description = description;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public ArgumentType<T> getType() {
        return type;
    }

    public boolean provided(CommandContext context) {
        return context.getArgument(this) != null;
    }

    @SuppressWarnings("unchecked")
    public T get(CommandContext context) {
        return (T) context.getArgument(this);
    }
}
