package org.bukkit.command;

import org.bukkit.Bukkit;

/**
 * Stand-in for whoever types a command: a name and an op flag. An op has every permission, others
 * none. Messages are printed as "[name] text".
 */
public class CommandSender {
    private final String name;
    private boolean op;

    public CommandSender(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public boolean hasPermission(String permission) {
        return op;
    }

    public void sendMessage(String message) {
        Bukkit.getServer().print(name, message);
    }
}
