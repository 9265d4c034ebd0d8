// Stand-in for a command argument type: parses one token.
package com.hypixel.hytale.server.core.command.system.arguments.types;

import java.util.function.Function;

public class ArgumentType<T> {
    private final String name;
    private final Function<String, T> parser;

    public ArgumentType(String name, Function<String, T> parser) {
        this.name = name;
        this.parser = parser;
    }

    public String getName() {
        return name;
    }

    /** Throws IllegalArgumentException when the token is not of this type. */
    public T parse(String token) {
        return parser.apply(token);
    }
}
