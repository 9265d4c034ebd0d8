// Stand-in for a player's page manager: opens and closes custom pages and plays the client's side of them.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.ui.UIElement;
import com.hypixel.hytale.server.core.ui.UIView;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;

public class PageManager {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private final PlayerRef playerRef;
    private CustomUIPage customPage;
    private UIView view;
    private Ref<EntityStore> ref;
    private Store<EntityStore> store;
    private boolean locked;
    private String lastRefusal;

    public PageManager(@Nonnull PlayerRef playerRef) {
        this.playerRef = playerRef;
    }

    /**
     * Builds the page and shows it in place of any open one. When the client would refuse it (a
     * document not loaded, a selector naming no element) the refusal is logged and no page is open.
     */
    public synchronized void openCustomPage(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull CustomUIPage page) {
        UICommandBuilder commandBuilder = new UICommandBuilder();
        UIEventBuilder eventBuilder = new UIEventBuilder();
        page.build(ref, commandBuilder, eventBuilder, store);
        close();
        UIView built = new UIView();
        try {
            built.apply(commandBuilder);
            built.bind(eventBuilder);
        } catch (IllegalArgumentException e) {
            refuse(page, e);
            return;
        }
        this.customPage = page;
        this.view = built;
        this.ref = ref;
        this.store = store;
        this.lastRefusal = null;
        page.shownBy = this;
    }

    /** Page.None closes the open custom page. */
    public synchronized void setPage(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull Page page) {
        close();
    }

    /** The open custom page, or null. */
    @Nullable
    public synchronized CustomUIPage getCustomPage() {
        return customPage;
    }

    /** Applies a page's update to what is shown; a refused update closes the page. */
    synchronized void update(CustomUIPage page, @Nullable UICommandBuilder commandBuilder, @Nullable UIEventBuilder eventBuilder, boolean clear) {
        if (page != customPage) {
            return;
        }
        UIView updated = view.copy();
        try {
            if (clear) {
                updated.clear();
            }
            if (commandBuilder != null) {
                updated.apply(commandBuilder);
            }
            if (eventBuilder != null) {
                updated.bind(eventBuilder);
            }
        } catch (IllegalArgumentException e) {
            close();
            refuse(page, e);
            return;
        }
        view = updated;
        locked = false;
    }

    /**
     * The client clicks the element: every Activating binding on it sends its event data (each
     * "@Key" read from the element it names) to the page. Returns false when nothing is bound to it
     * or the page is locked; throws when no page is open or no element matches.
     */
    public boolean click(@Nonnull String selector) {
        CustomUIPage page;
        Ref<EntityStore> eventRef;
        Store<EntityStore> eventStore;
        List<BsonDocument> events = new ArrayList<>();
        synchronized (this) {
            UIElement element = requireView().require(selector);
            if (locked) {
                return false;
            }
            for (UIEventBuilder.Binding b : view.getBindings()) {
                if (b.type() == CustomUIEventBindingType.Activating && view.getRoot().select(b.selector()) == element) {
                    events.add(view.eventDocument(b));
                    locked |= b.locksInterface();
                }
            }
            page = customPage;
            eventRef = ref;
            eventStore = store;
        }
        for (BsonDocument event : events) {
            if (getCustomPage() != page) {
                break;
            }
            page.handleRawDataEvent(eventRef, eventStore, event);
        }
        return !events.isEmpty();
    }

    /** The client types into a text field: its Value becomes the text. */
    public synchronized void type(@Nonnull String selector, @Nonnull String text) {
        UIElement element = requireView().require(selector);
        if (!"TextField".equals(element.getType())) {
            throw new IllegalArgumentException(selector + " is a " + element.getType() + ", not a TextField");
        }
        element.setProperty("Value", text);
    }

    /** The element's Text as shown, translations resolved; null when it has none. */
    @Nullable
    public String getText(@Nonnull String selector) {
        return getProperty(selector, "Text");
    }

    /** A property of the element as shown, translations resolved; null when it is unset. */
    @Nullable
    public synchronized String getProperty(@Nonnull String selector, @Nonnull String property) {
        return requireView().require(selector).getPropertyText(property);
    }

    private UIView requireView() {
        if (view == null) {
            throw new IllegalStateException("No custom page is open for " + playerRef.getUsername());
        }
        return view;
    }

    private void close() {
        if (customPage != null) {
            customPage.shownBy = null;
        }
        customPage = null;
        view = null;
        ref = null;
        store = null;
        locked = false;
    }

    private void refuse(CustomUIPage page, IllegalArgumentException e) {
        lastRefusal = page.getClass().getSimpleName() + ": " + e.getMessage();
        LOGGER.atWarning().log("Page refused for %s: %s", playerRef.getUsername(), lastRefusal);
    }
}
