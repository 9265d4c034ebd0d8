// Stand-in for the base class of a plugin loaded from a jar (or class folder).
package com.hypixel.hytale.server.core.plugin;

import javax.annotation.Nonnull;

public abstract class JavaPlugin extends PluginBase {
    protected JavaPlugin(@Nonnull JavaPluginInit init) {
        super(init);
    }
}
