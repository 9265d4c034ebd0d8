package com.dalvitix.gnarlygliders;

import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.ItemBase;
import com.hypixel.hytale.protocol.UpdateType;
import com.hypixel.hytale.protocol.packets.assets.UpdateInteractions;
import com.hypixel.hytale.protocol.packets.assets.UpdateItems;
import com.hypixel.hytale.protocol.packets.assets.UpdateRootInteractions;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemGlider;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.client.ApplyForceInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.operation.Operation;
import com.hypixel.hytale.server.core.universe.Universe;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Applies config-driven glider physics by patching the Item's Glider block at runtime.
 *
 * For the Vanilla preset the Secondary (boost) interaction is removed from the glider items and saved;
 * for other presets it is restored and the force of its ApplyForceInteraction is set to the tier's boost force
 * in memory. Patched interactions are tracked so update packets can be built for hot-reload.
 */
public final class VanillaGliderStatsApplier {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /** Secondary interaction IDs removed for the Vanilla preset, so restoreSecondaryInteraction can put them back. */
    private static final Map<String, String> SAVED_SECONDARY_INTERACTION = new ConcurrentHashMap<>();
    /** Interactions we last patched (for hot-reload sync). */
    private static final Set<ApplyForceInteraction> LAST_PATCHED_APPLY_FORCE = new HashSet<>();
    /** Root interaction asset indices that reference these interactions (for UpdateRootInteractions). */
    private static final Set<Integer> LAST_PATCHED_ROOT_INDICES = new HashSet<>();

    /** Dalvitix Gliders item ID -> tier (1-5). */
    private static final Map<String, Integer> GLIDER_ITEM_TIERS = Map.ofEntries(
            Map.entry("DalvitixGliders_ParaGlider_Forest_T1", 1),
            Map.entry("DalvitixGliders_ParaGlider_Forest_T5", 5),
            Map.entry("DalvitixGliders_ParaGlider_Scarak_T2", 2),
            Map.entry("DalvitixGliders_ParaGlider_Scarak_T5", 5),
            Map.entry("DalvitixGliders_ParaGlider_Outlander_T3", 3),
            Map.entry("DalvitixGliders_ParaGlider_Outlander_T5", 5),
            Map.entry("DalvitixGliders_ParaGlider_LostKingdom_T4", 4),
            Map.entry("DalvitixGliders_ParaGlider_LostKingdom_T5", 5),
            Map.entry("DalvitixGliders_ParaGlider_Ember_T4", 4),
            Map.entry("DalvitixGliders_ParaGlider_Ember_T5", 5)
    );

    /**
     * Replaces the Glider block on all configured glider items using the given config and each item's tier stats.
     * The Vanilla preset removes the secondary boost; other presets restore it and apply the tier's boost force.
     *
     * @param config config (must not be null)
     * @return number of items successfully patched
     */
    public static int applyConfigToAllGliders(@Nonnull DalvitixGlidersConfig config) {
        try {
            // Both sets describe only the latest run. A Vanilla-preset run leaves them empty, so
            // the interaction update packets built afterwards return null.
            LAST_PATCHED_APPLY_FORCE.clear();
            LAST_PATCHED_ROOT_INDICES.clear();
            DefaultAssetMap<String, Item> assetMap = Item.getAssetMap();
            int applied = 0;
            int missing = 0;
            int noGlider = 0;
            for (Map.Entry<String, Integer> e : GLIDER_ITEM_TIERS.entrySet()) {
                String canonicalId = e.getKey();
                Item item = findItem(assetMap, canonicalId);
                if (item == null) {
                    missing++;
                    continue;
                }
                if (item.getGlider() == null) {
                    noGlider++;
                    continue;
                }
                DalvitixGlidersConfig.GliderTierStats stats = config.getStatsForTier(e.getValue());
                // Vanilla preset uses a fall speed multiplier of 50, other presets 10.
                float fallSpeedMult = config.isVanillaPreset() ? 50f : 10f;
                ItemGlider glider = createItemGlider(fallSpeedMult,
                        stats.getHorizontalSpeedMultiplier(),
                        stats.getTerminalVelocity(),
                        stats.getSpeed());
                // A failed glider build or set is only not counted; the interaction changes below
                // still run for this item.
                if (glider != null && setGliderOnItem(item, glider)) {
                    applied++;
                }
                if (config.isVanillaPreset()) {
                    removeSecondaryInteraction(item);
                } else {
                    restoreSecondaryInteraction(item);
                    // Restore runs first so that the Secondary ID is normally found in the item's
                    // current map.
                    applySecondaryWithBoost(item, canonicalId, e.getValue(), config);
                }
            }
            LOGGER.atInfo().log("Glider config applied: %d items updated, %d missing from asset map, %d without Glider block. Preset=%s",
                    applied, missing, noGlider, config.getPreset());
            // Warns only when nothing was patched and some items were missing or had no Glider
            // block. Reflection failures alone do not trigger it.
            if (applied == 0 && (missing > 0 || noGlider > 0)) {
                LOGGER.atWarning().log("No glider items were patched. Items may load after this event; "
                        + "ensure Item assets are loaded before Dalvitix Gliders applies config.");
            }
            return applied;
        } catch (Throwable t) {
            LOGGER.atWarning().withCause(t)
                    .log("Could not apply glider stats to items (reflection failed).");
            // Items patched before the throw stay patched; the count of them is lost.
            return 0;
        }
    }

