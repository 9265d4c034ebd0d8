// Stand-in for the game protocol's item asset update packet.
package com.hypixel.hytale.protocol.packets.assets;

import com.hypixel.hytale.protocol.ItemBase;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.UpdateType;

import java.util.Map;

public class UpdateItems implements Packet {
    public UpdateType type = UpdateType.Init;
    public Map<String, ItemBase> items;
    public boolean updateModels;
    public boolean updateIcons;

    public UpdateItems() {
    }
}
