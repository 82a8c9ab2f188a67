/*
 * Connects a hologram library to ZenleNix scripts: each script command arrives through a
 * HoloSyntax.Holos method, which looks the hologram up by its trimmed name, edits it through DHAPI
 * and usually saves it afterwards. Three maps keyed by hologram name hold the plugin's own state:
 * pending expiry tasks, leaderboards and followed players with their heights. Two repeating tasks
 * read those maps: one moves followed holograms, the other rewrites leaderboard lines. Deleting or
 * expiring a hologram clears its entries from those maps, and clicks are passed back to scripts as
 * a ZenleNix event on the next tick.
 */
package dev.zenlenix.holograms;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.runtime.ExecutionContext;
import dev.zenlenix.runtime.LocationValue;

import eu.decentsoftware.holograms.api.DHAPI;
import eu.decentsoftware.holograms.api.holograms.Hologram;
import eu.decentsoftware.holograms.api.holograms.HologramLine;
import eu.decentsoftware.holograms.api.holograms.HologramPage;
import eu.decentsoftware.holograms.event.HologramClickEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * The bridge between ZenleNix and DecentHolograms.
 *
 * <p>It registers the holo syntax with ZenleNix and fires the
 * {@code holo click} event when a player clicks a hologram.
 *
 * <p>Two jobs run on a timer: holograms told to follow a player are moved to
 * that player every other tick, and leaderboard holograms are rebuilt every
 * 30 seconds.
 *
 * <p>It needs DecentHolograms and ZenleNix 1.7.4 or newer at runtime; if
 * either is missing it disables itself.
 */
public final class HyperHologramsPlugin extends JavaPlugin implements HoloSyntax.Holos, Listener {

    /** Script-owned holograms that follow a player: hologram name to player. */
    private final Map<String, UUID> following = new HashMap<>();
    /** How high above the followed player's feet each one is floating. */
    private final Map<String, Double> heights = new HashMap<>();

    /**
     * Set only once HoloSyntax.register has run, so onDisable unregisters only an addon that was
     * really registered.
     */
    private boolean registered;

