// Stand-in for DecentHolograms' HologramLine: one line of text.
package eu.decentsoftware.holograms.api.holograms;

public final class HologramLine {
    private final String content;

    public HologramLine(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
