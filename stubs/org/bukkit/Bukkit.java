package org.bukkit;

import org.bukkit.entity.Player;

/**
 * Stand-in for Bukkit's static entry point: it hands on to the stand-in server that runs now.
 */
public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static void broadcastMessage(String message) {
        // This prints the message once; Bukkit sends it to every online player and the console.
        server.print("broadcast", message);
    }

    public static Player getPlayerExact(String name) {
        return server.getPlayer(name);
    }
}
