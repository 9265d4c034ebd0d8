/*
 * Admin-only subcommand that runs a timed performance profile and reports the result. It checks
 * that the profiler is enabled and takes the duration from the optional argument or the config
 * default. It rejects durations outside 20–60 seconds, then asks the plugin to start profiling.
 * When the returned future completes, it saves the report under the plugin data directory's
 * profiles folder and sends the text report to the sender.
 */
package com.peltatix.optimizer;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;

import java.nio.file.Path;

import javax.annotation.Nonnull;

public final class OptimizerProfileCommand extends CommandBase {
	private final OptimizerPlugin plugin;
	@Nonnull
	private final OptionalArg<Integer> durationArg;

	public OptimizerProfileCommand(OptimizerPlugin plugin) {
		super("profile", "optimizer.command.profile.desc");
		this.plugin = plugin;
		// Registered in the constructor so the framework knows the argument before any execution.
		// The stated range matches the check in executeSync.
		this.durationArg = withOptionalArg("duration", "Duration in seconds (20-60)", ArgTypes.INTEGER);
		setPermissionGroups(new String[]{"Admin"});
	}

	@Override
	protected void executeSync(@Nonnull CommandContext context) {
		if (!this.plugin.getProfilerConfig().isEnabled()) {
			context.sendMessage(Message.raw("Profiler is disabled in configuration"));
			return;
		}

		// The config default goes through the same range check, so a bad default fails the same
		// way as a bad argument.
		int durationSeconds = this.durationArg.provided(context)
				? this.durationArg.get(context)
				: this.plugin.getProfilerConfig().getProfileDurationSeconds();

		// The bounds are inclusive: 20 and 60 are accepted, while 19 and 61 are rejected.
		if (durationSeconds < 20 || durationSeconds > 60) {
			context.sendMessage(Message.raw("Duration must be between 20 and 60 seconds"));
			return;
		}

		context.sendMessage(Message.raw(
			"Starting performance profile... This will take approximately " + durationSeconds + " seconds."));

		// This callback runs when the future completes, after executeSync has returned. A null
		// result means startProfile reported a failure.
		this.plugin.startProfile(durationSeconds).thenAccept(data -> {
			if (data == null) {
				context.sendMessage(Message.raw("Profiling failed. Check server logs for details."));
				return;
			}

			try {
				Path profilesDir = this.plugin.getDataDirectory().resolve("profiles");
				// The report is saved before it is sent, so a save failure skips the chat report
				// and goes straight to the catch.
				ProfileReport.saveReport(profilesDir, data, this.plugin.getConfig());

				String report = ProfileReport.generateTextReport(data, this.plugin.getConfig());
				context.sendMessage(Message.raw(report));
				context.sendMessage(Message.raw("Report saved to: " + profilesDir.toString()));
			} catch (Exception e) {
				// The sender sees only the exception message, while the full cause goes to the
				// plugin log.
				context.sendMessage(Message.raw("Failed to save report: " + e.getMessage()));
				this.plugin.getLogger().atSevere().withCause(e).log("Failed to save profile report");
			}
		});
	}
}
