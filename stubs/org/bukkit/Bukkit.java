// Stand-in for the Bukkit API (the Minecraft server is not rebuilt): the server's worlds, players,
// plug-in manager and scheduler, with only the members that HyperHolograms calls.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static final Map<String, World> worlds = new HashMap<>();
    /** Every player that ever joined, by lower-case name. */
    private static final Map<String, Player> known = new LinkedHashMap<>();
    private static PluginManager plugins = new PluginManager();
    private static BukkitScheduler scheduler = new BukkitScheduler();

    private Bukkit() {
    }

    /** A new, empty server with one world of that name. */
    public static void reset(String world) {
        worlds.clear();
        known.clear();
        plugins = new PluginManager();
        scheduler = new BukkitScheduler();
        worlds.put(world, new World(world));
    }

    /** Brings that player online (a new one on first join) and gives them. */
    public static Player join(String name) {
        Player player = known.computeIfAbsent(name.toLowerCase(), k -> new Player(name));
        player.setOnline(true);
        return player;
    }

    public static PluginManager getPluginManager() {
        return plugins;
    }

    public static BukkitScheduler getScheduler() {
        return scheduler;
    }

    public static World getWorld(String name) {
        return worlds.get(name);
    }

    public static Player getPlayer(UUID id) {
        for (Player player : getOnlinePlayers()) if (player.getUniqueId().equals(id)) return player;
        return null;
    }

    public static Player getPlayerExact(String name) {
        Player player = known.get(name.toLowerCase());
        return player != null && player.isOnline() ? player : null;
    }

    public static Collection<Player> getOnlinePlayers() {
        Collection<Player> online = new ArrayList<>();
        for (Player player : known.values()) if (player.isOnline()) online.add(player);
        return online;
    }

    public static OfflinePlayer[] getOfflinePlayers() {
        return known.values().toArray(new OfflinePlayer[0]);
    }
}
