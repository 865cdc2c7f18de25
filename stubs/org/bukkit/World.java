package org.bukkit;

import org.bukkit.inventory.ItemStack;

/**
 * Stand-in for the game world, which the stand-in server doesn't have: a dropped item is printed.
 */
public class World {

    public void dropItem(Location location, ItemStack item) {
        Bukkit.getServer().print("world", item + " dropped at " + location);
    }
}
