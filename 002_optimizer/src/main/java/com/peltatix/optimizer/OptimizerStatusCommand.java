/*
 * Subcommand "status" that sends the sender the message built by the plugin's buildStatusMessage
 * and does no work of its own.
 */
package com.peltatix.optimizer;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;

import javax.annotation.Nonnull;

public final class OptimizerStatusCommand extends CommandBase {
	private final OptimizerPlugin plugin;

	public OptimizerStatusCommand(OptimizerPlugin plugin) {
		super("status", "optimizer.command.status.desc");
		this.plugin = plugin;
	}

	@Override
	protected void executeSync(@Nonnull CommandContext context) {
		context.sendMessage(this.plugin.buildStatusMessage());
	}
}
