package com.dalvitix.gnarlygliders;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.packets.assets.UpdateItems;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Config UI for selecting a preset. Custom opens a sub-page;
 * Cancel (X) closes; Save applies the highlighted preset (writes config and broadcasts UpdateItems).
 * All other presets apply on Save.
 */
public class DalvitixGlidersConfigPage extends InteractiveCustomUIPage<DalvitixGlidersConfigPage.ConfigEventData> {

	private static final String UI_FILE = "DalvitixGlidersConfigPage.ui";
	private static final String DISCORD_INVITE_URL = "https://discord.gg/example";

	private static final int OPTION_COUNT = 6;
	/**
	 * The order of PRESETS must match the button ids Option0 to Option5 and OPTION_COLORS, and
	 * OPTION_COUNT must equal the length of both arrays. Index 2 ("dalvitix") is the fallback
	 * highlight.
	 */
	private static final String[] PRESETS = {"vanilla", "tubular", "dalvitix", "radical", "overboard", "custom"};

	private final DalvitixGlidersPlugin plugin;
	private final PlayerRef playerRef;
	/** Currently highlighted preset index (0-5). Apply only on Save. */
	private int selectedIndex = 2;

	/**
	 * A null or unrecognised preset name maps to 2 ("dalvitix"), so the result is always between 0
	 * and 5.
	 */
	private static int presetToIndex(@javax.annotation.Nullable String preset) {
		if (preset == null) return 2;
		for (int i = 0; i < PRESETS.length; i++) {
			if (PRESETS[i].equals(preset)) return i;
		}
		return 2;
	}

