// Stand-in for a page listing choices in #ElementList; choosing one runs its interactions.
package com.hypixel.hytale.server.core.entity.entities.player.pages.choices;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

public class ChoiceBasePage extends InteractiveCustomUIPage<ChoiceBasePage.ChoiceEventData> {
    private static final String ELEMENT_LIST = "#ElementList";

    private final ChoiceElement[] elements;
    private final String pageLayout;

    public ChoiceBasePage(@Nonnull PlayerRef playerRef, @Nonnull ChoiceElement[] elements, @Nonnull String pageLayout) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, ChoiceEventData.CODEC);
        this.elements = elements;
        this.pageLayout = pageLayout;
    }

    public ChoiceElement[] getElements() {
        return elements;
    }

    public String getPageLayout() {
        return pageLayout;
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        commandBuilder.append(pageLayout);
        commandBuilder.clear(ELEMENT_LIST);
        for (int i = 0; i < elements.length; i++) {
            elements[i].addButton(commandBuilder, eventBuilder, ELEMENT_LIST, i, getPlayerRef());
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, ELEMENT_LIST + "[" + i + "]",
                    EventData.of("Index", Integer.toString(i)), false);
        }
    }

    /** Runs the chosen element's interactions; an index outside the list does nothing. */
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull ChoiceEventData data) {
        int index;
        try {
            index = Integer.parseInt(data.index);
        } catch (NumberFormatException e) {
            return;
        }
        if (index >= 0 && index < elements.length) {
            for (ChoiceInteraction interaction : elements[index].getInteractions()) {
                interaction.run(store, ref, getPlayerRef());
            }
        }
    }

    /** Event data: the chosen element's index. */
    public static final class ChoiceEventData {
        public static final BuilderCodec<ChoiceEventData> CODEC = BuilderCodec.builder(ChoiceEventData.class, ChoiceEventData::new)
                .addField(new KeyedCodec<>("Index", Codec.STRING), (d, v) -> d.index = v, d -> d.index)
                .build();

        private String index;
    }
}
