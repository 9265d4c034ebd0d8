// Stand-in for the game protocol's root interaction: the interactions it runs, by index.
package com.hypixel.hytale.protocol;

public class RootInteraction {
    public String id;
    public int[] interactions;
}
