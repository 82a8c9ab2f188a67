// Stand-in for Bukkit's OfflinePlayer: a player who joined at some time.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();
}
