// Stand-in for one entry of a choice page: its own list item and the interactions choosing it runs.
package com.hypixel.hytale.server.core.entity.entities.player.pages.choices;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;

public abstract class ChoiceElement {
    protected final ChoiceInteraction[] interactions;

    protected ChoiceElement(@Nonnull ChoiceInteraction... interactions) {
        this.interactions = interactions;
    }

    public ChoiceInteraction[] getInteractions() {
        return interactions;
    }

    /**
     * Appends this entry's document as the last child of listSelector and fills it; the entry is then
     * "listSelector[index]", the element the page binds the choice to.
     */
    public abstract void addButton(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                                   @Nonnull String listSelector, int index, @Nonnull PlayerRef playerRef);
}
