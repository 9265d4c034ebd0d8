package com.peltatix.optimizer;

import com.hypixel.hytale.common.util.FormatUtil;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;

import javax.annotation.Nonnull;

/**
 * Runs a full garbage collection on demand and reports what it freed.
 */
public final class OptimizerGcCommand extends CommandBase {

	public OptimizerGcCommand() {
		super("gc", "optimizer.command.gc.desc");
	}

	@Override
	protected void executeSync(@Nonnull CommandContext context) {
		Runtime rt = Runtime.getRuntime();
		long usedBefore = rt.totalMemory() - rt.freeMemory();
		System.gc();
		long usedAfter = rt.totalMemory() - rt.freeMemory();
		// Negative when allocations during the GC outweighed what it freed, reported as AutoGcController does.
		long freed = usedBefore - usedAfter;
		String result = freed >= 0
				? "Memory freed: " + FormatUtil.bytesToString(freed)
				: "Memory used: " + FormatUtil.bytesToString(-freed) + " (alloc. during GC)";
		context.sendMessage(Message.raw("GC complete. Heap used: " + FormatUtil.bytesToString(usedBefore)
				+ " -> " + FormatUtil.bytesToString(usedAfter) + ". " + result));
	}
}
