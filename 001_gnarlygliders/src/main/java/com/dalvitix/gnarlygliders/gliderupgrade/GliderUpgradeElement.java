package com.dalvitix.gnarlygliders.gliderupgrade;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.pages.choices.ChoiceElement;
import com.hypixel.hytale.server.core.entity.entities.player.pages.choices.ChoiceInteraction;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;

/**
 * One glider entry of the upgrade page. It shows the glider's item name and its tier label, and
 * choosing it runs the upgrade interaction it was built with.
 */
public class GliderUpgradeElement extends ChoiceElement {

    private static final String UI_FILE = "GliderUpgradeElement.ui";

    private final ItemStack itemStack;
    private final String tierLabel;

    public GliderUpgradeElement(@Nonnull ItemStack itemStack,
                                @Nonnull ChoiceInteraction interaction,
                                @Nonnull String tierLabel) {
        super(interaction);
        this.itemStack = itemStack;
        this.tierLabel = tierLabel;
    }

    @Override
    public void addButton(@Nonnull UICommandBuilder commandBuilder,
                          @Nonnull UIEventBuilder eventBuilder,
                          @Nonnull String listSelector,
                          int index,
                          @Nonnull PlayerRef playerRef) {
        // The entry is appended last, so it is child number index of the list.
        commandBuilder.append(listSelector, UI_FILE);
        String entry = listSelector + "[" + index + "]";
        // The name is sent as a translation, so each player sees it in their own language.
        commandBuilder.set(entry + " #Name.Text", Message.translation(itemStack.getItem().getTranslationKey()));
        commandBuilder.set(entry + " #Tier.Text", tierLabel);
    }
}
