// Stand-in for Bukkit's Listener: marks a class with event handlers.
package org.bukkit.event;

public interface Listener {
}
