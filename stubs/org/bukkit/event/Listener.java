package org.bukkit.event;

/**
 * Stand-in for Bukkit's listener type, whose @EventHandler methods receive events.
 */
public interface Listener {
}
