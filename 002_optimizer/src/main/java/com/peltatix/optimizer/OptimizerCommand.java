/*
 * Registers the optimizer command with the alias opt and five subcommands; reload, status and
 * profile receive the plugin, while gc and tps take no arguments.
 */
package com.peltatix.optimizer;

import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;

public final class OptimizerCommand extends AbstractCommandCollection {

    public OptimizerCommand(OptimizerPlugin plugin) {
        super("optimizer", "optimizer.command.desc");
        addSubCommand(new OptimizerReloadCommand(plugin));
        addSubCommand(new OptimizerStatusCommand(plugin));
        addSubCommand(new OptimizerProfileCommand(plugin));
        addSubCommand(new OptimizerGcCommand());
        addSubCommand(new OptimizerTpsCommand());

        addAliases("opt");
    }
}
