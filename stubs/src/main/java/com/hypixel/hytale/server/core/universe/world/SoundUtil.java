// Stand-in for the game server's sound helper: plays a sound to one player.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.protocol.packets.world.PlaySoundEvent2D;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class SoundUtil {
    private SoundUtil() {
    }

    /** Sends the sound, not placed in the world, to the entity's player; an entity that is no player hears nothing. */
    public static void playSoundEvent2d(Ref<EntityStore> ref, int soundEventIndex, SoundCategory category,
                                        ComponentAccessor<EntityStore> componentAccessor) {
        PlayerRef playerRef = componentAccessor.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef != null) {
            playerRef.getPacketHandler().write(new PlaySoundEvent2D(soundEventIndex, category));
        }
    }
}