    /**
     * Builds an UpdateItems packet containing all Dalvitix Gliders items for sending to clients after reload.
     *
     * @return the packet, or null if none found or building fails
     */
    @Nullable
    public static UpdateItems buildGliderItemsUpdatePacket() {
        try {
            Map<String, Item> assetMap = Item.getAssetMap().getAssetMap();
            if (assetMap == null) {
                return null;
            }
            Map<String, ItemBase> items = new LinkedHashMap<>();
            for (Map.Entry<String, Item> entry : assetMap.entrySet()) {
                Item item = entry.getValue();
                if (item == null) {
                    continue;
                }
                // Matched on item ID, but the entry is sent under its asset-map key.
                if (GLIDER_ITEM_TIERS.containsKey(item.getId())) {
                    items.put(entry.getKey(), item.toPacket());
                }
            }
            if (items.isEmpty()) {
                return null;
            }
            UpdateItems packet = new UpdateItems();
            packet.type = UpdateType.AddOrUpdate;
            packet.items = items;
            // Only the Glider block and interactions change, so models and icons are not resent.
            packet.updateModels = false;
            packet.updateIcons = false;
            return packet;
        } catch (Throwable t) {
            LOGGER.atWarning().withCause(t)
                    .log("Could not build glider items update packet.");
            return null;
        }
    }

    /**
     * Finds an item by asset key; if that lookup returns nothing, falls back to a linear scan
     * of the asset map comparing item IDs.
     */
    @Nullable
    private static Item findItem(@Nonnull DefaultAssetMap<String, Item> assetMap, @Nonnull String canonicalId) {
        // The linear scan runs only when the key lookup misses.
        Item item = assetMap.getAsset(canonicalId);
        if (item != null) {
            return item;
        }
        Map<String, Item> map = assetMap.getAssetMap();
        if (map == null) {
            return null;
        }
        for (Map.Entry<String, Item> entry : map.entrySet()) {
            Item v = entry.getValue();
            if (v != null && canonicalId.equals(v.getId())) {
                return v;
            }
        }
        return null;
    }

