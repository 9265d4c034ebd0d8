// Stand-in for the game protocol's sound categories (each has its own client volume).
package com.hypixel.hytale.protocol;

public enum SoundCategory {
    Music,
    Ambient,
    SFX,
    UI
}
