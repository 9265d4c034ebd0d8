// Stand-in for the built-in command argument types.
package com.hypixel.hytale.server.core.command.system.arguments.types;

public final class ArgTypes {
    public static final ArgumentType<Integer> INTEGER = new ArgumentType<>("integer", Integer::parseInt);

    private ArgTypes() {
    }
}
