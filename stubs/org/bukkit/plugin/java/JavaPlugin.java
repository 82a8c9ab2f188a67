// Stand-in for Bukkit's JavaPlugin: the base of a plug-in, with its name and logger.
package org.bukkit.plugin.java;

import java.util.logging.Logger;

public abstract class JavaPlugin {
    private String name;

    /** Called by the plug-in manager when it loads the plug-in. */
    public final void init(String name) {
        this.name = name;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final Logger getLogger() {
        return Logger.getLogger(name);
    }
}
