// Stand-in for the game protocol's asset update kinds.
package com.hypixel.hytale.protocol;

public enum UpdateType {
    Init,
    AddOrUpdate,
    Remove
}
