package org.bukkit.command;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for a command that plugin.yml declares: the server hands it to the plug-in that executes it.
 */
public class Command {
    private JavaPlugin executor;

    public void setExecutor(JavaPlugin executor) {
        this.executor = executor;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor.onCommand(sender, this, label, args);
    }
}
