/*
 * Runs every piece of server work on one scheduler thread: the start, each tick, each typed line
 * and the final stop, so none of them overlap. The main thread only reads standard input and waits
 * on each submitted line before reading the next, so lines run in the order typed, each between
 * two ticks. Ticks and lines go through guarded so a runtime error is printed instead of ending
 * the loop. The type method turns one line into server calls, using online to look up named
 * players.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.StringJoiner;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.MemoryEconomy;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The stand-in server's console: it starts the server in the folder given (server/ by default),
 * ticks it 20 times a second and runs each line typed on standard input between two ticks, until
 * "stop" or the end of input.
 */
public final class Console {

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        // %5$s is the log message, so each record prints as "[log] " and its message alone.
        System.setProperty("java.util.logging.SimpleFormatter.format", "[log] %5$s%n");
        Server server = new Server(new File(args.length > 0 ? args[0] : "server"), System.out);
        ScheduledExecutorService loop = Executors.newSingleThreadScheduledExecutor();
        // get() blocks until start finishes on the loop thread, so no tick runs before the server
        // is started.
        loop.submit(() -> {
            server.start(true);
            return null;
        }).get();
        // A 50 ms period gives 20 ticks a second; without guarded, one exception would cancel all
        // later ticks, because a fixed-rate task that throws is not run again.
        loop.scheduleAtFixedRate(() -> guarded(server, server::tick), 50, 50, TimeUnit.MILLISECONDS);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            String typed = line;
            // The copy into typed is needed because the lambda can only capture an effectively
            // final variable.
            loop.submit(() -> guarded(server, () -> type(server, typed))).get();
        }
        loop.submit(server::stop).get();
        loop.shutdown();
    }

    /** Prints what went wrong and carries on, as a server does. */
    private static void guarded(Server server, Runnable work) {
        try {
            work.run();
        } catch (RuntimeException e) {
            server.print("console", "Error: " + e);
        }
    }

    /** Runs one console line. */
    public static void type(Server server, String line) {
        // An empty or blank line splits into one empty word, which the empty case ignores.
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "":
                break;
            case "join":
                // Only "op" as the third word makes the player an operator; "join bob" joins a
                // plain player.
                server.join(words[1], words.length > 2 && words[2].equals("op"));
                break;
            case "quit":
                server.quit(words[1]);
                break;
            case "hold":
                // "hold bob stone 5" puts 5 stone in bob's main hand; the amount defaults to 1.
                online(server, words[1]).getInventory().setItemInMainHand(
                        new ItemStack(new Material(words[2]), words.length > 3 ? Integer.parseInt(words[3]) : 1));
                break;
            case "money":
                ((MemoryEconomy) server.getServicesManager().getRegistration(Economy.class).getProvider())
                        .setBalance(words[1], Double.parseDouble(words[2]));
                break;
            case "inventory":
                // The empty value is printed when every slot is null.
                StringJoiner items = new StringJoiner(", ", words[1] + " has: ", "").setEmptyValue(words[1] + " has nothing");
                for (ItemStack item : online(server, words[1]).getInventory().getContents()) {
                    if (item != null) {
                        items.add(item.toString());
                    }
                }
                server.print("console", items.toString());
                break;
            default:
                // "/op bob" runs as the console with the whole line, while "bob /spawn" strips the
                // first word and runs "/spawn" as the online player bob.
                boolean console = words[0].startsWith("/");
                String command = console ? line.trim() : line.trim().substring(words[0].length()).trim();
                if (!command.startsWith("/")) {
                    throw new IllegalArgumentException("unknown line: " + line);
                }
                server.dispatch(console ? new CommandSender("console") : online(server, words[0]), command);
        }
    }

    /**
     * Throwing here, not returning null, lets guarded report an offline name as an error line.
     */
    private static Player online(Server server, String name) {
        Player player = server.getPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }
}
