// Stand-in for DecentHolograms' API: edits the holograms that the stand-in keeps in memory.
package eu.decentsoftware.holograms.api;

import java.util.List;

import eu.decentsoftware.holograms.api.holograms.Hologram;
import eu.decentsoftware.holograms.api.holograms.HologramLine;

import org.bukkit.Location;

public final class DHAPI {
    private DHAPI() {
    }

    public static Hologram getHologram(String name) {
        return Hologram.cache().get(name);
    }

    /**
     * The saveToFile argument is ignored in this stub and nothing is written, unlike
     * DecentHolograms, which saves the new hologram to its file when it is true.
     */
    public static Hologram createHologram(String name, Location location, boolean saveToFile, List<String> lines) {
        if (Hologram.cache().containsKey(name)) throw new IllegalArgumentException("a hologram called " + name + " already exists");
        Hologram hologram = new Hologram(name, location);
        addHologramPage(hologram, lines);
        Hologram.cache().put(name, hologram);
        return hologram;
    }

    public static void removeHologram(String name) {
        Hologram.cache().remove(name);
    }

    public static void moveHologram(Hologram hologram, Location location) {
        hologram.setLocation(location);
    }

    /** Replaces the lines of the first page. */
    public static void setHologramLines(Hologram hologram, List<String> lines) {
        List<HologramLine> first = hologram.getPage(0).getLines();
        first.clear();
        for (String line : lines) first.add(new HologramLine(line));
    }

    public static void addHologramLine(Hologram hologram, String text) {
        hologram.getPage(0).getLines().add(new HologramLine(text));
    }

    /** Indexes count from 0 on the first page; one that isn't there throws. */
    public static void setHologramLine(Hologram hologram, int index, String text) {
        hologram.getPage(0).getLines().set(index, new HologramLine(text));
    }

    public static void removeHologramLine(Hologram hologram, int index) {
        hologram.getPage(0).getLines().remove(index);
    }

    public static void addHologramPage(Hologram hologram, List<String> lines) {
        hologram.addPage().getLines().addAll(lines.stream().map(HologramLine::new).toList());
    }

    public static void removeHologramPage(Hologram hologram, int index) {
        hologram.removePage(index);
    }
}
