// Stand-in for a command: name, aliases, subcommands, optional arguments, permission groups and its owner plugin.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;
import com.hypixel.hytale.server.core.plugin.PluginBase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class AbstractCommand {
    private final String name;
    private final String description;
    private final List<String> aliases = new ArrayList<>();
    private final Map<String, AbstractCommand> subCommands = new LinkedHashMap<>();
    private final List<OptionalArg<?>> optionalArgs = new ArrayList<>();
    private String[] permissionGroups;
    private PluginBase owner;

    protected AbstractCommand(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public void addAliases(String... names) {
        aliases.addAll(List.of(names));
    }

    protected void addSubCommand(AbstractCommand command) {
        subCommands.put(command.getName().toLowerCase(Locale.ROOT), command);
        command.owner = owner;
    }

    public <T> OptionalArg<T> withOptionalArg(String argName, String argDescription, ArgumentType<T> type) {
        OptionalArg<T> arg = new OptionalArg<>(argName, argDescription, type);
        optionalArgs.add(arg);
        return arg;
    }

    /** Only senders in one of these groups may run the command; the console is in all. */
    public void setPermissionGroups(String[] groups) {
        this.permissionGroups = groups.clone();
    }

    /** The plugin that registered this command (or its parent). */
    public PluginBase getOwner() {
        return owner;
    }

    public void setOwner(PluginBase plugin) {
        this.owner = plugin;
        for (AbstractCommand sub : subCommands.values()) {
            sub.setOwner(plugin);
        }
    }

    private AbstractCommand findSubCommand(String token) {
        String key = token.toLowerCase(Locale.ROOT);
        for (AbstractCommand sub : subCommands.values()) {
            if (sub.getName().equalsIgnoreCase(key) || sub.getAliases().stream().anyMatch(key::equalsIgnoreCase)) {
                return sub;
            }
        }
        return null;
    }

    protected Map<String, AbstractCommand> getSubCommands() {
        return subCommands;
    }

    /** Runs this command (or the subcommand the first token names) for the tokens after its name. */
    public void dispatch(CommandSender sender, List<String> tokens) {
        if (!tokens.isEmpty()) {
            AbstractCommand sub = findSubCommand(tokens.get(0));
            if (sub != null) {
                sub.dispatch(sender, tokens.subList(1, tokens.size()));
                return;
            }
        }
        if (permissionGroups != null && java.util.Arrays.stream(permissionGroups).noneMatch(sender::hasPermissionGroup)) {
            sender.sendMessage(Message.raw("You do not have permission to use this command."));
            return;
        }
        CommandContext context = new CommandContext(sender);
        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i);
            OptionalArg<?> arg = null;
            String value = null;
            if (token.startsWith("--")) {
                int eq = token.indexOf('=');
                String argName = eq < 0 ? token.substring(2) : token.substring(2, eq);
                arg = optionalArgs.stream().filter(a -> a.getName().equalsIgnoreCase(argName)).findFirst().orElse(null);
                value = eq >= 0 ? token.substring(eq + 1) : (i + 1 < tokens.size() ? tokens.get(++i) : null);
            }
            if (arg == null) {
                sender.sendMessage(Message.raw("Unknown argument: " + token));
                return;
            }
            if (value == null) {
                sender.sendMessage(Message.raw("Missing value for --" + arg.getName()));
                return;
            }
            try {
                context.putArgument(arg, arg.getType().parse(value));
            } catch (IllegalArgumentException e) {
                sender.sendMessage(Message.raw("Invalid " + arg.getType().getName() + " for --" + arg.getName() + ": " + value));
                return;
            }
        }
        handle(context);
    }

    protected abstract void handle(CommandContext context);
}
