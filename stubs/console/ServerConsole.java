// Stand-in server console, the host's part: brings up a world named "world", starts
// DecentHolograms' stand-in, loads the plug-in that plugin.yml names, and runs a script a line at a
// time. Lines starting with / are console commands (see the README); any other line is run by
// ZenleNix's stand-in as the player who joined last.
package console;

import java.nio.file.Files;
import java.nio.file.Path;

import dev.zenlenix.api.ZenleNixAPI;

import eu.decentsoftware.holograms.api.DHAPI;
import eu.decentsoftware.holograms.api.actions.ClickType;
import eu.decentsoftware.holograms.api.holograms.Hologram;
import eu.decentsoftware.holograms.event.HologramClickEvent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class ServerConsole {
    private final String script;
    private final JavaPlugin plugin;
    private int line;
    private Player player;

    public ServerConsole(String script, boolean decentHolograms) throws Exception {
        this.script = script;
        Bukkit.reset("world");
        ZenleNixAPI.reset();
        Hologram.start(decentHolograms);
        plugin = Bukkit.getPluginManager().loadPlugin("plugin.yml");
        Bukkit.getPluginManager().enablePlugin(plugin);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%n");
        Path file = Path.of(args[0]);
        ServerConsole console = new ServerConsole(file.getFileName().toString(), true);
        for (String text : Files.readAllLines(file)) console.run(text);
        console.run("/stop");
    }

    /** Runs one line of the script. */
    public void run(String text) {
        line++;
        String[] word = text.trim().split("\\s+");
        try {
            switch (word[0]) {
                case "" -> { }
                case "/join" -> {
                    player = Bukkit.join(word[1]);
                    player.teleport(word.length > 4 ? at(word) : new Location(Bukkit.getWorld("world"), 0, 64, 0));
                }
                case "/quit" -> online(word[1]).setOnline(false);
                case "/tp" -> online(word[1]).teleport(at(word));
                case "/tick" -> Bukkit.getScheduler().tick(Long.parseLong(word[1]));
                case "/click" -> click(word);
                case "/holos" -> Hologram.cache().values().forEach(System.out::println);
                case "/stop" -> Bukkit.getPluginManager().disablePlugin(plugin);
                default -> ZenleNixAPI.run(script, line, player, text);
            }
        } catch (RuntimeException e) {
            System.out.println(script + ":" + line + ": " + e);
        }
    }

    private static Player online(String name) {
        Player player = Bukkit.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private static Location at(String[] word) {
        return new Location(Bukkit.getWorld("world"), Double.parseDouble(word[2]),
                Double.parseDouble(word[3]), Double.parseDouble(word[4]));
    }

    /** /click NAME HOLO [PAGE] [left|right|shift_left|shift_right], as DecentHolograms reports it. */
    private static void click(String[] word) {
        Hologram hologram = DHAPI.getHologram(word[2]);
        if (hologram == null) throw new IllegalArgumentException("there is no hologram " + word[2]);
        int page = 1;
        ClickType click = ClickType.RIGHT;
        for (int i = 3; i < word.length; i++) {
            if (word[i].matches("\\d+")) page = Integer.parseInt(word[i]);
            else click = ClickType.valueOf(word[i].toUpperCase());
        }
        Bukkit.getPluginManager().callEvent(new HologramClickEvent(online(word[1]), hologram, hologram.getPage(page - 1), click));
    }
}
