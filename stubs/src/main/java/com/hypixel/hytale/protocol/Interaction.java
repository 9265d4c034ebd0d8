// Stand-in for the game protocol's interaction: what a client needs to play it.
package com.hypixel.hytale.protocol;

public class Interaction {
    /** The asset's type name, e.g. "ApplyForce". */
    public String type;
    /** The forces of an ApplyForce interaction; null for other types. */
    public double[] forces;
}
