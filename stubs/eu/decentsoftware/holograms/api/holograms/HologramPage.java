// Stand-in for DecentHolograms' HologramPage: a page's lines and its place in its hologram, from 0.
package eu.decentsoftware.holograms.api.holograms;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public final class HologramPage {
    private final Hologram hologram;
    private final List<HologramLine> lines = new ArrayList<>();

    HologramPage(Hologram hologram) {
        this.hologram = hologram;
    }

    public List<HologramLine> getLines() {
        return lines;
    }

    public int size() {
        return lines.size();
    }

    public int getIndex() {
        return hologram.pages.indexOf(this);
    }

    @Override
    public String toString() {
        return lines.stream().map(l -> '"' + l.getContent() + '"').collect(Collectors.joining(", "));
    }
}