	public DalvitixGlidersConfigPage(@Nonnull PlayerRef playerRef, @Nonnull DalvitixGlidersPlugin plugin) {
		super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, ConfigEventData.CODEC);
		this.plugin = plugin;
		this.playerRef = playerRef;
	}

	@Override
	public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
		// The set commands and event bindings below target elements declared in this UI file.
		commandBuilder.append(UI_FILE);

		// Initialize highlight from saved config
		selectedIndex = clamp(presetToIndex(plugin.getConfig().get().getPreset()), 0, OPTION_COUNT - 1);

		// 6 option buttons
		for (int i = 0; i < OPTION_COUNT; i++) {
			// Each button sends its id, such as "Option3", in the "Button" field. handleDataEvent
			// parses the number back out of that id.
			eventBuilder.addEventBinding(
					CustomUIEventBindingType.Activating,
					"#OptionRow #Option" + i,
					EventData.of("Button", "Option" + i),
					false
			);
		}
		eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#Title #Header #BtnCancel", EventData.of("Button", "Cancel"), false);
		eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#Content #Footer #BtnSave", EventData.of("Button", "Save"), false);
		eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#Content #Footer #BtnReload", EventData.of("Button", "Reload"), false);
		eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#Content #Footer #BtnDefault", EventData.of("Button", "Default"), false);
		eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#BtnDiscord", EventData.of("Button", "Discord"), false);

		// Every build re-reads the saved config, so any unsaved highlight from before is
		// discarded.
		applyOptionSelection(commandBuilder);
		applyStatsDisplay(commandBuilder);
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	private static final String[] OPTION_COLORS = {"#2e7d32", "#019980", "#8200b6", "#e65100", "#b71c1c", "#ff8f00"};

	/** Update option button backgrounds so the entry matching selectedIndex is highlighted (preset color). */
	private void applyOptionSelection(@Nonnull UICommandBuilder commandBuilder) {
		for (int i = 0; i < OPTION_COUNT; i++) {
			// Only the selected entry gets its preset colour; every other entry is grey.
			String bg = (i == selectedIndex) ? OPTION_COLORS[i] : "#333333";
			commandBuilder.set("#OptionRow #Option" + i + ".Background", bg);
		}
	}

	/** Update Current Preset label and per-tier stat values from the current config. */
	private void applyStatsDisplay(@Nonnull UICommandBuilder commandBuilder) {
		DalvitixGlidersConfig cfg = plugin.getConfig().get();
		String preset = cfg.getPreset();
		// A null or empty preset shows a dash. Otherwise the name is capitalised, so "dalvitix"
		// becomes "Dalvitix".
		String presetDisplay = (preset != null && !preset.isEmpty()) ? capitalize(preset) : "—";
		commandBuilder.set("#StatsSection #CurrentPresetLabel.Text", "Current Preset: " + presetDisplay);
		for (int tier = 1; tier <= 5; tier++) {
			DalvitixGlidersConfig.GliderTierStats s = cfg.getStatsForTier(tier);
			// When a tier has no stats, all four of its fields show a dash.
			String fallSpeed = s == null ? "—" : formatFloat(s.getFallSpeed());
			// The Acceleration field shows the horizontal speed multiplier, and the Top Speed
			// field shows getSpeed().
			String acceleration = s == null ? "—" : formatFloat(s.getHorizontalSpeedMultiplier());
			String topSpeed = s == null ? "—" : formatFloat(s.getSpeed());
			String boost = s == null ? "—" : formatFloat(s.getBoostForce());
			commandBuilder.set("#StatsSection #Tier" + tier + "FallSpeedValue.Text", fallSpeed);
			commandBuilder.set("#StatsSection #Tier" + tier + "AccelerationValue.Text", acceleration);
			commandBuilder.set("#StatsSection #Tier" + tier + "TopSpeedValue.Text", topSpeed);
			commandBuilder.set("#StatsSection #Tier" + tier + "BoostValue.Text", boost);
		}
	}

	private static String formatFloat(float v) {
		// Whole values drop their decimals, so 3.0 shows as "3" while 0.75 shows as "0.75".
		// Locale.ROOT keeps the decimal separator a dot whatever the server's locale.
		if (v == (int) v) return String.valueOf((int) v);
		return String.format(Locale.ROOT, "%.2f", v);
	}

	private static String capitalize(String s) {
		if (s == null || s.isEmpty()) return s;
		return s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1).toLowerCase(Locale.ROOT);
	}

	@Override
	public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull ConfigEventData data) {
		// Option click: highlight (Custom opens sub-page)
		if (data.button != null && data.button.startsWith("Option")) {
			try {
				// Strips the six-character "Option" prefix, so "Option3" becomes 3. A non-numeric
				// or out-of-range suffix falls through to the checks below and ends in a plain
				// sendUpdate().
				int index = Integer.parseInt(data.button.substring(6));
				if (index >= 0 && index < OPTION_COUNT) {
					// Custom (index 5): open custom config sub-page
					if (index == 5) {
						Player player = store.getComponent(ref, Player.getComponentType());
						if (player != null) {
							DalvitixGlidersCustomStatsPage customPage = new DalvitixGlidersCustomStatsPage(playerRef, plugin);
							player.getPageManager().openCustomPage(ref, store, customPage);
						}
						// Custom returns here even when no Player component is found, so clicking
						// it never moves the highlight.
						return;
					}
					// All other options: highlight now, apply in-game on Save
					selectedIndex = index;
					// Only the button backgrounds are resent. The stats stay as they are because
					// the config is unchanged until Save.
					UICommandBuilder commandBuilder = new UICommandBuilder();
					applyOptionSelection(commandBuilder);
					sendUpdate(commandBuilder, null, false);
					return;
				}
			} catch (NumberFormatException ignored) {
				// fall through
			}
		}

		if ("Cancel".equals(data.button)) {
			closePage(ref, store);
			return;
		}
		if ("Save".equals(data.button)) {
			doSave(ref, store);
			return;
		}
		if ("Reload".equals(data.button)) {
			doReload(ref, store);
			return;
		}
		if ("Default".equals(data.button)) {
			doRestoreDefault(ref, store);
			return;
		}
		if ("Discord".equals(data.button)) {
			playerRef.sendMessage(Message.raw("Join the Dalvitix Gliders Discord: " + DISCORD_INVITE_URL));
			return;
		}

		// Any unrecognised or missing button value ends here.
		sendUpdate();
	}

	private void closePage(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
		Player player = store.getComponent(ref, Player.getComponentType());
		if (player != null) {
			player.getPageManager().setPage(ref, store, Page.None);
		}
	}

	/** Save the highlighted preset: write config, re-apply in-game and broadcast updated items. */
	private void doSave(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
		Path configPath = plugin.getDataDirectory().resolve("DalvitixGlidersConfig.json").normalize().toAbsolutePath();
		try {
			DalvitixGlidersConfig cfg = plugin.getConfig().get();
			// The preset is changed on the live config object before the write, so it stays
			// changed in memory even if a later step throws.
			cfg.setPreset(PRESETS[selectedIndex]);
			DalvitixGlidersConfigLoader.writeConfig(configPath, cfg);
			DalvitixGlidersReloadCommand.injectConfig(plugin.getConfig(), cfg);
			VanillaGliderStatsApplier.applyConfigToAllGliders(cfg);
			// The packet is built after the stats are applied, so it carries the new values. When
			// it is null, nothing is broadcast.
			UpdateItems itemsPacket = VanillaGliderStatsApplier.buildGliderItemsUpdatePacket();
			if (itemsPacket != null) {
				Universe.get().broadcastPacket(itemsPacket);
			}
			VanillaGliderStatsApplier.broadcastGliderInteractionsUpdate();

			playerRef.sendMessage(Message.raw("Dalvitix Gliders config saved."));
			// Refresh UI so stats reflect the applied config
			UICommandBuilder commandBuilder = new UICommandBuilder();
			applyOptionSelection(commandBuilder);
			applyStatsDisplay(commandBuilder);
			sendUpdate(commandBuilder, null, false);
		} catch (Throwable t) {
			DalvitixGlidersPlugin.LOGGER.atSevere().withCause(t).log("Failed to save Dalvitix Gliders config");
			playerRef.sendMessage(ChatFormat.format("§cFailed to save config. Check server logs."));
			sendUpdate();
		}
	}

	/** Reload config from disk: re-apply in-game and refresh the page (no auto-save). */
	private void doReload(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
		Path configPath = plugin.getDataDirectory().resolve("DalvitixGlidersConfig.json").normalize().toAbsolutePath();
		try {
			// Checking for the file first means a reload never creates one, even though
			// loadOrCreate can.
			if (!Files.exists(configPath)) {
				playerRef.sendMessage(ChatFormat.format("§cDalvitix Gliders config file not found. Check server logs."));
				sendUpdate();
				return;
			}
			DalvitixGlidersConfig cfg = DalvitixGlidersConfigLoader.loadOrCreate(configPath);
			DalvitixGlidersReloadCommand.injectConfig(plugin.getConfig(), cfg);
			VanillaGliderStatsApplier.applyConfigToAllGliders(cfg);
			UpdateItems itemsPacket = VanillaGliderStatsApplier.buildGliderItemsUpdatePacket();
			if (itemsPacket != null) {
				Universe.get().broadcastPacket(itemsPacket);
			}
			VanillaGliderStatsApplier.broadcastGliderInteractionsUpdate();
			// The highlight follows the preset that was just loaded from disk.
			selectedIndex = clamp(presetToIndex(cfg.getPreset()), 0, OPTION_COUNT - 1);
			playerRef.sendMessage(Message.raw("Dalvitix Gliders config reloaded."));
			UICommandBuilder commandBuilder = new UICommandBuilder();
			applyOptionSelection(commandBuilder);
			applyStatsDisplay(commandBuilder);
			sendUpdate(commandBuilder, null, false);
		} catch (Throwable t) {
			DalvitixGlidersPlugin.LOGGER.atSevere().withCause(t).log("Failed to reload Dalvitix Gliders config");
			playerRef.sendMessage(ChatFormat.format("§cFailed to reload config. Check server logs."));
			sendUpdate();
		}
	}

	/** Restore default flight physics: write dalvitix preset to config and apply in-game + refresh UI. */
	private void doRestoreDefault(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
		Path configPath = plugin.getDataDirectory().resolve("DalvitixGlidersConfig.json").normalize().toAbsolutePath();
		try {
			// The highlight moves to "dalvitix" before the write, so it stays moved in this page
			// even if the write fails.
			selectedIndex = presetToIndex("dalvitix");
			DalvitixGlidersConfig cfg = plugin.getConfig().get();
			// Only the preset name is reset; every other field of the config is written back
			// unchanged.
			cfg.setPreset("dalvitix");
			DalvitixGlidersConfigLoader.writeConfig(configPath, cfg);
			DalvitixGlidersReloadCommand.injectConfig(plugin.getConfig(), cfg);
			VanillaGliderStatsApplier.applyConfigToAllGliders(cfg);
			UpdateItems itemsPacket = VanillaGliderStatsApplier.buildGliderItemsUpdatePacket();
			if (itemsPacket != null) {
				Universe.get().broadcastPacket(itemsPacket);
			}
			VanillaGliderStatsApplier.broadcastGliderInteractionsUpdate();
			playerRef.sendMessage(Message.raw("Dalvitix Gliders default flight physics restored."));
			UICommandBuilder commandBuilder = new UICommandBuilder();
			applyOptionSelection(commandBuilder);
			applyStatsDisplay(commandBuilder);
			sendUpdate(commandBuilder, null, false);
		} catch (Throwable t) {
			DalvitixGlidersPlugin.LOGGER.atSevere().withCause(t).log("Failed to restore default config");
			playerRef.sendMessage(ChatFormat.format("§cFailed to restore default. Check server logs."));
			sendUpdate();
		}
	}

	/** Event data: Button */
	public static final class ConfigEventData {
		/**
		 * The "Button" key must match the key used in EventData.of in build. An absent key leaves
		 * button null, which is why the handler compares against the string literals.
		 */
		public static final BuilderCodec<ConfigEventData> CODEC = BuilderCodec.<ConfigEventData>builder(ConfigEventData.class, ConfigEventData::new)
				.addField(new KeyedCodec<>("Button", Codec.STRING), (o, v) -> o.button = v, o -> o.button)
				.build();

		private String button;
	}
}
