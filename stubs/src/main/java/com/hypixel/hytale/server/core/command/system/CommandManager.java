// Stand-in for the server's command registry: parses a console or chat line and runs the command.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.Message;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommandManager {
    private static final HytaleLogger LOGGER = HytaleLogger.get("CommandManager");

    private final Map<String, AbstractCommand> commands = new ConcurrentHashMap<>();

    public void register(AbstractCommand command) {
        commands.put(command.getName().toLowerCase(Locale.ROOT), command);
        for (String alias : command.getAliases()) {
            commands.put(alias.toLowerCase(Locale.ROOT), command);
        }
    }

    /** "/opt status" and "opt status" both run the status subcommand of opt. */
    public void dispatch(CommandSender sender, String line) {
        String trimmed = line.strip();
        if (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        if (trimmed.isEmpty()) {
            return;
        }
        List<String> tokens = Arrays.asList(trimmed.split("\\s+"));
        AbstractCommand command = commands.get(tokens.get(0).toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage(Message.raw("Unknown command: " + tokens.get(0)));
            return;
        }
        try {
            command.dispatch(sender, tokens.subList(1, tokens.size()));
        } catch (RuntimeException e) {
            LOGGER.atSevere().withCause(e).log("Command failed: %s", line);
            sender.sendMessage(Message.raw("An error occurred while running the command."));
        }
    }
}