    /**
     * Replaces the Glider block on all configured glider items using a tier's stats only. Does not modify boost.
     * For full application use applyConfigToAllGliders(DalvitixGlidersConfig).
     *
     * @param stats tier stats to apply
     */
    public static void applyToAllGliders(@Nonnull DalvitixGlidersConfig.GliderTierStats stats) {
        try {
            DefaultAssetMap<String, Item> assetMap = Item.getAssetMap();
            int applied = 0;
            for (String itemId : GLIDER_ITEM_TIERS.keySet()) {
                Item item = findItem(assetMap, itemId);
                if (item == null || item.getGlider() == null) {
                    continue;
                }
                // Uses the fixed multiplier 10, as the non-Vanilla presets do. The Secondary
                // interaction and the tracked sets are left untouched.
                ItemGlider glider = createItemGlider(10f,
                        stats.getHorizontalSpeedMultiplier(),
                        stats.getTerminalVelocity(),
                        stats.getSpeed());
                if (glider != null && setGliderOnItem(item, glider)) {
                    applied++;
                }
            }
            LOGGER.atInfo().log("Applied glider stats to %d Dalvitix Gliders items.", applied);
        } catch (Throwable t) {
            LOGGER.atWarning().withCause(t)
                    .log("Could not apply glider stats to items (reflection failed).");
        }
    }

    private static ItemGlider createItemGlider(float fallSpeed,
                                                float horizontalSpeed,
                                                float terminalVelocity,
                                                float speed) {
        try {
            // A fresh instance: any ItemGlider fields other than these four keep their no-arg
            // constructor values.
            Constructor<ItemGlider> ctor = ItemGlider.class.getDeclaredConstructor();
            ctor.setAccessible(true);
            ItemGlider glider = ctor.newInstance();
            setFloat(ItemGlider.class, glider, "fallSpeedMultiplier", fallSpeed);
            setFloat(ItemGlider.class, glider, "horizontalSpeedMultiplier", horizontalSpeed);
            setFloat(ItemGlider.class, glider, "terminalVelocity", terminalVelocity);
            setFloat(ItemGlider.class, glider, "speed", speed);
            return glider;
        } catch (Throwable t) {
            LOGGER.atWarning().withCause(t)
                    .log("Could not create ItemGlider instance.");
            return null;
        }
    }

    private static boolean setGliderOnItem(Item item, ItemGlider glider) {
        try {
            Field gliderField = Item.class.getDeclaredField("glider");
            gliderField.setAccessible(true);
            gliderField.set(item, glider);
            // cachedPacket is cleared so a packet built afterwards is not taken from a cache
            // holding the old Glider block.
            Field cacheField = Item.class.getDeclaredField("cachedPacket");
            cacheField.setAccessible(true);
            cacheField.set(item, null);
            return true;
        } catch (Throwable t) {
            LOGGER.atWarning().withCause(t)
                    .log("Could not set glider on item.");
            return false;
        }
    }

    /**
     * Removes the Secondary (boost) interaction from the item's interactions map so that
     * using Secondary with this glider does not apply force. Stores the removed value so it can be restored.
     */
    private static void removeSecondaryInteraction(Item item) {
        try {
            Map<InteractionType, String> current = item.getInteractions();
            // With no Secondary entry nothing is saved. A repeated Vanilla apply returns here, so
            // the first saved ID is kept.
            if (current == null || !current.containsKey(InteractionType.Secondary)) {
                return;
            }
            String secondaryValue = current.get(InteractionType.Secondary);
            // A Secondary entry whose value is null is still removed, but nothing is saved, so it
            // cannot be restored.
            if (secondaryValue != null) {
                SAVED_SECONDARY_INTERACTION.put(item.getId(), secondaryValue);
            }
            // A new map is built and stored in place of changing the item's current map.
            Map<InteractionType, String> withoutSecondary = new EnumMap<>(InteractionType.class);
            for (Map.Entry<InteractionType, String> e : current.entrySet()) {
                if (e.getKey() != InteractionType.Secondary) {
                    withoutSecondary.put(e.getKey(), e.getValue());
                }
            }
            Field interactionsField = Item.class.getDeclaredField("interactions");
            interactionsField.setAccessible(true);
            interactionsField.set(item, Collections.unmodifiableMap(withoutSecondary));
            clearItemPacketCache(item);
        } catch (Throwable t) {
            LOGGER.atWarning().withCause(t)
                    .log("Could not remove Secondary interaction from glider item.");
        }
    }

