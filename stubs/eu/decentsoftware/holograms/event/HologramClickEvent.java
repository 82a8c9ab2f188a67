// Stand-in for DecentHolograms' HologramClickEvent: a player's click on a hologram's page.
package eu.decentsoftware.holograms.event;

import eu.decentsoftware.holograms.api.actions.ClickType;
import eu.decentsoftware.holograms.api.holograms.Hologram;
import eu.decentsoftware.holograms.api.holograms.HologramPage;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * Unlike a Bukkit event, this one has no handler list; the stub plug-in manager picks handlers by
 * their parameter type instead.
 */
public final class HologramClickEvent extends Event {
    private final Player player;
    private final Hologram hologram;
    private final HologramPage page;
    private final ClickType click;

    public HologramClickEvent(Player player, Hologram hologram, HologramPage page, ClickType click) {
        this.player = player;
        this.hologram = hologram;
        this.page = page;
        this.click = click;
    }

    public Player getPlayer() {
        return player;
    }

    public Hologram getHologram() {
        return hologram;
    }

    public HologramPage getPage() {
        return page;
    }

    public ClickType getClick() {
        return click;
    }
}
