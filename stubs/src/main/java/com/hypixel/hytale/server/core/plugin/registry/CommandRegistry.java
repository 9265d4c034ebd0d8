// Stand-in for a plugin's command registry: the plugin becomes the owner of what it registers.
package com.hypixel.hytale.server.core.plugin.registry;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.plugin.PluginBase;

public class CommandRegistry {
    private final PluginBase plugin;

    public CommandRegistry(PluginBase plugin) {
        this.plugin = plugin;
    }

    public void registerCommand(AbstractCommand command) {
        command.setOwner(plugin);
        HytaleServer.get().getCommandManager().register(command);
    }
}