    /** Restores the Secondary interaction we removed (for presets other than Vanilla). */
    private static void restoreSecondaryInteraction(Item item) {
        try {
            Map<InteractionType, String> current = item.getInteractions();
            if (current == null) {
                return;
            }
            // An existing Secondary is left as is and the saved ID is not used.
            if (current.containsKey(InteractionType.Secondary)) {
                return;
            }
            // The saved entry stays after restoring, so a later Vanilla/non-Vanilla switch can
            // reuse it.
            String saved = SAVED_SECONDARY_INTERACTION.get(item.getId());
            if (saved == null) {
                return;
            }
            // Built from the class: copying an empty map (the item's only interaction was Secondary) would throw.
            Map<InteractionType, String> withSecondary = new EnumMap<>(InteractionType.class);
            withSecondary.putAll(current);
            withSecondary.put(InteractionType.Secondary, saved);
            Field interactionsField = Item.class.getDeclaredField("interactions");
            interactionsField.setAccessible(true);
            interactionsField.set(item, Collections.unmodifiableMap(withSecondary));
            clearItemPacketCache(item);
        } catch (Throwable t) {
            LOGGER.atWarning().withCause(t)
                    .log("Could not restore Secondary interaction on glider item.");
        }
    }

    /**
     * Sets the force of the Secondary boost interaction on this item to the given tier's value.
     * Patches the first ApplyForceInteraction of the Secondary root interaction in memory and tracks it
     * for UpdateInteractions.
     */
    private static void applySecondaryWithBoost(Item item, String canonicalId, int tier, @Nonnull DalvitixGlidersConfig config) {
        try {
            Map<InteractionType, String> current = item.getInteractions();
            if (current == null) {
                return;
            }
            String secondaryId = current.get(InteractionType.Secondary);
            if (secondaryId == null) {
                // If restoreSecondaryInteraction left no Secondary in the map, the ID saved for
                // the Vanilla preset is used to find the root.
                secondaryId = SAVED_SECONDARY_INTERACTION.get(canonicalId);
            }
            if (secondaryId == null) {
                return;
            }
            int rootIndex = RootInteraction.getRootInteractionIdOrUnknown(secondaryId);
            RootInteraction root = RootInteraction.getAssetMap().getAsset(rootIndex);
            // An unknown ID gives an index with no asset; nothing is tracked then.
            if (root == null) {
                return;
            }
            // The root is tracked before the search, so it is resent even when no
            // ApplyForceInteraction or no forces are found.
            LAST_PATCHED_ROOT_INDICES.add(rootIndex);
            float boostForce = config.getStatsForTier(tier).getBoostForce();
            ApplyForceInteraction applyForce = null;
            // Only the first ApplyForceInteraction among the root's operations, after unwrapping
            // with getInnerOperation, is patched; later ones keep their force.
            for (int i = 0; i < root.getOperationMax(); i++) {
                Operation op = root.getOperation(i);
                if (op == null) continue;
                op = op.getInnerOperation();
                if (op instanceof ApplyForceInteraction af) {
                    applyForce = af;
                    break;
                }
            }
            if (applyForce == null) {
                return;
            }
            Object[] forcesArr = getForcesArray(applyForce);
            if (forcesArr != null && forcesArr.length > 0) {
                // Only forces[0] is changed, and on the shared asset. Items of different tiers
                // that share one root all get the force of whichever item ran last, and
                // Map.ofEntries gives no fixed iteration order.
                setForceOnFirst(forcesArr[0], boostForce);
                // Tracked even if setForceOnFirst failed, since that method swallows errors.
                LAST_PATCHED_APPLY_FORCE.add(applyForce);
            }
        } catch (Throwable t) {
            LOGGER.atWarning().withCause(t)
                    .log("Could not apply Secondary boost force on glider item.");
        }
    }

    @Nullable
    private static Object[] getForcesArray(ApplyForceInteraction af) {
        try {
            Field f = ApplyForceInteraction.class.getDeclaredField("forces");
            f.setAccessible(true);
            return (Object[]) f.get(af);
        } catch (Throwable t) {
            // Any reflection failure means no force is patched.
            return null;
        }
    }

