/*
 * Drives the plugin's config page, custom-stats page and glider upgrade page through a fresh
 * GlidersServer per test. Each test clicks and types into the player's PageManager by UI selector,
 * then checks both what the page shows and what was written to the config file. start builds the
 * server in the test's temporary directory with no config file, so each test begins from the
 * default preset. stop closes it and restores the JVM default locale, which one test changes.
 * Helpers open the config page by dispatching the command as the player, re-read the saved JSON
 * from disk, and fetch the player's latest chat message.
 */
package com.dalvitix.gnarlygliders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvitix.gnarlygliders.gliderupgrade.GliderUpgradePage;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.packets.world.PlaySoundEvent2D;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.ConsoleSender;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.util.TempAssetIdUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.bson.BsonDocument;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GlidersPagesTest {
    private static final String UPGRADER = "DalvitixGliders_Glider_Upgrader";
    private static final String T1 = "DalvitixGliders_ParaGlider_Forest_T1";
    /**
     * Captured once when the class loads so stop can put it back, keeping the German locale set in
     * one test from leaking into later tests in the same JVM.
     */
    private static final Locale DEFAULT_LOCALE = Locale.getDefault();

    @TempDir
    Path dir;
    private GlidersServer server;

    @BeforeEach
    void start() throws Exception {
        // A null config means no file exists before start, so the plugin begins from its defaults
        // (the "dalvitix" preset, as the first test asserts).
        server = new GlidersServer(dir, null);
    }

    @AfterEach
    void stop() {
        server.close();
        Locale.setDefault(DEFAULT_LOCALE);
    }

    private PageManager pages(PlayerRef player) {
        return server.player(player).getPageManager();
    }

    private PageManager openConfig(PlayerRef player) {
        // The command is dispatched as the player because the page has to open in that player's
        // PageManager; the end of the first test shows the console getting a single message
        // instead.
        HytaleServer.get().getCommandManager().dispatch(player, "gnarlygliders config");
        return pages(player);
    }

    private BsonDocument savedFile() throws Exception {
        // The file is parsed fresh on each call, so the asserts see what the page actually saved
        // rather than the plugin's in-memory config.
        return BsonDocument.parse(Files.readString(server.configFile));
    }

    private static String last(PlayerRef player) {
        // Assumes at least one message has arrived; with an empty list the index is -1 and get
        // throws.
        List<Message> messages = player.getMessages();
        return messages.get(messages.size() - 1).getPlainText();
    }

    @Test
    void configPageHighlightsSavesReloadsRestoresAndCloses() throws Exception {
        PlayerRef player = server.player();
        PageManager page = openConfig(player);
        assertInstanceOf(DalvitixGlidersConfigPage.class, page.getCustomPage());
        // "#8200b6" is the highlight on the selected option. With the default preset Option2 is
        // highlighted and the stats panel shows 1.35 for tier 4 acceleration.
        assertEquals("#8200b6", page.getProperty("#OptionRow #Option2", "Background"));
        assertEquals("Current Preset: Dalvitix", page.getText("#StatsSection #CurrentPresetLabel"));
        assertEquals("1.35", page.getText("#StatsSection #Tier4AccelerationValue"));

        // Clicking an option only moves the highlight: Option3 turns #e65100 and Option2 goes back
        // to #333333. The preset reaches the file only when BtnSave is pressed on the next step.
        page.click("#OptionRow #Option3");
        assertEquals("#e65100", page.getProperty("#OptionRow #Option3", "Background"));
        assertEquals("#333333", page.getProperty("#OptionRow #Option2", "Background"));
        page.click("#Content #Footer #BtnSave");
        assertEquals("radical", savedFile().getString("Preset").getValue());
        assertEquals("Current Preset: Radical", page.getText("#StatsSection #CurrentPresetLabel"));
        assertEquals("3", page.getText("#StatsSection #Tier1FallSpeedValue"));

        // The file is changed behind the plugin's back, so BtnReload must reread disk. The stored
        // preset, the highlight (Option1) and the stats (3.25) should all follow the file.
        Files.writeString(server.configFile, "{\"Preset\": \"tubular\"}");
        page.click("#Content #Footer #BtnReload");
        assertEquals("tubular", server.plugin.getConfig().get().getPreset());
        assertEquals("#019980", page.getProperty("#OptionRow #Option1", "Background"));
        assertEquals("Current Preset: Tubular", page.getText("#StatsSection #CurrentPresetLabel"));
        assertEquals("3.25", page.getText("#StatsSection #Tier1FallSpeedValue"));

        // BtnDefault is expected to write the default preset to the file directly, with no
        // separate save.
        page.click("#Content #Footer #BtnDefault");
        assertEquals("dalvitix", savedFile().getString("Preset").getValue());
        page.click("#BtnDiscord");
        assertTrue(last(player).startsWith("Join the Dalvitix Gliders Discord: "));
        page.click("#Title #Header #BtnCancel");
        assertNull(page.getCustomPage());

        // After BtnCancel closes the page, the same command from the console should add exactly
        // one console message, since the console has no page to open.
        int before = ConsoleSender.INSTANCE.getMessages().size();
        server.launcher.dispatch("gnarlygliders config");
        assertEquals(before + 1, ConsoleSender.INSTANCE.getMessages().size());
    }

    @Test
    void customPageAppliesTypedValuesWithFallbacksResetsAndGoesBack() throws Exception {
        // Under the German locale the default decimal separator is a comma, so this checks that a
        // dotted value such as " 3.5 " is still read as 3.5.
        Locale.setDefault(Locale.GERMANY);
        PlayerRef player = server.player();
        PageManager page = openConfig(player);
        page.click("#OptionRow #Option5");
        assertInstanceOf(DalvitixGlidersCustomStatsPage.class, page.getCustomPage());
        // The field may show a trailing zero (for example "1.80"), so one final 0 is stripped
        // before comparing.
        assertEquals("1.8", page.getProperty("#Tier3FallSpeed", "Value").replaceAll("0$", ""));

        // Three input cases: surrounding spaces, an empty field and a non-numeric one. The asserts
        // after Apply expect 3.5, then the fallbacks 17 for tier 2 boost and 16 for tier 4 speed.
        page.type("#Tier1FallSpeed", " 3.5 ");
        page.type("#Tier2Boost", "");
        page.type("#Tier4TopSpeed", "fast");
        page.click("#Content #Footer #BtnApply");
        assertInstanceOf(DalvitixGlidersConfigPage.class, page.getCustomPage());
        DalvitixGlidersConfig cfg = server.plugin.getConfig().get();
        assertEquals("custom", savedFile().getString("Preset").getValue());
        // The file keeps the positive fall speed 3.5, while the live config exposes it as terminal
        // velocity -3.5, so the sign flips between the two.
        assertEquals(3.5, savedFile().getDocument("Tier1").getNumber("FallSpeed").doubleValue());
        assertEquals(-3.5f, cfg.getTier1().getTerminalVelocity());
        assertEquals(17f, cfg.getTier2().getBoostForce());
        assertEquals(16f, cfg.getTier4().getSpeed());
        // Tier 3 was not typed into, so the 1.8 shown in its field carries through as -1.8. The
        // delta covers float rounding.
        assertEquals(-1.8f, cfg.getTier3().getTerminalVelocity(), 1e-6);

        page.click("#OptionRow #Option5");
        // BtnResetDefault stays on the custom page, refills the fields (tier 1 fall speed back to
        // 2.5) and writes them to the file at once.
        page.click("#Content #Footer #BtnResetDefault");
        assertInstanceOf(DalvitixGlidersCustomStatsPage.class, page.getCustomPage());
        assertEquals("2.5", page.getProperty("#Tier1FallSpeed", "Value").replaceAll("0$", ""));
        assertEquals(2.5, savedFile().getDocument("Tier1").getNumber("FallSpeed").doubleValue());
        page.click("#Title #Header #BtnBack");
        assertInstanceOf(DalvitixGlidersConfigPage.class, page.getCustomPage());
    }

    /**
     * Slot 0 holds the upgrader and slot 1 a tier 1 glider. Slot 0 is then set to a stack of two,
     * so consuming one upgrader shows up as 2 -> 1, and using it opens the upgrade page.
     */
    private PlayerRef upgradeReady() {
        PlayerRef player = server.player(UPGRADER, T1);
        server.player(player).getInventory().getHotbar().setItemStackForSlot((short) 0, new ItemStack(UPGRADER, 2));
        InteractionContext.useHeldItem(player.getReference(), server.store(), InteractionType.Use);
        return player;
    }

    @Test
    void upgraderListsGlidersAndUpgradesTheChosenOne() {
        PlayerRef player = upgradeReady();
        PageManager page = pages(player);
        assertInstanceOf(GliderUpgradePage.class, page.getCustomPage());
        assertEquals("Forest Paraglider (Tier 1)", page.getText("#ElementList[0] #Name"));
        assertEquals("Tier 1 -> Tier 5", page.getText("#ElementList[0] #Tier"));

        // Choosing the only entry should replace the slot 1 glider with the tier 5 glider of the
        // same family and consume one upgrader. It should also send a chat line, play the repair
        // sound and close the page.
        page.click("#ElementList[0]");
        ItemContainer hotbar = server.player(player).getInventory().getHotbar();
        assertEquals(new ItemStack("DalvitixGliders_ParaGlider_Forest_T5", 1), hotbar.getItemStack((short) 1));
        assertEquals(1, hotbar.getItemStack((short) 0).getQuantity());
        assertEquals("Your glider was upgraded to Forest Paraglider (Tier 5)!", last(player));
        assertTrue(player.getPacketHandler().getReceivedPackets().stream().anyMatch(p -> p instanceof PlaySoundEvent2D s
                && s.soundEventIndex == TempAssetIdUtil.getSoundEventIndex("SFX_Item_Repair")));
        assertNull(page.getCustomPage());

        // The second upgrader finds no gliders, so the page is expected to show a single entry
        // holding that notice.
        InteractionContext.useHeldItem(player.getReference(), server.store(), InteractionType.Use);
        assertEquals("You have no gliders to upgrade.", page.getText("#ElementList[0]"));
    }

    @Test
    void failedSwapGivesTheUpgraderBack() {
        PlayerRef player = upgradeReady();
        ItemContainer hotbar = server.player(player).getInventory().getHotbar();
        // The sword goes into slot 1 after the page was built, so the entry no longer matches its
        // slot. The upgrader count must stay at 2, the sword must be untouched and the page must
        // close.
        hotbar.setItemStackForSlot((short) 1, new ItemStack("Weapon_Sword", 1));
        pages(player).click("#ElementList[0]");
        assertEquals(2, hotbar.getItemStack((short) 0).getQuantity());
        assertEquals("Weapon_Sword", hotbar.getItemStack((short) 1).getItemId());
        assertNull(pages(player).getCustomPage());
    }
}
