// Stand-in for one command run: who sent it and the arguments parsed for it.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.HashMap;
import java.util.Map;

public class CommandContext {
    private final CommandSender sender;
    private final Map<OptionalArg<?>, Object> arguments = new HashMap<>();

    public CommandContext(CommandSender sender) {
        this.sender = sender;
    }

    public CommandSender getSender() {
        return sender;
    }

    public void sendMessage(Message message) {
        sender.sendMessage(message);
    }

    void putArgument(OptionalArg<?> arg, Object value) {
        arguments.put(arg, value);
    }

    public Object getArgument(OptionalArg<?> arg) {
        return arguments.get(arg);
    }
}
