// Stand-in for DecentHolograms' Hologram, and the stand-in's store: every hologram lives in memory
// while the stand-in is started, and nothing is written to a file.
package eu.decentsoftware.holograms.api.holograms;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class Hologram {
    private static Map<String, Hologram> cache;

    private final String name;
    private Location location;
    final List<HologramPage> pages = new ArrayList<>();
    private int displayRange = 48;
    private int updateRange = 48;
    private boolean visibleByDefault = true;
    private final TreeSet<String> shownTo = new TreeSet<>();
    private final TreeSet<String> hiddenFrom = new TreeSet<>();
    /** Which page each player sees, from 0. */
    private final TreeMap<String, Integer> viewers = new TreeMap<>();

    public Hologram(String name, Location location) {
        this.name = name;
        this.location = location;
    }

    /** Starts DecentHolograms' stand-in, with no holograms; stopped, it has none to give. */
    public static void start(boolean running) {
        cache = running ? new LinkedHashMap<>() : null;
    }

    /** The holograms by name; throws while the stand-in is not started. */
    public static Map<String, Hologram> cache() {
        if (cache == null) throw new IllegalStateException("DecentHolograms is not running");
        return cache;
    }

    public static List<String> getCachedHologramNames() {
        return new ArrayList<>(cache().keySet());
    }

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public int size() {
        return pages.size();
    }

    public HologramPage getPage(int index) {
        return index >= 0 && index < pages.size() ? pages.get(index) : null;
    }

    public HologramPage addPage() {
        HologramPage page = new HologramPage(this);
        pages.add(page);
        return page;
    }

    public void removePage(int index) {
        pages.remove(index);
    }

    public void setDisplayRange(int blocks) {
        displayRange = blocks;
    }

    public void setUpdateRange(int blocks) {
        updateRange = blocks;
    }

    /**
     * Empty in this stub, so nothing reaches disk, unlike DecentHolograms, where save writes the
     * hologram to its file.
     */
    public void save() {
    }

    public void setDefaultVisibleState(boolean visible) {
        visibleByDefault = visible;
    }

    public void setShowPlayer(Player player) {
        shownTo.add(player.getName());
    }

    public void removeShowPlayer(Player player) {
        shownTo.remove(player.getName());
    }

    public void setHidePlayer(Player player) {
        hiddenFrom.add(player.getName());
    }

    public void removeHidePlayer(Player player) {
        hiddenFrom.remove(player.getName());
    }

    /** That player now sees that page, counted from 0. */
    public void show(Player player, int page) {
        viewers.put(player.getName(), page);
    }

    public void hide(Player player) {
        viewers.remove(player.getName());
    }

    /** The hologram as the console's /holos prints it. */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder(name + " at " + location + ", display range " + displayRange
                + ", update range " + updateRange + ", " + (visibleByDefault ? "visible" : "hidden") + " by default");
        for (HologramPage page : pages) out.append("\n  page ").append(page.getIndex() + 1).append(": ").append(page);
        viewers.forEach((who, page) -> out.append("\n  ").append(who).append(" sees page ").append(page + 1));
        if (!shownTo.isEmpty()) out.append("\n  shown to ").append(String.join(", ", shownTo));
        if (!hiddenFrom.isEmpty()) out.append("\n  hidden from ").append(String.join(", ", hiddenFrom));
        return out.toString();
    }
}
