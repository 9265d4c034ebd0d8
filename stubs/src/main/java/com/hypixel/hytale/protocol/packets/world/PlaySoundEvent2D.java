// Stand-in for the game protocol's packet that plays a non-positional sound to one player.
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.SoundCategory;

public class PlaySoundEvent2D implements Packet {
    public int soundEventIndex;
    public SoundCategory category;

    public PlaySoundEvent2D(int soundEventIndex, SoundCategory category) {
        this.soundEventIndex = soundEventIndex;
        this.category = category;
    }
}
