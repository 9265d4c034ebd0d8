/*
 * Runs one glider upgrade when the player picks an element on the upgrade page. It maps the
 * glider's id to its tier 5 id, removes one upgrader item from the recorded slot, and then puts a
 * fresh single tier 5 stack into the glider's slot. The upgrader is taken first, so if the glider
 * replacement fails, the upgrader is given back through addOrDropItemStack. Every path ends by
 * setting the page to Page.None. Only success also sends a translated message and plays a repair
 * sound.
 */
package com.dalvitix.gnarlygliders.gliderupgrade;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.entity.entities.player.pages.choices.ChoiceInteraction;
import com.hypixel.hytale.server.core.inventory.ItemContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.TempAssetIdUtil;

import java.util.Map;

import javax.annotation.Nonnull;

public class UpgradeGliderInteraction extends ChoiceInteraction {

    /**
     * Each upgradeable glider jumps straight to tier 5 of the same line; for example
     * "DalvitixGliders_ParaGlider_Ember_T4" maps to "DalvitixGliders_ParaGlider_Ember_T5".
     */
    private static final Map<String, String> GLIDER_UPGRADE_MAP = Map.ofEntries(
            Map.entry("DalvitixGliders_ParaGlider_Forest_T1", "DalvitixGliders_ParaGlider_Forest_T5"),
            Map.entry("DalvitixGliders_ParaGlider_Scarak_T2", "DalvitixGliders_ParaGlider_Scarak_T5"),
            Map.entry("DalvitixGliders_ParaGlider_Outlander_T3", "DalvitixGliders_ParaGlider_Outlander_T5"),
            Map.entry("DalvitixGliders_ParaGlider_Ember_T4", "DalvitixGliders_ParaGlider_Ember_T5"),
            Map.entry("DalvitixGliders_ParaGlider_LostKingdom_T4", "DalvitixGliders_ParaGlider_LostKingdom_T5")
    );

    /**
     * Both contexts are captured when the page is built, so they hold the slots and stacks as they
     * were at that moment.
     */
    protected final ItemContext gliderContext;
    protected final ItemContext upgraderContext;

    public UpgradeGliderInteraction(ItemContext gliderContext, ItemContext upgraderContext) {
        this.gliderContext = gliderContext;
        this.upgraderContext = upgraderContext;
    }

    @Override
    public void run(@Nonnull Store<EntityStore> store,
                    @Nonnull Ref<EntityStore> ref,
                    @Nonnull PlayerRef playerRef) {
        Player playerComponent = store.getComponent(ref, Player.getComponentType());

        PageManager pageManager = playerComponent.getPageManager();
        ItemStack gliderStack = this.gliderContext.getItemStack();

        // An id with no mapping closes the page and changes no items.
        String targetId = GLIDER_UPGRADE_MAP.get(gliderStack.getItemId());
        if (targetId == null) {
            pageManager.setPage(ref, store, Page.None);
            return;
        }

        ItemStack upgraderStack = this.upgraderContext.getItemStack();
        // Only one item is taken from the upgrader slot, using the stack recorded in the context.
        ItemStackSlotTransaction removeUpgrader = this.upgraderContext.getContainer()
                .removeItemStackFromSlot(this.upgraderContext.getSlot(), upgraderStack, 1);
        // Nothing has changed yet at this point, so the page just closes.
        if (!removeUpgrader.succeeded()) {
            pageManager.setPage(ref, store, Page.None);
            return;
        }

        // The new glider is built from its id and a count of 1 only.
        ItemStack newGliderStack = new ItemStack(targetId, 1);
        // The old glider stack recorded in the context is passed along as the current contents of
        // the slot being replaced.
        ItemStackSlotTransaction replaceTransaction = this.gliderContext.getContainer()
                .replaceItemStackInSlot(this.gliderContext.getSlot(), gliderStack, newGliderStack);
        if (!replaceTransaction.succeeded()) {
            // Give back the consumed upgrader since the glider could not be replaced
            SimpleItemContainer.addOrDropItemStack(store, ref,
                this.upgraderContext.getContainer(), this.upgraderContext.getSlot(),
                upgraderStack.withQuantity(1));
            pageManager.setPage(ref, store, Page.None);
            return;
        }

        // The itemName parameter is the translated name of the new tier 5 item.
        playerRef.sendMessage(Message.translation("server.customUI.gnarlysGliders.gliderUpgrade.successful")
            .param("itemName", Message.translation(newGliderStack.getItem().getTranslationKey())));
        pageManager.setPage(ref, store, Page.None);
        // The sound is played in 2D in the UI category for this player, after the page has been
        // closed.
        SoundUtil.playSoundEvent2d(ref, TempAssetIdUtil.getSoundEventIndex("SFX_Item_Repair"), SoundCategory.UI, store);
    }
}
