// Stand-in for a command that only groups subcommands.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;

public abstract class AbstractCommandCollection extends AbstractCommand {
    protected AbstractCommandCollection(String name, String description) {
        super(name, description);
    }

    /** Without a subcommand: the list of subcommands. */
    @Override
    protected void handle(CommandContext context) {
        context.sendMessage(Message.raw("Usage: /" + getName() + " <" + String.join("|", getSubCommands().keySet()) + ">"));
    }
}
