/*
 * Shows a form with four glider stats for each of five tiers, fills it from the plugin config and
 * reacts to its three buttons. build writes the current values into the UI and binds Back, Reset
 * to Default and Apply. The client's reply is decoded by the CustomStatsEventData codec and routed
 * by handleDataEvent. Apply and Reset both rewrite the tiers and preset on the shared config
 * object, save it to the JSON file in the plugin data directory, push it into the plugin config,
 * reapply stats to gliders and broadcast item and interaction updates, in that order. Back and a
 * successful Apply reopen the config page, while Reset reopens this page so it shows the restored
 * values.
 */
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
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Sub-page for Custom preset: manual per-tier glider stats (Fall Speed, Acceleration, Top Speed, Boost).
 * Back returns to the config page. Apply saves and returns to the config page.
 * Reset to Default restores the default tier stats.
 */
public class DalvitixGlidersCustomStatsPage extends InteractiveCustomUIPage<DalvitixGlidersCustomStatsPage.CustomStatsEventData> {

    /**
     * Layout appended first in build; every element id set or bound below must exist in it.
     */
    private static final String UI_FILE = "DalvitixGlidersCustomStatsPage.ui";

    private final DalvitixGlidersPlugin plugin;
    private final PlayerRef playerRef;

    public DalvitixGlidersCustomStatsPage(@Nonnull PlayerRef playerRef,
                                        @Nonnull DalvitixGlidersPlugin plugin) {
        // The page can be dismissed or closed through interaction, and the codec decodes each
        // event payload into CustomStatsEventData.
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, CustomStatsEventData.CODEC);
        this.plugin = plugin;
        this.playerRef = playerRef;
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref,
                      @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder,
                      @Nonnull Store<EntityStore> store) {
        commandBuilder.append(UI_FILE);

        // The config is read on every build, so a page rebuilt after Reset shows the new defaults.
        var cfg = plugin.getConfig().get();
        for (int t = 1; t <= 5; t++) {
            // Maps the loop counter to the matching tier getter; any value other than 1 to 4 falls
            // through to tier 5, so the loop bounds must stay 1 to 5.
            var s = t == 1 ? cfg.getTier1() : t == 2 ? cfg.getTier2() : t == 3 ? cfg.getTier3() : t == 4 ? cfg.getTier4() : cfg.getTier5();
            // Element ids follow the #Tier<n><Stat> pattern; the Acceleration field shows the
            // horizontal speed multiplier and the Top Speed field shows speed.
            commandBuilder.set("#Tier" + t + "FallSpeed.Value", formatFloat(s.getFallSpeed()));
            commandBuilder.set("#Tier" + t + "Acceleration.Value", formatFloat(s.getHorizontalSpeedMultiplier()));
            commandBuilder.set("#Tier" + t + "TopSpeed.Value", formatFloat(s.getSpeed()));
            commandBuilder.set("#Tier" + t + "Boost.Value", formatFloat(s.getBoostForce()));
        }

        // Back button
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                "#Title #Header #BtnBack",
                EventData.of("Button", "Back"),
                false
        );

        // Reset to Default
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                "#Content #Footer #BtnResetDefault",
                EventData.of("Button", "ResetDefault"),
                false
        );

        // Apply
        EventData applyData = new EventData().append("Button", "Apply");
        // Apply carries all 20 field values. Each @-prefixed key matches a codec key in
        // CustomStatsEventData, so renaming one side without the other drops that value and
        // doApply falls back to its default.
        for (int t = 1; t <= 5; t++) {
            applyData.append("@Tier" + t + "FallSpeed", "#Tier" + t + "FallSpeed.Value");
            applyData.append("@Tier" + t + "Acceleration", "#Tier" + t + "Acceleration.Value");
            applyData.append("@Tier" + t + "TopSpeed", "#Tier" + t + "TopSpeed.Value");
            applyData.append("@Tier" + t + "Boost", "#Tier" + t + "Boost.Value");
        }
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.Activating,
                "#Content #Footer #BtnApply",
                applyData,
                false
        );
    }

    /**
     * Whole numbers print without decimals (3.0 gives "3") and others with two places (2.5 gives
     * "2.50"). Locale.ROOT keeps a dot as the separator so parseFloat can read the text back.
     */
    private static String formatFloat(float v) {
        if (v == (int) v) return String.valueOf((int) v);
        return String.format(Locale.ROOT, "%.2f", v);
    }

    /**
     * Dispatches on the Button key; a missing or unknown value does nothing and leaves the page
     * open.
     */
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
                                @Nonnull Store<EntityStore> store,
                                @Nonnull CustomStatsEventData data) {
        if ("Back".equals(data.button)) {
            openConfigPage(ref, store);
            return;
        }
        if ("Apply".equals(data.button)) {
            doApply(ref, store, data);
            return;
        }
        if ("ResetDefault".equals(data.button)) {
            doResetDefault(ref, store);
            return;
        }
    }

    /**
     * Opens a fresh config page for the same player; if the entity has no Player component,
     * nothing is opened.
     */
    private void openConfigPage(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player != null) {
            var configPage = new DalvitixGlidersConfigPage(playerRef, plugin);
            player.getPageManager().openCustomPage(ref, store, configPage);
        }
    }

    /**
     * All five tiers are built before the config is touched, and blank or invalid text never
     * throws; it becomes the per-tier fallback instead.
     */
    private void doApply(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                         @Nonnull CustomStatsEventData data) {
        var cfg = plugin.getConfig().get();
        DalvitixGlidersConfig.GliderTierStats[] tiers = new DalvitixGlidersConfig.GliderTierStats[5];
        for (int t = 0; t < 5; t++) {
            int tier = t + 1;
            // Fallbacks scale with the index t. For tier 3 (t = 2), fall speed is 2.5 - 0.6, about
            // 1.9; acceleration is 1.1 + 0.1, about 1.2; top speed is 10 + 4 = 14. Boost instead
            // falls back to the tier's current config value.
            float fallSpeed = parseFloat(data.getTierFallSpeed(tier), 2.5f - t * 0.3f);
            float accel = parseFloat(data.getTierAcceleration(tier), 1.1f + t * 0.05f);
            float speed = parseFloat(data.getTierTopSpeed(tier), 10f + t * 2f);
            float boost = parseFloat(data.getTierBoost(tier), cfg.getStatsForTier(tier).getBoostForce());
            // The fall speed typed in the form is negated before it goes into the tier stats.
            tiers[t] = new DalvitixGlidersConfig.GliderTierStats(-fallSpeed, accel, speed, boost);
        }

        // Same file name the plugin constructor loads or creates at startup.
        Path configPath = plugin.getDataDirectory().resolve("DalvitixGlidersConfig.json").normalize().toAbsolutePath();
        try {
            // The setters change the live config object before writeConfig runs, so if a later
            // step throws, the in-memory preset and tiers are already changed even though the
            // catch reports failure.
            cfg.setPreset("custom");
            cfg.setTier1(tiers[0]);
            cfg.setTier2(tiers[1]);
            cfg.setTier3(tiers[2]);
            cfg.setTier4(tiers[3]);
            cfg.setTier5(tiers[4]);
            DalvitixGlidersConfigLoader.writeConfig(configPath, cfg);
            DalvitixGlidersReloadCommand.injectConfig(plugin.getConfig(), cfg);
            VanillaGliderStatsApplier.applyConfigToAllGliders(cfg);
            UpdateItems itemsPacket = VanillaGliderStatsApplier.buildGliderItemsUpdatePacket();
            // The item update is broadcast only when the applier returned a packet.
            if (itemsPacket != null) Universe.get().broadcastPacket(itemsPacket);
            VanillaGliderStatsApplier.broadcastGliderInteractionsUpdate();
            playerRef.sendMessage(Message.raw("Custom preset saved."));
            // The return to the config page happens only after every step succeeded; on failure
            // the player stays on this page and gets an error message.
            openConfigPage(ref, store);
        } catch (Throwable t) {
            // Catching Throwable means any failure, errors included, is logged and reported in
            // chat instead of leaving the event handler.
            DalvitixGlidersPlugin.LOGGER.atSevere().withCause(t).log("Failed to save custom preset");
            playerRef.sendMessage(ChatFormat.format("§cFailed to save custom stats. Check server logs."));
        }
    }

    /**
     * Runs the same save-and-broadcast sequence as doApply, but takes the tiers from
     * defaultStatsForTier and still sets the preset to custom.
     */
    private void doResetDefault(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        Path configPath = plugin.getDataDirectory().resolve("DalvitixGlidersConfig.json").normalize().toAbsolutePath();
        try {
            var cfg = plugin.getConfig().get();
            cfg.setPreset("custom");
            cfg.setTier1(DalvitixGlidersConfig.defaultStatsForTier(1));
            cfg.setTier2(DalvitixGlidersConfig.defaultStatsForTier(2));
            cfg.setTier3(DalvitixGlidersConfig.defaultStatsForTier(3));
            cfg.setTier4(DalvitixGlidersConfig.defaultStatsForTier(4));
            cfg.setTier5(DalvitixGlidersConfig.defaultStatsForTier(5));
            DalvitixGlidersConfigLoader.writeConfig(configPath, cfg);
            DalvitixGlidersReloadCommand.injectConfig(plugin.getConfig(), cfg);
            VanillaGliderStatsApplier.applyConfigToAllGliders(cfg);
            UpdateItems itemsPacket = VanillaGliderStatsApplier.buildGliderItemsUpdatePacket();
            if (itemsPacket != null) Universe.get().broadcastPacket(itemsPacket);
            VanillaGliderStatsApplier.broadcastGliderInteractionsUpdate();
            playerRef.sendMessage(Message.raw("Custom preset reset to default."));
            // Opens a new instance of this page so build reads the reset values from the config.
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player != null) {
                player.getPageManager().openCustomPage(ref, store,
                        new DalvitixGlidersCustomStatsPage(playerRef, plugin));
            }
        } catch (Throwable t) {
            DalvitixGlidersPlugin.LOGGER.atSevere().withCause(t).log("Failed to reset custom preset to default");
            playerRef.sendMessage(ChatFormat.format("§cFailed to reset to default. Check server logs."));
        }
    }

    /**
     * Null, blank or unparseable text returns the default, and surrounding whitespace is trimmed,
     * so " 3.5 " gives 3.5. Float.parseFloat also accepts forms such as "1e2" (100) and "NaN",
     * which pass through unchanged.
     */
    private static float parseFloat(@Nullable String s, float defaultVal) {
        if (s == null || s.isBlank()) return defaultVal;
        try {
            return Float.parseFloat(s.trim());
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    /**
     * Holds the raw strings of one UI event. Every stat stays text until doApply parses it, and
     * any key missing from the payload leaves its field null.
     */
    public static final class CustomStatsEventData {

        public static final BuilderCodec<CustomStatsEventData> CODEC = BuilderCodec
                .builder(CustomStatsEventData.class, CustomStatsEventData::new)
                .addField(new KeyedCodec<>("Button", Codec.STRING),
                        (d, v) -> d.button = v, d -> d.button)
                .addField(new KeyedCodec<>("@Tier1FallSpeed", Codec.STRING),
                        (d, v) -> d.tier1FallSpeed = v, d -> d.tier1FallSpeed)
                .addField(new KeyedCodec<>("@Tier1Acceleration", Codec.STRING),
                        (d, v) -> d.tier1Acceleration = v, d -> d.tier1Acceleration)
                .addField(new KeyedCodec<>("@Tier1TopSpeed", Codec.STRING),
                        (d, v) -> d.tier1TopSpeed = v, d -> d.tier1TopSpeed)
                .addField(new KeyedCodec<>("@Tier2FallSpeed", Codec.STRING),
                        (d, v) -> d.tier2FallSpeed = v, d -> d.tier2FallSpeed)
                .addField(new KeyedCodec<>("@Tier2Acceleration", Codec.STRING),
                        (d, v) -> d.tier2Acceleration = v, d -> d.tier2Acceleration)
                .addField(new KeyedCodec<>("@Tier2TopSpeed", Codec.STRING),
                        (d, v) -> d.tier2TopSpeed = v, d -> d.tier2TopSpeed)
                .addField(new KeyedCodec<>("@Tier3FallSpeed", Codec.STRING),
                        (d, v) -> d.tier3FallSpeed = v, d -> d.tier3FallSpeed)
                .addField(new KeyedCodec<>("@Tier3Acceleration", Codec.STRING),
                        (d, v) -> d.tier3Acceleration = v, d -> d.tier3Acceleration)
                .addField(new KeyedCodec<>("@Tier3TopSpeed", Codec.STRING),
                        (d, v) -> d.tier3TopSpeed = v, d -> d.tier3TopSpeed)
                .addField(new KeyedCodec<>("@Tier4FallSpeed", Codec.STRING),
                        (d, v) -> d.tier4FallSpeed = v, d -> d.tier4FallSpeed)
                .addField(new KeyedCodec<>("@Tier4Acceleration", Codec.STRING),
                        (d, v) -> d.tier4Acceleration = v, d -> d.tier4Acceleration)
                .addField(new KeyedCodec<>("@Tier4TopSpeed", Codec.STRING),
                        (d, v) -> d.tier4TopSpeed = v, d -> d.tier4TopSpeed)
                .addField(new KeyedCodec<>("@Tier5FallSpeed", Codec.STRING),
                        (d, v) -> d.tier5FallSpeed = v, d -> d.tier5FallSpeed)
                .addField(new KeyedCodec<>("@Tier5Acceleration", Codec.STRING),
                        (d, v) -> d.tier5Acceleration = v, d -> d.tier5Acceleration)
                .addField(new KeyedCodec<>("@Tier5TopSpeed", Codec.STRING),
                        (d, v) -> d.tier5TopSpeed = v, d -> d.tier5TopSpeed)
                .addField(new KeyedCodec<>("@Tier1Boost", Codec.STRING),
                        (d, v) -> d.tier1Boost = v, d -> d.tier1Boost)
                .addField(new KeyedCodec<>("@Tier2Boost", Codec.STRING),
                        (d, v) -> d.tier2Boost = v, d -> d.tier2Boost)
                .addField(new KeyedCodec<>("@Tier3Boost", Codec.STRING),
                        (d, v) -> d.tier3Boost = v, d -> d.tier3Boost)
                .addField(new KeyedCodec<>("@Tier4Boost", Codec.STRING),
                        (d, v) -> d.tier4Boost = v, d -> d.tier4Boost)
                .addField(new KeyedCodec<>("@Tier5Boost", Codec.STRING),
                        (d, v) -> d.tier5Boost = v, d -> d.tier5Boost)
                .build();

        private String button;
        private String tier1FallSpeed, tier1Acceleration, tier1TopSpeed, tier1Boost;
        private String tier2FallSpeed, tier2Acceleration, tier2TopSpeed, tier2Boost;
        private String tier3FallSpeed, tier3Acceleration, tier3TopSpeed, tier3Boost;
        private String tier4FallSpeed, tier4Acceleration, tier4TopSpeed, tier4Boost;
        private String tier5FallSpeed, tier5Acceleration, tier5TopSpeed, tier5Boost;

        /**
         * Tier numbers outside 1 to 5 return null, which parseFloat turns into the fallback; the
         * three getters below follow the same rule.
         */
        String getTierFallSpeed(int tier) {
            return switch (tier) {
                case 1 -> tier1FallSpeed;
                case 2 -> tier2FallSpeed;
                case 3 -> tier3FallSpeed;
                case 4 -> tier4FallSpeed;
                case 5 -> tier5FallSpeed;
                default -> null;
            };
        }

        String getTierAcceleration(int tier) {
            return switch (tier) {
                case 1 -> tier1Acceleration;
                case 2 -> tier2Acceleration;
                case 3 -> tier3Acceleration;
                case 4 -> tier4Acceleration;
                case 5 -> tier5Acceleration;
                default -> null;
            };
        }

        String getTierTopSpeed(int tier) {
            return switch (tier) {
                case 1 -> tier1TopSpeed;
                case 2 -> tier2TopSpeed;
                case 3 -> tier3TopSpeed;
                case 4 -> tier4TopSpeed;
                case 5 -> tier5TopSpeed;
                default -> null;
            };
        }

        String getTierBoost(int tier) {
            return switch (tier) {
                case 1 -> tier1Boost;
                case 2 -> tier2Boost;
                case 3 -> tier3Boost;
                case 4 -> tier4Boost;
                case 5 -> tier5Boost;
                default -> null;
            };
        }
    }
}
