/*
 * Subcommand "reload" that makes the plugin re-read its configuration and then confirms this to
 * the sender.
 */
package com.peltatix.optimizer;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;

import javax.annotation.Nonnull;

public final class OptimizerReloadCommand extends CommandBase {
	private final OptimizerPlugin plugin;

	public OptimizerReloadCommand(OptimizerPlugin plugin) {
		super("reload", "optimizer.command.reload.desc");
		this.plugin = plugin;
	}

	@Override
	protected void executeSync(@Nonnull CommandContext context) {
		// The confirmation is sent only after reloadConfig returns, so if that call throws, no
		// message is sent.
		this.plugin.reloadConfig();
		context.sendMessage(Message.raw("Optimizer config reloaded"));
	}
}
