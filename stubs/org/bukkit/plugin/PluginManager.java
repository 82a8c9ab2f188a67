// Stand-in for Bukkit's plug-in manager: loads a plug-in from its plugin.yml, enables and disables
// it, and hands events to the @EventHandler methods of the listeners registered.
package org.bukkit.plugin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {
    private final List<Object[]> handlers = new ArrayList<>();
    private final Set<JavaPlugin> enabled = new HashSet<>();

    /** Creates the main class that the descriptor on the classpath names. */
    public JavaPlugin loadPlugin(String descriptor) throws Exception {
        // Bukkit loads a plug-in from a jar file; this reads key: value lines from a classpath
        // resource, splitting at the first colon, without YAML nesting or quoting.
        Map<String, String> yml = new HashMap<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                getClass().getClassLoader().getResourceAsStream(descriptor), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                int colon = line.indexOf(':');
                if (colon > 0) yml.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(yml.get("name"));
        return plugin;
    }

    public void enablePlugin(JavaPlugin plugin) {
        if (enabled.add(plugin)) plugin.onEnable();
    }

    /** Calls onDisable, then cancels the plug-in's tasks and forgets its listeners. */
    public void disablePlugin(JavaPlugin plugin) {
        if (!enabled.remove(plugin)) return;
        plugin.onDisable();
        Bukkit.getScheduler().cancelTasks(plugin);
        handlers.removeIf(h -> h[2] == plugin);
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Bukkit refuses to register listeners for a plug-in that is not enabled; this stub
        // registers them regardless.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Object[]{listener, method, plugin});
            }
        }
    }

    public void callEvent(Object event) {
        // Handlers run in registration order here; Bukkit orders them by priority and honours
        // ignoreCancelled, which this stub never reads.
        for (Object[] handler : new ArrayList<>(handlers)) {
            Method method = (Method) handler[1];
            if (!method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                method.invoke(handler[0], event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                ((JavaPlugin) handler[2]).getLogger().severe("could not pass " + event + ": " + e.getCause());
            }
        }
    }
}
