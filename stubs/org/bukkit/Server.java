package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.milkbowl.vault.Vault;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the Minecraft server that hosts Bukkit plug-ins; it is no game server. It loads the
 * plug-in that plugin.yml names (beside the Vault stand-in), keeps the players, runs their commands
 * and the scheduled tasks, one tick at a time, and prints each message as "[receiver] text".
 */
public class Server {
    private final File folder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<String, Player> players = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    private record Task(Runnable runnable, long tick, long period) {
    }

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    public File getFolder() {
        return folder;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public void print(String receiver, String message) {
        out.println("[" + receiver + "] " + message);
    }

    /** Enables the Vault stand-in, when asked, and then the plug-in that plugin.yml describes. */
    public void start(boolean withVault) throws IOException, ReflectiveOperationException {
        if (withVault) {
            enable(new Vault(), "Vault", Map.of());
        }

        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        Map<String, Command> declared = new HashMap<>();
        for (Object name : ((Map<?, ?>) description.get("commands")).keySet()) {
            declared.put((String) name, new Command());
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        enable(plugin, (String) description.get("name"), declared);
    }

    private void enable(JavaPlugin plugin, String name, Map<String, Command> declared) {
        plugin.init(this, name, declared);
        commands.putAll(declared);
        pluginManager.addPlugin(name, plugin);
        plugin.onEnable();
    }

    public void stop() {
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            plugin.onDisable();
        }
    }

    /** A player who joined again keeps the inventory and op flag of the last visit, unless made op now. */
    public Player join(String name, boolean op) {
        Player player = players.computeIfAbsent(name, Player::new);
        if (op) {
            player.setOp(true);
        }
        player.setOnline(true);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(String name) {
        players.get(name).setOnline(false);
    }

    /** Online players only. */
    public Player getPlayer(String name) {
        // Only an exact name matches; Bukkit's getPlayer also matches a name prefix.
        Player player = players.get(name);
        return player != null && player.isOnline() ? player : null;
    }

    /** Runs a typed command line such as "/giveawayz list" for a player or the console. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().substring(1).split("\\s+");
        Command command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void schedule(Runnable runnable, long delay, long period) {
        // A delay below 1 still waits until the next tick.
        tasks.add(new Task(runnable, currentTick + Math.max(1, delay), period));
    }

    /** Runs the tasks that are due; a repeating one is put back for its next run. */
    public void tick() {
        currentTick++;
        // Works on a copy, so a task scheduled while another runs waits for a later tick; a
        // repeating task is put back before it runs, counted from the tick it was due.
        for (Task task : new ArrayList<>(tasks)) {
            if (task.tick() <= currentTick) {
                tasks.remove(task);
                if (task.period() > 0) {
                    tasks.add(new Task(task.runnable(), task.tick() + task.period(), task.period()));
                }
                task.runnable().run();
            }
        }
    }
}
