/*
 * Checks each stage of the plugin on a fresh GlidersServer: what start writes and registers, and
 * how each preset rewrites the glider item assets and boost interactions when items load. It also
 * checks what the reload command stores and sends to players, the stamina system while gliding,
 * and the config loader and config object on their own. Each try-with-resources block closes its
 * server before the next opens on the same directory, so a later start reads the file the test
 * wrote or the previous one left. Helpers read the live asset maps: an item's glider stats, its
 * Secondary interaction id, and the first force of a tier's boost root interaction.
 */
package com.dalvitix.gnarlygliders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvitix.gnarlygliders.gliderupgrade.GliderUpgradePageSupplier;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.assets.UpdateInteractions;
import com.hypixel.hytale.protocol.packets.assets.UpdateItems;
import com.hypixel.hytale.protocol.packets.assets.UpdateRootInteractions;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemGlider;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.OpenCustomUIInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bson.BsonDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GlidersTest {
    private static final String T1 = "DalvitixGliders_ParaGlider_Forest_T1";
    private static final String T4 = "DalvitixGliders_ParaGlider_Ember_T4";

    @TempDir
    Path dir;

    /**
     * Reads the global item asset map, so the result reflects whichever preset the most recent
     * load applied.
     */
    private static ItemGlider glider(String id) {
        return Item.getAssetMap().getAsset(id).getGlider();
    }

    private static String secondary(String id) {
        return Item.getAssetMap().getAsset(id).getInteractions().get(InteractionType.Secondary);
    }

    /**
     * The id is built from the tier, so tier 1 looks up "DalvitixGliders_Glider_Boost_T1". Its
     * first operation is cast to Interaction, and the first entry of its packet's forces array is
     * returned.
     */
    private static double boost(int tier) {
        RootInteraction root = RootInteraction.getAssetMap().getAsset(
                RootInteraction.getRootInteractionIdOrUnknown("DalvitixGliders_Glider_Boost_T" + tier));
        return ((Interaction) root.getOperation(0)).toPacket().forces[0];
    }

    @Test
    void startWritesDefaultsAndRegistersCommandPageAndStamina() throws Exception {
        // Without a config file, start is expected to write the default preset and log it. It
        // should also answer a bare command with usage, decode the "GliderUpgrade" page id to the
        // upgrade page supplier, and register the stamina system.
        try (GlidersServer server = new GlidersServer(dir, null)) {
            assertEquals("dalvitix", BsonDocument.parse(Files.readString(server.configFile)).getString("Preset").getValue());
            assertTrue(server.logs.contains("Dalvitix Gliders v1.0.0 loaded! Config: Preset=dalvitix"), server.logs.toString());
            assertTrue(server.console("gnarlygliders").get(0).startsWith("Usage: /gnarlygliders"));
            assertInstanceOf(GliderUpgradePageSupplier.class,
                    OpenCustomUIInteraction.PAGE_CODEC.decode(BsonDocument.parse("{\"Id\": \"GliderUpgrade\"}"), null));
            assertTrue(HytaleServer.get().getEntityStoreSystems().stream().anyMatch(GliderStaminaOffsetSystem.class::isInstance));
        }
        // Under vanilla the entity store systems are expected to be empty, so the stamina system
        // is registered only for the other presets.
        try (GlidersServer server = new GlidersServer(dir, "{\"Preset\": \"vanilla\"}")) {
            assertTrue(server.logs.contains("Dalvitix Gliders v1.0.0 loaded! Config: Preset=vanilla"), server.logs.toString());
            assertTrue(HytaleServer.get().getEntityStoreSystems().isEmpty());
        }
    }

    @Test
    void itemLoadAppliesEachPresetAndSwitchesTheBoost() throws Exception {
        try (GlidersServer server = new GlidersServer(dir, "{\"Preset\": \"vanilla\"}")) {
            // Vanilla keeps the base item values (-4 terminal velocity, 50 fall speed multiplier)
            // and no Secondary interaction, so no boost is bound.
            assertEquals(-4f, glider(T1).getTerminalVelocity());
            assertEquals(50f, glider(T4).getFallSpeedMultiplier());
            assertNull(secondary(T1));
        }
        // The radical expectations are written as the base values times 1.2: tier 4 speed 16 x 1.2
        // = 19.2 and tier 1 boost 12 x 1.2 = 14.4, while tier 1 terminal velocity is -3.
        try (GlidersServer server = new GlidersServer(dir, "{\"Preset\": \"radical\"}")) {
            assertEquals(-3f, glider(T1).getTerminalVelocity(), 1e-6);
            assertEquals(16f * 1.2f, glider(T4).getSpeed(), 1e-5);
            assertEquals("DalvitixGliders_Glider_Boost_T1", secondary(T1));
            assertEquals(12 * 1.2, boost(1), 1e-5);
        }
        // Only Tier1 and Tier4 are given. Their numbers are expected verbatim, with fall speed 3.0
        // becoming terminal velocity -3 and Boost becoming the boost force.
        String custom = "{\"Preset\": \"custom\", \"Tier1\": {\"FallSpeed\": 3.0, \"HorizontalSpeedMultiplier\": 2.0,"
                + " \"Speed\": 7.0, \"Boost\": 5.0}, \"Tier4\": {\"FallSpeed\": 1.0, \"HorizontalSpeedMultiplier\": 1.5,"
                + " \"Speed\": 20.0, \"Boost\": 40.0}}";
        try (GlidersServer server = new GlidersServer(dir, custom)) {
            assertEquals(-3f, glider(T1).getTerminalVelocity());
            assertEquals(2f, glider(T1).getHorizontalSpeedMultiplier());
            assertEquals(20f, glider(T4).getSpeed());
            assertEquals(5.0, boost(1));
            assertEquals(40.0, boost(4));
        }
    }

    @Test
    void reloadStoresAppliesAndBroadcasts() throws Exception {
        // The server starts on vanilla, so no boost is bound, and the file is then switched to
        // overboard. The reload should store the new preset and rewrite tier 1 to -2.5 x 1.5 =
        // -3.75 with boost 12 x 1.5 = 18.
        try (GlidersServer server = new GlidersServer(dir, "{\"Preset\": \"vanilla\"}")) {
            PlayerRef player = server.player();
            assertNull(secondary(T1));
            Files.writeString(server.configFile, "{\"Preset\": \"overboard\"}");
            assertEquals(List.of("Dalvitix Gliders config reloaded"), server.console("gnarlygliders reload"));
            assertEquals("overboard", server.plugin.getConfig().get().getPreset());
            assertEquals(-2.5f * 1.5f, glider(T1).getTerminalVelocity(), 1e-6);
            assertEquals("DalvitixGliders_Glider_Boost_T1", secondary(T1));
            assertEquals(12 * 1.5, boost(1), 1e-5);
            // The already-connected player must be sent updated items, interactions and root
            // interactions so clients see the reloaded values.
            List<Packet> packets = player.getPacketHandler().getReceivedPackets();
            assertTrue(packets.stream().anyMatch(UpdateItems.class::isInstance));
            assertTrue(packets.stream().anyMatch(UpdateInteractions.class::isInstance));
            assertTrue(packets.stream().anyMatch(UpdateRootInteractions.class::isInstance));

            // With the file gone, reload is expected to reply with a single not-found message.
            Files.delete(server.configFile);
            assertEquals(List.of("Dalvitix Gliders config file not found. Check server logs."), server.console("gnarlygliders reload"));
        }
    }

    @Test
    void staminaGrowsOnlyWhileGlidingWithAGliderInHand() throws Exception {
        try (GlidersServer server = new GlidersServer(dir, null)) {
            // glider holds a glider and glides, walker holds a glider but is not gliding, and
            // other glides holding a sword. Only the first should gain stamina.
            PlayerRef glider = server.player(T1);
            PlayerRef walker = server.player(T1);
            PlayerRef other = server.player("Weapon_Sword");
            for (PlayerRef p : List.of(glider, other)) {
                server.store().getComponent(p.getReference(), MovementStatesComponent.getComponentType()).getMovementStates().gliding = true;
            }
            // Thirty ticks of 1/30 s make one simulated second, over which the gliding glider
            // holder is expected to reach 0.5 stamina.
            for (int i = 0; i < 30; i++) {
                server.world.tick(1f / 30);
            }
            assertEquals(0.5f, stamina(server, glider), 1e-4);
            assertEquals(0f, stamina(server, walker));
            assertEquals(0f, stamina(server, other));
        }
    }

    private static float stamina(GlidersServer server, PlayerRef p) {
        return server.store().getComponent(p.getReference(), EntityStatMap.getComponentType())
                .getStatValue(DefaultEntityStatTypes.getStamina());
    }

    @Test
    void loadOrCreateReplacesMissingEmptyAndCorruptFiles() throws Exception {
        // The cfg directory does not exist yet; loadOrCreate is expected to create the file with
        // defaults that include a Tier5 section.
        Path file = dir.resolve("cfg/DalvitixGlidersConfig.json");
        assertEquals("dalvitix", DalvitixGlidersConfigLoader.loadOrCreate(file).getPreset());
        assertTrue(Files.readString(file).contains("\"Tier5\""));
        // An empty file and malformed JSON are both expected to give the default preset and to be
        // overwritten with it on disk.
        for (String bad : List.of("", "{ not json")) {
            Files.writeString(file, bad);
            assertEquals("dalvitix", DalvitixGlidersConfigLoader.loadOrCreate(file).getPreset());
            assertEquals("dalvitix", BsonDocument.parse(Files.readString(file)).getString("Preset").getValue());
        }
        // The uppercase preset is read as lowercase, and a file holding only Preset is not
        // expanded with tier sections.
        Files.writeString(file, "{\"Preset\": \"RADICAL\"}");
        assertEquals("radical", DalvitixGlidersConfigLoader.loadOrCreate(file).getPreset());
        assertFalse(Files.readString(file).contains("Tier1"));
    }

    @Test
    void statsForTierFollowThePreset() {
        // Built directly, without a server or file, so only the config object's own rules apply.
        DalvitixGlidersConfig cfg = new DalvitixGlidersConfig();
        cfg.setPreset("tubular");
        DalvitixGlidersConfig.GliderTierStats tubular = cfg.getStatsForTier(1);
        assertEquals(-3.25f, tubular.getTerminalVelocity(), 1e-6);
        assertEquals(0.85f, tubular.getHorizontalSpeedMultiplier(), 1e-6);
        assertEquals(6f, tubular.getBoostForce(), 1e-6);
        cfg.setPreset("vanilla");
        // Under vanilla, tier 1 and tier 5 are expected to have equal stats.
        assertEquals(cfg.getStatsForTier(1), cfg.getStatsForTier(5));
        cfg.setPreset("overboard");
        // Overboard tier 5 boost is expected as 30 x 1.5 = 45.
        assertEquals(30f * 1.5f, cfg.getStatsForTier(5).getBoostForce(), 1e-5);
        cfg.setPreset("custom");
        cfg.setTier5(new DalvitixGlidersConfig.GliderTierStats(-1f, 1f, 1f, 99f));
        // Under custom, tier 0 is expected to return the tier 5 stats just set, with boost 99.
        assertEquals(99f, cfg.getStatsForTier(0).getBoostForce());
        cfg.setPreset("nonsense");
        // An unknown preset name is expected to be replaced by "dalvitix".
        assertEquals("dalvitix", cfg.getPreset());
    }
}