    private static void setForceOnFirst(Object forceObj, double value) {
        try {
            Field f = forceObj.getClass().getDeclaredField("force");
            f.setAccessible(true);
            f.setDouble(forceObj, value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds an UpdateInteractions packet containing the interactions we last patched (for hot-reload sync).
     *
     * @return the packet, or null if none patched or building fails
     */
    @Nullable
    public static UpdateInteractions buildGliderInteractionsUpdatePacket() {
        // Empty after a Vanilla-preset run or when no force was patched.
        if (LAST_PATCHED_APPLY_FORCE.isEmpty()) {
            return null;
        }
        try {
            IndexedLookupTableAssetMap<String, Interaction> interactionMap = Interaction.getAssetMap();
            int nextIndex = interactionMap.getNextIndex();
            Map<Integer, com.hypixel.hytale.protocol.Interaction> toSend = new LinkedHashMap<>();
            // Every index below nextIndex is scanned, because the packet is keyed by the
            // interaction's index, not by its asset key.
            for (int idx = 0; idx < nextIndex; idx++) {
                Interaction config = interactionMap.getAsset(idx);
                if (config != null && LAST_PATCHED_APPLY_FORCE.contains(config)) {
                    toSend.put(idx, config.toPacket());
                }
            }
            if (toSend.isEmpty()) {
                return null;
            }
            LOGGER.atInfo().log("Boost hot-reload: sending UpdateInteractions with %d interaction(s)", toSend.size());
            return new UpdateInteractions(UpdateType.AddOrUpdate, nextIndex, toSend);
        } catch (Throwable t) {
            LOGGER.atWarning().withCause(t)
                    .log("Could not build glider interactions update packet.");
            return null;
        }
    }

    /**
     * Builds an UpdateRootInteractions packet for the root interactions that reference the patched
     * interactions (for hot-reload sync).
     *
     * @return the packet, or null if none patched or building fails
     */
    @Nullable
    public static UpdateRootInteractions buildGliderRootInteractionsUpdatePacket() {
        if (LAST_PATCHED_ROOT_INDICES.isEmpty()) {
            return null;
        }
        try {
            IndexedLookupTableAssetMap<String, RootInteraction> rootMap = RootInteraction.getAssetMap();
            int nextIndex = rootMap.getNextIndex();
            Map<Integer, com.hypixel.hytale.protocol.RootInteraction> toSend = new LinkedHashMap<>();
            for (int idx : LAST_PATCHED_ROOT_INDICES) {
                // Tracked indices outside 0 to nextIndex - 1 are skipped and not sent.
                if (idx < 0 || idx >= nextIndex) continue;
                RootInteraction root = rootMap.getAsset(idx);
                if (root != null) {
                    toSend.put(idx, root.toPacket());
                }
            }
            if (toSend.isEmpty()) {
                return null;
            }
            LOGGER.atInfo().log("Boost hot-reload: sending UpdateRootInteractions with %d root(s)", toSend.size());
            return new UpdateRootInteractions(UpdateType.AddOrUpdate, nextIndex, toSend);
        } catch (Throwable t) {
            LOGGER.atWarning().withCause(t)
                    .log("Could not build glider root interactions update packet.");
            return null;
        }
    }

    /** Sends the boost's hot-reload packets to every player, each only when it is not null. */
    public static void broadcastGliderInteractionsUpdate() {
        UpdateInteractions interactions = buildGliderInteractionsUpdatePacket();
        if (interactions != null) {
            Universe.get().broadcastPacket(interactions);
        }
        UpdateRootInteractions roots = buildGliderRootInteractionsUpdatePacket();
        if (roots != null) {
            Universe.get().broadcastPacket(roots);
        }
    }

    private static void clearItemPacketCache(Item item) {
        try {
            Field cacheField = Item.class.getDeclaredField("cachedPacket");
            cacheField.setAccessible(true);
            cacheField.set(item, null);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Throws instead of logging, so createItemGlider discards a partly set glider.
     */
    private static void setFloat(Class<?> clazz, Object target, String fieldName, float value) throws Exception {
        Field f = clazz.getDeclaredField(fieldName);
        f.setAccessible(true);
        f.setFloat(target, value);
    }

}
