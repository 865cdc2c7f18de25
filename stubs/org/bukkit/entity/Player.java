package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

/**
 * Stand-in for a player: a command sender with an online flag and an inventory, kept by the
 * stand-in server while the player is offline.
 */
public class Player extends CommandSender {
    private final PlayerInventory inventory = new PlayerInventory();
    private boolean online;

    public Player(String name) {
        super(name);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public World getWorld() {
        return new World();
    }

    public Location getLocation() {
        return new Location(getName() + "'s feet");
    }
}
