// Stand-in for Bukkit's Player: a name, an id, whether they are online, and where they stand.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;

public final class Player implements OfflinePlayer {
    private final String name;
    private final UUID id;
    private boolean online;
    private Location location;

    public Player(String name) {
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return id;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isDead() {
        return false;
    }

    /** A copy, as Bukkit gives. */
    public Location getLocation() {
        return new Location(location.getWorld(), location.getX(), location.getY(), location.getZ());
    }

    public void teleport(Location to) {
        location = to;
    }
}