    @Override
    public void onEnable() {
        try {
            // Touches DecentHolograms: throws if it isn't running.
            Hologram.getCachedHologramNames();
        } catch (RuntimeException | LinkageError e) {
            getLogger().severe("HyperHolograms needs DecentHolograms, which is not running. "
                    + "Install it and restart.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // The fire method is looked up by reflection with its exact parameter types (String,
        // String, Map, UUID), so an older ZenleNix without it fails here rather than at the first
        // click.
        try {
            // Refuse to register with a ZenleNix that lacks the fire API.
            ZenleNixAPI.class.getMethod("fire", String.class, String.class,
                    Map.class, UUID.class);
            HoloSyntax.register(this);
            registered = true;
        } catch (ReflectiveOperationException | LinkageError e) {
            getLogger().severe("HyperHolograms needs ZenleNix 1.7.4 or newer. "
                    + "Update ZenleNix and restart.");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // Listeners and timers start only after both checks pass; the first move runs after 2
        // ticks and the first leaderboard rebuild after 600.
        Bukkit.getPluginManager().registerEvents(this, this);
        // Move the holograms that follow a player, every other tick.
        Bukkit.getScheduler().runTaskTimer(this, this::carry, 2L, 2L);
        // Rebuild the leaderboards every 30 seconds.
        Bukkit.getScheduler().runTaskTimer(this, this::rank, 600L, 600L);
        getLogger().info("Scripts can now use 'create holo', 'show holo ... to player' and 'on holo click'.");
    }

    /** Holograms that are only here for a moment: name to its expiry. */
    private final Map<String, BukkitTask> passing = new HashMap<>();

    @Override
    public void expire(ExecutionContext ctx,
                       String name, double seconds) {
        // Nothing is scheduled for a name with no hologram; an earlier expiry for the same name is
        // cancelled so only the latest delay counts.
        if (name == null || holo(ctx, name, false) == null) return;
        final String key = name.trim();
        final BukkitTask before = passing.remove(key);
        if (before != null) before.cancel();
        // Seconds become ticks at 20 per second, never below one: 2.5 s gives 50 ticks, and 0.01 s
        // rounds to 0 and is raised to 1.
        long ticks = Math.max(1L, Math.round(seconds * 20));
        passing.put(key, Bukkit.getScheduler().runTaskLater(this, () -> {
            // When it fires, the name is also dropped from the leaderboards and followers so
            // neither timer keeps touching it.
            passing.remove(key);
            boards.remove(key);
            following.remove(key);
            try {
                if (DHAPI.getHologram(key) != null) DHAPI.removeHologram(key);
            } catch (RuntimeException ignored) {
            }
        }, ticks));
    }

    @Override
    public Object nearest(ExecutionContext ctx, Object location) {
        // Distances are compared squared, which keeps the same order without a square root;
        // holograms in other worlds or with no location are skipped.
        Location from = place(location);
        if (from == null) return null;
        String best = null;
        double least = Double.MAX_VALUE;
        for (String name : Hologram.getCachedHologramNames()) {
            Hologram each = holo(ctx, name, false);
            Location at = each == null ? null : each.getLocation();
            if (at == null || at.getWorld() == null
                    || !at.getWorld().equals(from.getWorld())) continue;
            double far = at.distanceSquared(from);
            // A strict comparison keeps the first name found when two are equally close; the
            // result is null if no hologram qualifies.
            if (far < least) { least = far; best = name; }
        }
        return best;
    }

    @Override
    public List<Object> within(ExecutionContext ctx,
                               Object location, double blocks) {
        Location from = place(location);
        List<Object> names = new ArrayList<>();
        if (from == null) return names;
        // Grouped by distance in a TreeMap, so the names come out nearest first.
        TreeMap<Double, List<String>> byDistance = new TreeMap<>();
        for (String name : Hologram.getCachedHologramNames()) {
            Hologram each = holo(ctx, name, false);
            Location at = each == null ? null : each.getLocation();
            if (at == null || at.getWorld() == null
                    || !at.getWorld().equals(from.getWorld())) continue;
            double far = at.distanceSquared(from);
            // The radius is squared to match: 10 blocks means a squared distance of at most 100.
            if (far > blocks * blocks) continue;
            // Holograms at exactly the same distance share one list and keep the order they were
            // found in.
            byDistance.computeIfAbsent(far, d -> new ArrayList<>()).add(name);
        }
        for (List<String> group : byDistance.values()) names.addAll(group);
        return names;
    }

    @Override
    public void range(ExecutionContext ctx, String name, int blocks) {
        Hologram hologram = holo(ctx, name, true);
        if (hologram == null) return;
        // The distance is clamped to 1..256: 300 becomes 256 and 0 becomes 1.
        int far = Math.max(1, Math.min(blocks, 256));
        try {
            // Both of them: the range at which it is drawn at all, and the
            // range at which its lines are updated.
            hologram.setDisplayRange(far);
            hologram.setUpdateRange(far);
            keep(hologram);
        } catch (RuntimeException | LinkageError e) {
            warn(ctx, "this version of DecentHolograms does not let the distance be set");
        }
    }

    @Override
    public void onDisable() {
        // A hologram made only for a moment must not outlive the plugin.
        for (String name : new ArrayList<>(passing.keySet())) {
            try {
                if (DHAPI.getHologram(name) != null) DHAPI.removeHologram(name);
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        passing.clear();
        // Unregistering the addon removes the holo syntax from ZenleNix along with the plugin.
        if (registered) ZenleNixAPI.unregister(HoloSyntax.ADDON);
    }

    /** Move each holo that follows a player to that player, its height above. */
    private void carry() {
        // Runs every other tick, so it returns at once when nothing is being followed.
        if (following.isEmpty()) return;
        // Works on a copy of the names because entries are removed inside the loop.
        for (String name : new ArrayList<>(following.keySet())) {
            Hologram hologram;
            try {
                hologram = DHAPI.getHologram(name);
            } catch (RuntimeException e) {
                hologram = null;
            }
            // A follower whose hologram is gone is dropped together with its height.
            if (hologram == null) {
                following.remove(name);
                heights.remove(name);
                continue;
            }
            Player player = Bukkit.getPlayer(following.get(name));
            // An offline or dead player only skips this run; the entry stays, so the hologram
            // follows again once the player is back.
            if (player == null || !player.isOnline() || player.isDead()) {
                continue;
            }
            try {
                // The stored height is added to the player's y; an entry of 2.0 puts it two blocks
                // above the player's feet.
                DHAPI.moveHologram(hologram,
                        player.getLocation().add(0, heights.get(name), 0));
            } catch (RuntimeException | LinkageError e) {
                following.remove(name);
                heights.remove(name);
            }
        }
    }

    private void warn(ExecutionContext ctx, String text) {
        // Warnings name the script and line that caused them, as script:line.
        getLogger().warning(ctx.script + ":" + ctx.line + " " + text);
    }

    private static Location place(Object value) {
        // Only a ZenleNix LocationValue in a loaded world becomes a Bukkit Location; anything else
        // gives null, which callers treat as having no place.
        if (!(value instanceof LocationValue at)) return null;
        World world = Bukkit.getWorld(at.world);
        return world == null ? null : new Location(world, at.x, at.y, at.z);
    }

    /** A hologram by name, or {@code null} (warning when one was needed). */
    private Hologram holo(ExecutionContext ctx, String name, boolean needed) {
        Hologram found = null;
        try {
            // The name is trimmed before lookup, and a null or blank name counts as a miss without
            // asking DHAPI.
            found = name == null || name.trim().isEmpty() ? null : DHAPI.getHologram(name.trim());
        } catch (RuntimeException ignored) {
            // A failed lookup counts as a miss.
        }
        if (found == null && needed) warn(ctx, "there is no holo called '" + name + "'");
        return found;
    }

    /** The players a command names: the script's player, {@code "*"}, or an online name. */
    private static List<Player> players(
            ExecutionContext ctx, Object who) {
        List<Player> players = new ArrayList<>();
        // "*" means every online player; a null target means the player running the script, if
        // there is one; any other value is matched against an exact online name, and no match
        // gives an empty list.
        if ("*".equals(who)) {
            players.addAll(Bukkit.getOnlinePlayers());
        } else {
            Player player = who == null
                    ? (ctx.player instanceof Player ? (Player) ctx.player : null)
                    : Bukkit.getPlayerExact(String.valueOf(who));
            if (player != null) players.add(player);
        }
        return players;
    }

    /** Save a hologram after an edit. */
    private static void keep(Hologram hologram) {
        try {
            // Called after each edit so the change is written out, not just applied in memory.
            hologram.save();
        } catch (RuntimeException | LinkageError e) {
            // The edit stays in memory.
        }
    }

    @Override
    public Object ask(ExecutionContext ctx, String what, String name) {
        if (what.equals("all")) {
            // The TreeSet sorts the names alphabetically before they are handed to the script.
            return new ArrayList<Object>(new TreeSet<>(Hologram.getCachedHologramNames()));
        }
        Hologram hologram = holo(ctx, name, false);
        // Answered before the null check, so a missing hologram gives false here while the other
        // questions give null.
        if (what.equals("exists")) return hologram != null;
        if (hologram == null) return null;
        switch (what) {
            case "location": {
                Location at = hologram.getLocation();
                return at == null || at.getWorld() == null ? null
                        : new LocationValue(at.getWorld().getName(), at.getX(), at.getY(), at.getZ());
            }
            case "pages":
                // The page count is returned as a double, like the page number given to click
                // handlers.
                return (double) hologram.size();
            default: { // the lines of the first page
                List<Object> lines = new ArrayList<>();
                HologramPage first = hologram.getPage(0);
                if (first != null) for (HologramLine line : first.getLines()) lines.add(line.getContent());
                return lines;
            }
        }
    }

    @Override
    public void create(ExecutionContext ctx,
                       String name, Object location, List<String> lines) {
        Location at = place(location);
        if (at == null) {
            warn(ctx, "a holo is made at a place in a loaded world");
            return;
        }
        // The trimmed name must be 1 to 64 letters, digits, '-' or '_'; "spawn_board" passes, "my
        // holo" fails on the space.
        if (name == null || !name.trim().matches("[A-Za-z0-9_-]{1,64}")) {
            warn(ctx, "a holo's name is letters, digits, '-' and '_' (it was '" + name + "')");
            return;
        }
        try {
            Hologram there = holo(ctx, name, false);
            // Creating over an existing name reuses that hologram: it is moved, cut back to its
            // first page by removing the last page until one remains, and given the new lines.
            if (there != null) {
                DHAPI.moveHologram(there, at);
                while (there.size() > 1) DHAPI.removeHologramPage(there, there.size() - 1);
                // An empty list of lines keeps the old lines of the first page.
                if (!lines.isEmpty()) DHAPI.setHologramLines(there, lines);
                keep(there);
                return;
            }
            DHAPI.createHologram(name.trim(), at, true, lines);
        } catch (RuntimeException e) {
            warn(ctx, "the holo '" + name + "' could not be made: " + e.getMessage());
        }
    }

    /** A leaderboard: what is counted, how many, and what it is called. */
    private static final class Board {
        /**
         * The name of the ZenleNix variable whose numbers are ranked.
         */
        String key;
        /**
         * How many places are shown, kept within 1..25 by board.
         */
        int most;
        String title;
    }

    private final Map<String, Board> boards = new HashMap<>();

    /** The lines a leaderboard shows, read from the players' ZenleNix variables. */
    private static List<String> ranked(Board board) {
        List<Object[]> all = new ArrayList<>();
        OfflinePlayer[] known = Bukkit.getOfflinePlayers();
        // Offline players include everyone who has joined, so the scan stops after 20000 of them.
        for (int i = 0; i < known.length && i < 20000; i++) {   // looks at the first 20000 players only
            String name = known[i].getName();
            Object value = name == null ? null
                    : ZenleNixAPI.getVariable(name, board.key);
            // Only numeric, non-zero values are ranked; a player whose variable is unset or zero
            // is left out.
            if (value instanceof Number number && number.doubleValue() != 0) {
                all.add(new Object[]{name, number.doubleValue()});
            }
        }
        // Sorted highest first by comparing b with a.
        all.sort((a, b) -> Double.compare((Double) b[1], (Double) a[1]));
        List<String> lines = new ArrayList<>();
        if (board.title != null && !board.title.isEmpty()) lines.add(board.title);
        for (int place = 0; place < all.size() && place < board.most; place++) {
            double amount = (Double) all.get(place)[1];
            // Whole numbers are shown with thousands separators and no decimals, others with two:
            // 1250.0 becomes "1,250" and 3.14159 becomes "3.14".
            String shown = amount == Math.rint(amount)
                    ? String.format(Locale.ENGLISH, "%,d", (long) amount)
                    : String.format(Locale.ENGLISH, "%,.2f", amount);
            // Each row uses colour codes, for example "&e1. &fSteve &7- &a1,250".
            lines.add("&e" + (place + 1) + ". &f" + all.get(place)[0] + " &7- &a" + shown);
        }
        // "Nobody yet" is added when no player made the list, whether or not a title line is
        // there.
        if (lines.isEmpty() || (lines.size() == 1 && board.title != null && !board.title.isEmpty())) {
            lines.add("&7Nobody yet");
        }
        return lines;
    }

    /**
     * Runs every 30 seconds; it replaces each board's lines with a fresh ranking.
     */
    private void rank() {
        Iterator<Map.Entry<String, Board>> each = boards.entrySet().iterator();
        while (each.hasNext()) {
            Map.Entry<String, Board> entry = each.next();
            try {
                Hologram hologram = DHAPI.getHologram(entry.getKey());
                // Boards whose hologram is gone, or whose update fails, are removed through the
                // iterator so they are not retried.
                if (hologram == null) { each.remove(); continue; }
                DHAPI.setHologramLines(hologram, ranked(entry.getValue()));
            } catch (RuntimeException e) {
                each.remove();
            }
        }
    }

    @Override
    public void board(ExecutionContext ctx, String name,
                      Object location, int most, String key, String title) {
        Board board = new Board();
        board.key = key;
        // The size is clamped to 1..25: asking for 40 gives 25 places.
        board.most = Math.max(1, Math.min(25, most));
        board.title = title;
        // The first ranking is drawn now; the timer only refreshes it later.
        create(ctx, name, location, ranked(board));
        // The board is remembered only if create accepted the place and a hologram now exists
        // under the trimmed name.
        if (name != null && place(location) != null && DHAPI.getHologram(name.trim()) != null) {
            boards.put(name.trim(), board);
        }
    }

    @Override
    public void delete(ExecutionContext ctx, String name) {
        if (name != null) {
            boards.remove(name.trim());
            // A pending expiry and a following go too, so neither acts on a new hologram of the
            // same name.
            following.remove(name.trim());
            final BukkitTask pending = passing.remove(name.trim());
            if (pending != null) pending.cancel();
        }
        // The hologram is removed only if it exists, so deleting an unknown name does nothing.
        if (holo(ctx, name, false) != null) DHAPI.removeHologram(name.trim());
    }

    @Override
    public void follow(ExecutionContext ctx,
                       String name, Object who, double above) {
        Hologram hologram = holo(ctx, name, true);
        if (hologram == null) return;
        List<Player> found = players(ctx, who);
        if (found.isEmpty()) {
            // Say so instead of silently doing nothing.
            warn(ctx, "there is nobody for the holo '" + name + "' to follow: that player is not online");
            return;
        }
        // Only the first player found is followed; with "*" that is the first online player in the
        // server's list. The hologram's own name is the key, so carry finds it again.
        following.put(hologram.getName(), found.get(0).getUniqueId());
        // The height is clamped to -5..20 blocks: 30 becomes 20.
        heights.put(hologram.getName(), Math.max(-5.0, Math.min(20.0, above)));
        carry();   // move it now, not on the next timer run
    }

    @Override
    public void unfollow(ExecutionContext ctx, String name) {
        Hologram hologram = holo(ctx, name, false);
        // When the hologram no longer exists, the trimmed name is used as the key so its leftover
        // entries are still cleared.
        String key = hologram == null ? name.trim() : hologram.getName();
        // The hologram is saved only if it really was following someone, so it keeps the place it
        // was carried to.
        if (following.remove(key) != null && hologram != null) keep(hologram);
        heights.remove(key);
    }

    @Override
    public void move(ExecutionContext ctx, String name, Object location) {
        Hologram hologram = holo(ctx, name, true);
        Location at = place(location);
        // A missing hologram has already been warned about; a place outside a loaded world is
        // ignored without a warning.
        if (hologram == null || at == null) return;
        DHAPI.moveHologram(hologram, at);
        keep(hologram);
    }

    @Override
    public void line(ExecutionContext ctx,
                     String name, String how, int index, String text) {
        Hologram hologram = holo(ctx, name, true);
        if (hologram == null) return;
        HologramPage first = hologram.getPage(0);
        // Only the first page's lines are counted, so set and remove act on page one.
        int size = first == null ? 0 : first.size();
        try {
            // Script line numbers count from one; setting the line just past the end adds it.
            if (how.equals("add") || (how.equals("set") && index == size + 1)) {
                DHAPI.addHologramLine(hologram, text);
            } else {
                if (index < 1 || index > size) {
                    warn(ctx, "the holo '" + name + "' has " + size + " line(s); "
                            + "there is no line " + index);
                    return;
                }
                if (how.equals("set")) DHAPI.setHologramLine(hologram, index - 1, text);
                else DHAPI.removeHologramLine(hologram, index - 1);
            }
            keep(hologram);
        } catch (RuntimeException e) {
            warn(ctx, "that line of the holo '" + name + "' could not be changed: "
                    + e.getMessage());
        }
    }

    @Override
    public void page(ExecutionContext ctx,
                     String name, List<String> lines) {
        Hologram hologram = holo(ctx, name, true);
        if (hologram == null) return;
        try {
            // The new page is added after the existing ones, so its number in turn is the old page
            // count plus one.
            DHAPI.addHologramPage(hologram, lines);
            keep(hologram);
        } catch (RuntimeException e) {
            warn(ctx, "a page could not be added to the holo '" + name + "': " + e.getMessage());
        }
    }

    @Override
    public void turn(ExecutionContext ctx, String name, int page, Object who) {
        Hologram hologram = holo(ctx, name, true);
        if (hologram == null) return;
        // Pages count from one for scripts; page 2 is shown as index 1.
        if (page < 1 || page > hologram.size()) {
            warn(ctx, "the holo '" + name + "' has " + hologram.size() + " page(s); there is no page " + page);
            return;
        }
        for (Player player : players(ctx, who)) hologram.show(player, page - 1);
    }

    @Override
    public void visible(ExecutionContext ctx,
                        String name, Object who, boolean show) {
        Hologram hologram = holo(ctx, name, true);
        if (hologram == null) return;
        if ("*".equals(who)) {
            // Everyone: change the default visibility as well.
            hologram.setDefaultVisibleState(show);
        }
        for (Player player : players(ctx, who)) {
            if (show) {
                // Each player is taken off the other list first, so one player is never on both
                // the show and hide lists.
                hologram.removeHidePlayer(player);
                hologram.setShowPlayer(player);
                // Shown at the first page, index 0.
                hologram.show(player, 0);
            } else {
                hologram.removeShowPlayer(player);
                hologram.setHidePlayer(player);
                hologram.hide(player);
            }
        }
        // Save so the visibility change is stored with the hologram.
        keep(hologram);
    }

    @EventHandler(ignoreCancelled = true)
    public void onClick(HologramClickEvent event) {
        Hologram hologram = event.getHologram();
        if (hologram == null || event.getPlayer() == null) return;

        Map<String, Object> locals = new HashMap<>();
        // These locals are what a script's 'on holo click' sees.
        locals.put("holo", hologram.getName());
        // The kind of click, lowercased with spaces for underscores.
        locals.put("click", String.valueOf(event.getClick()).toLowerCase(Locale.ROOT)
                .replace('_', ' '));
        // The page is given from one; a click without a page counts as page 1.
        locals.put("page", (double) (event.getPage() == null ? 1 : event.getPage().getIndex() + 1));

        final UUID player = event.getPlayer().getUniqueId();
        // The lowercased name is the key for the fired event, so a differently cased name still
        // gives the same key.
        final String key = hologram.getName().toLowerCase(Locale.ROOT);
        // Fired on the next tick with the player's UUID rather than the Player object, outside the
        // click event itself.
        Bukkit.getScheduler().runTask(this, () -> ZenleNixAPI.fire("holo click", key, locals, player));
    }
}
