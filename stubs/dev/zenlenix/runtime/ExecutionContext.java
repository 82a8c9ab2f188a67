// Stand-in for ZenleNix's execution context: which script and line runs, and as which player.
package dev.zenlenix.runtime;

import org.bukkit.entity.Player;

public final class ExecutionContext {
    public final String script;
    public final int line;
    /** The player the script runs as, or null. */
    public final Player player;

    public ExecutionContext(String script, int line, Player player) {
        this.script = script;
        this.line = line;
        this.player = player;
    }
}
