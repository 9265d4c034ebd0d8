/*
 * Builds a choice page that lists every glider in the given container whose item id is in a fixed
 * set of upgradeable ids, with one element per matching slot. The elements are made in the static
 * getGliderElements, which runs inside the constructor before the superclass gets the array. Each
 * element pairs that glider's slot context with the one shared upgrader context in an
 * UpgradeGliderInteraction. When no slot matches, build shows a single centered label instead of
 * the superclass layout.
 */
package com.dalvitix.gnarlygliders.gliderupgrade;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.player.pages.choices.ChoiceBasePage;
import com.hypixel.hytale.server.core.entity.entities.player.pages.choices.ChoiceElement;
import com.hypixel.hytale.server.core.inventory.ItemContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Set;

import javax.annotation.Nonnull;

public class GliderUpgradePage extends ChoiceBasePage {

    /**
     * These ids should match the keys of GLIDER_UPGRADE_MAP in UpgradeGliderInteraction; an id
     * listed here but missing there would produce an element whose interaction only closes the
     * page.
     */
    private static final Set<String> UPGRADEABLE_GLIDERS = Set.of(
            "DalvitixGliders_ParaGlider_Forest_T1",
            "DalvitixGliders_ParaGlider_Scarak_T2",
            "DalvitixGliders_ParaGlider_Outlander_T3",
            "DalvitixGliders_ParaGlider_Ember_T4",
            "DalvitixGliders_ParaGlider_LostKingdom_T4"
    );

    public GliderUpgradePage(@Nonnull PlayerRef playerRef,
                             @Nonnull ItemContainer gliderContainer,
                             ItemContext upgraderContext) {
        // The element array has to come from a static call because the superclass constructor must
        // run first and takes the finished choices.
        super(playerRef, getGliderElements(gliderContainer, upgraderContext), "GliderUpgradePage.ui");
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref,
                     @Nonnull UICommandBuilder commandBuilder,
                     @Nonnull UIEventBuilder eventBuilder,
                     @Nonnull Store<EntityStore> store) {

        // An empty array means the container scan found no upgradeable glider.
        if (this.getElements().length > 0) {
            super.build(ref, commandBuilder, eventBuilder, store);
        } else {
            commandBuilder.append(this.getPageLayout());
            // The list is cleared before the inline label goes in, so the label is its only child;
            // the label text is a translation key.
            commandBuilder.clear("#ElementList");
            commandBuilder.appendInline("#ElementList", "Label { Text: %server.customUI.gnarlysGliders.gliderUpgrade.noGliders; Style: (Alignment: Center); }");
        }
    }

    @Nonnull
    protected static ChoiceElement[] getGliderElements(@Nonnull ItemContainer gliderContainer, ItemContext upgraderContext) {
        ObjectArrayList<ChoiceElement> playerGliders = new ObjectArrayList<>();

        // Every slot up to the capacity is checked; empty slots are skipped before getItemId is
        // read.
        for (short i = 0; i < gliderContainer.getCapacity(); i++) {
            ItemStack itemStack = gliderContainer.getItemStack(i);
            if (!ItemStack.isEmpty(itemStack) && UPGRADEABLE_GLIDERS.contains(itemStack.getItemId())) {
                // The context records container, slot and the stack seen now, which is how the
                // interaction later finds and replaces exactly this slot.
                ItemContext gliderContext = new ItemContext(gliderContainer, i, itemStack);
                String tierLabel = getTierLabel(itemStack.getItemId());
                playerGliders.add(new GliderUpgradeElement(
                        itemStack,
                        new UpgradeGliderInteraction(gliderContext, upgraderContext),
                        tierLabel
                ));
            }
        }

        return playerGliders.toArray(ChoiceElement[]::new);
    }

    /**
     * Only the suffix is checked; for example "DalvitixGliders_ParaGlider_Scarak_T2" ends in "_T2"
     * and gives "Tier 2 -> Tier 5". Any other suffix falls through to the tier 4 label, which
     * covers both T4 ids.
     */
    private static String getTierLabel(String itemId) {
        if (itemId.endsWith("_T1")) return "Tier 1 -> Tier 5";
        if (itemId.endsWith("_T2")) return "Tier 2 -> Tier 5";
        if (itemId.endsWith("_T3")) return "Tier 3 -> Tier 5";
        return "Tier 4 -> Tier 5";
    }
}
