/*
 * Runs item giveaways on a Bukkit server. An admin creates a giveaway from the item in hand,
 * players join by command, and entry is paid through a Vault economy when the cost is above zero.
 * When the end time comes, a timer draws random distinct winners and gives each one a copy of the
 * item, or writes it to a per-player YAML file if the winner is not online. All live giveaways sit
 * in one map keyed by name, which is written in full to giveaways.yml after every change and read
 * back on enable with new end timers. Every end timer first checks that the map still holds the
 * same object, so timers for giveaways that were already ended, cancelled or replaced do nothing.
 */
package com.dradevik.giveawayz;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * The plugin is also the executor for its one command. All state is kept in instance fields and
 * changed only from command handling and synchronous scheduler tasks, which both run on the main
 * server thread.
 */
public class GiveawayZ extends JavaPlugin {

    /**
     * Keys are the exact, case-sensitive names players type, so "Prize" and "prize" are separate
     * giveaways. A HashMap gives no order, so the list command shows entries in no fixed order.
     */
    private Map<String, Giveaway> activeGiveaways = new HashMap<>();
    /**
     * Both fields are set in onEnable before loadGiveaways runs, since loading and every save use
     * them.
     */
    private File giveawaysFile;
    private FileConfiguration giveawaysConfig;

    @Override
    public void onEnable() {
        // Create default config if it doesn't exist
        saveDefaultConfig();

        // Load giveaways from file
        giveawaysFile = new File(getDataFolder(), "giveaways.yml");
        // The bundled default is copied on first run so that loadConfiguration reads a real file.
        // The false flag keeps an existing file from being overwritten.
        if (!giveawaysFile.exists()) {
            saveResource("giveaways.yml", false);
        }
        giveawaysConfig = YamlConfiguration.loadConfiguration(giveawaysFile);

        // Register command
        getCommand("giveawayz").setExecutor(this);

        // Register the join listener that hands out prizes won while offline
        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);

        // Load existing giveaways
        loadGiveaways();

        // Start scheduled giveaways task
        startScheduledGiveaways();

        getLogger().info("GiveawayZ has been enabled!");
    }

    /**
     * Bukkit cancels this plugin's pending tasks when it disables, so the end timers are lost.
     * Saving endTime here lets loadGiveaways set them again from the time that is left.
     */
    @Override
    public void onDisable() {
        // Save giveaways to file
        saveGiveaways();
        getLogger().info("GiveawayZ has been disabled!");
    }

    /**
     * Always returns true, so Bukkit never falls back to the usage text from plugin.yml. Only
     * players are accepted because create reads the sender's main hand and paid entry charges the
     * sender's own balance.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be executed by players!");
            return true;
        }

        Player player = (Player) sender;

        if (args.length == 0) {
            sendHelpMessage(player);
            return true;
        }

        // Only the subcommand is lowercased. The giveaway name in args[1] keeps its case when it
        // is used as a map key.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "create":
                if (!player.hasPermission("giveawayz.admin")) {
                    player.sendMessage(ChatColor.RED + "You don't have permission to create giveaways!");
                    return true;
                }

                // Five words are the minimum: create, name, winners, duration and cost. A sixth
                // word, the schedule, is optional.
                if (args.length < 5) {
                    player.sendMessage(ChatColor.RED + "Usage: /giveawayz create <name> <winners> <duration> <cost/free> [schedule]");
                    return true;
                }

                String name = args[1];
                int winners;
                long duration;
                double cost = 0;
                String schedule = "none";

                try {
                    // The winner count is not range-checked here. With 0 or less, endGiveaway
                    // draws no names at all.
                    winners = Integer.parseInt(args[2]);
                    // parseDuration throws NumberFormatException when the number part is not
                    // numeric, as in "xh". The catch below turns that into the invalid-number
                    // message.
                    duration = parseDuration(args[3]);

                    // "free" is matched in any case and leaves cost at 0. A typed cost of zero or
                    // below also acts as free, because enterGiveaway charges only when cost > 0.
                    if (!args[4].equalsIgnoreCase("free")) {
                        cost = Double.parseDouble(args[4]);
                    }

                    // Optional schedule argument
                    if (args.length > 5) {
                        // The schedule is stored exactly as typed. Only "daily", "weekly" and
                        // "monthly" make an ended giveaway start a new round; "none" and any other
                        // word end it once.
                        schedule = args[5];
                    }
                } catch (NumberFormatException e) {
                    player.sendMessage(ChatColor.RED + "Invalid number format!");
                    return true;
                }

                // Get the item from player's hand
                ItemStack item = player.getInventory().getItemInMainHand();
                if (item == null || item.getType().isAir()) {
                    player.sendMessage(ChatColor.RED + "You must hold an item to create a giveaway!");
                    return true;
                }

                // The clone keeps the prize separate from the stack still in the player's hand, so
                // later changes to that stack do not alter the prize.
                createGiveaway(player, name, winners, duration, cost, item.clone(), schedule);
                return true;

            case "enter":
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /giveawayz enter <name>");
                    return true;
                }

                enterGiveaway(player, args[1]);
                return true;

            case "list":
                listGiveaways(player);
                return true;

            case "info":
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /giveawayz info <name>");
                    return true;
                }

                showGiveawayInfo(player, args[1]);
                return true;

            case "end":
                if (!player.hasPermission("giveawayz.admin")) {
                    player.sendMessage(ChatColor.RED + "You don't have permission to end giveaways!");
                    return true;
                }

                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /giveawayz end <name>");
                    return true;
                }

                endGiveaway(player, args[1], true);
                return true;

            case "cancel":
                if (!player.hasPermission("giveawayz.admin")) {
                    player.sendMessage(ChatColor.RED + "You don't have permission to cancel giveaways!");
                    return true;
                }

                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /giveawayz cancel <name>");
                    return true;
                }

                cancelGiveaway(player, args[1]);
                return true;

            default:
                sendHelpMessage(player);
                return true;
        }
    }

    private void sendHelpMessage(Player player) {
        player.sendMessage(ChatColor.GREEN + "=== GiveawayZ Commands ===");
        player.sendMessage(ChatColor.YELLOW + "/giveawayz create <name> <winners> <duration> <cost/free> [schedule] " +
                ChatColor.WHITE + "- Create a giveaway");
        player.sendMessage(ChatColor.YELLOW + "/giveawayz enter <name> " +
                ChatColor.WHITE + "- Enter a giveaway");
        player.sendMessage(ChatColor.YELLOW + "/giveawayz list " +
                ChatColor.WHITE + "- List all active giveaways");
        player.sendMessage(ChatColor.YELLOW + "/giveawayz info <name> " +
                ChatColor.WHITE + "- Show info about a giveaway");

        if (player.hasPermission("giveawayz.admin")) {
            player.sendMessage(ChatColor.YELLOW + "/giveawayz end <name> " +
                    ChatColor.WHITE + "- End a giveaway and pick winners");
            player.sendMessage(ChatColor.YELLOW + "/giveawayz cancel <name> " +
                    ChatColor.WHITE + "- Cancel a giveaway");
        }
    }

    private long parseDuration(String duration) {
        long amount = Long.parseLong(duration.substring(0, duration.length() - 1));
        char unit = duration.charAt(duration.length() - 1);

        switch (unit) {
            case 's': // seconds
                return amount * 1000;
            case 'm': // minutes
                return amount * 60 * 1000;
            case 'h': // hours
                return amount * 60 * 60 * 1000;
            case 'd': // days
                // The arithmetic is done in long because amount is a long, so large counts such as
                // "30d" (2,592,000,000 ms) don't overflow int.
                return amount * 24 * 60 * 60 * 1000;
            case 'w': // weeks
                return amount * 7 * 24 * 60 * 60 * 1000;
            default:
                return amount; // unknown unit: value taken as milliseconds
        }
    }

    private void createGiveaway(Player player, String name, int winners, long duration, double cost, ItemStack item, String schedule) {
        // The name check runs before the new giveaway is put in the map, so a live giveaway is
        // never replaced by another one with the same name.
        if (activeGiveaways.containsKey(name)) {
            player.sendMessage(ChatColor.RED + "A giveaway with this name already exists!");
            return;
        }

        // giveaways.yml nests paths at each dot, so a dotted name could not be loaded again.
        if (name.contains(".")) {
            player.sendMessage(ChatColor.RED + "A giveaway name can't contain a dot!");
            return;
        }

        // The end time is an absolute wall-clock value in ms, not a delay. This lets it be saved
        // and turned back into time left after a restart.
        long endTime = System.currentTimeMillis() + duration;

        Giveaway giveaway = new Giveaway(name, winners, endTime, cost, item, player.getName(), schedule);
        activeGiveaways.put(name, giveaway);

        // Schedule giveaway end
        new BukkitRunnable() {
            // Runs once on the main thread after duration/50 ticks, since a tick is 50 ms at 20
            // ticks per second. For example, "10m" gives 600,000 ms and 12,000 ticks. Durations
            // under 50 ms round down to 0 ticks and end on the next tick.
            @Override
            public void run() {
                // The identity check skips ending a giveaway that was already ended or cancelled by
                // hand before the timer fired, and a newer giveaway or round under the same name.
                if (activeGiveaways.get(name) == giveaway) {
                    // A null player with manual false means no one gets the "not found" or "no
                    // participants" reply; only the broadcasts go out.
                    endGiveaway(null, name, false);
                }
            }
        }.runTaskLater(this, duration / 50); // Convert to ticks

        // Save to file
        saveGiveaways();

        // Announce giveaway
        player.sendMessage(ChatColor.GREEN + "Giveaway " + name + " created successfully!");
        Bukkit.broadcastMessage(ChatColor.GOLD + "[GiveawayZ] " + ChatColor.GREEN +
                "A new giveaway '" + name + "' has started! Type '/giveawayz enter " + name + "' to participate!");
    }

    /**
     * Players are stored by name and not by UUID. Entry only needs a live giveaway with that exact
     * name, and there is no check here on the end time.
     */
    private void enterGiveaway(Player player, String name) {
        Giveaway giveaway = activeGiveaways.get(name);

        if (giveaway == null) {
            player.sendMessage(ChatColor.RED + "Giveaway not found!");
            return;
        }

        // One entry per name is allowed. This keeps the winner draw's list free of duplicates and
        // stops a player from being charged twice.
        if (giveaway.hasParticipant(player.getName())) {
            player.sendMessage(ChatColor.RED + "You are already participating in this giveaway!");
            return;
        }

        // Check if this is a paid giveaway
        if (giveaway.getCost() > 0) {
            // Check that Vault and an economy registered with it are available
            if (getServer().getPluginManager().getPlugin("Vault") == null
                    || getServer().getServicesManager().getRegistration(Economy.class) == null) {
                // On this path the player is neither charged nor added. The same happens when the
                // balance is too low below.
                player.sendMessage(ChatColor.RED + "Economy plugin not found, but this giveaway requires an entry fee!");
                return;
            }

            // Get the economy service
            Economy economy = getServer().getServicesManager().getRegistration(Economy.class).getProvider();

            // The balance is compared against the full cost before any money is withdrawn, so a
            // player who cannot pay loses nothing.
            if (economy.getBalance(player) < giveaway.getCost()) {
                player.sendMessage(ChatColor.RED + "You don't have enough money to enter this giveaway! Cost: " + giveaway.getCost());
                return;
            }

            economy.withdrawPlayer(player, giveaway.getCost());
            player.sendMessage(ChatColor.YELLOW + "You have been charged " + giveaway.getCost() + " to enter the giveaway.");
        }

        // The player is added only after the charge, and the save right after makes the entry
        // survive a restart.
        giveaway.addParticipant(player.getName());
        saveGiveaways();

        player.sendMessage(ChatColor.GREEN + "You have successfully entered the giveaway '" + name + "'!");
    }

    private void listGiveaways(Player player) {
        if (activeGiveaways.isEmpty()) {
            player.sendMessage(ChatColor.YELLOW + "There are no active giveaways at the moment.");
            return;
        }

        player.sendMessage(ChatColor.GREEN + "=== Active Giveaways ===");
        for (Map.Entry<String, Giveaway> entry : activeGiveaways.entrySet()) {
            Giveaway giveaway = entry.getValue();
            // This goes negative when the end time has passed but the end timer has not yet run;
            // formatTime shows that as "ended".
            long timeLeft = giveaway.getEndTime() - System.currentTimeMillis();

            String message = ChatColor.YELLOW + entry.getKey() + ": " + ChatColor.WHITE +
                    giveaway.getParticipants().size() + " participants, " +
                    formatTime(timeLeft) + " left";

            player.sendMessage(message);
        }
    }

    private void showGiveawayInfo(Player player, String name) {
        Giveaway giveaway = activeGiveaways.get(name);

        if (giveaway == null) {
            player.sendMessage(ChatColor.RED + "Giveaway not found!");
            return;
        }

        player.sendMessage(ChatColor.GREEN + "=== Giveaway '" + name + "' ===");
        // The material name is always shown. The display name is added in brackets only when the
        // item has meta with a display name.
        player.sendMessage(ChatColor.YELLOW + "Item: " + ChatColor.WHITE +
                giveaway.getItem().getType() +
                (giveaway.getItem().hasItemMeta() && giveaway.getItem().getItemMeta().hasDisplayName() ?
                        " (" + giveaway.getItem().getItemMeta().getDisplayName() + ")" : ""));
        player.sendMessage(ChatColor.YELLOW + "Winners: " + ChatColor.WHITE + giveaway.getWinners());
        player.sendMessage(ChatColor.YELLOW + "Creator: " + ChatColor.WHITE + giveaway.getCreator());
        // A cost of zero or below prints "Free", which matches the cases where enterGiveaway does
        // not charge.
        player.sendMessage(ChatColor.YELLOW + "Cost to enter: " + ChatColor.WHITE +
                (giveaway.getCost() > 0 ? giveaway.getCost() : "Free"));
        player.sendMessage(ChatColor.YELLOW + "Participants: " + ChatColor.WHITE + giveaway.getParticipants().size());
        player.sendMessage(ChatColor.YELLOW + "Time left: " + ChatColor.WHITE + formatTime(giveaway.getEndTime() - System.currentTimeMillis()));

        if (!giveaway.getSchedule().equals("none")) {
            player.sendMessage(ChatColor.YELLOW + "Schedule: " + ChatColor.WHITE + giveaway.getSchedule());
        }

        // Only admins see every participant name. Others see just the count printed above.
        if (player.hasPermission("giveawayz.admin")) {
            player.sendMessage(ChatColor.YELLOW + "Participants: " + ChatColor.WHITE +
                    String.join(", ", giveaway.getParticipants()));
        }
    }

    /**
     * Called by the end command with the admin and manual true, and by timers with null and false.
     * It draws winners, hands out prizes, then either removes the giveaway or starts a new round.
     * In every case it saves the map before returning.
     */
    private void endGiveaway(Player player, String name, boolean manual) {
        Giveaway giveaway = activeGiveaways.get(name);

        if (giveaway == null) {
            if (player != null) {
                player.sendMessage(ChatColor.RED + "Giveaway not found!");
            }
            return;
        }

        List<String> participants = giveaway.getParticipants();

        // With no participants nobody wins, but a scheduled giveaway still gets a new round. An
        // unscheduled one is dropped.
        if (participants.isEmpty()) {
            Bukkit.broadcastMessage(ChatColor.GOLD + "[GiveawayZ] " + ChatColor.YELLOW +
                    "Giveaway '" + name + "' has ended, but there were no participants!");

            if (manual && player != null) {
                player.sendMessage(ChatColor.RED + "There were no participants in this giveaway!");
            }

            // If it's a scheduled giveaway, reschedule it
            if (!giveaway.getSchedule().equals("none")) {
                rescheduleGiveaway(giveaway);
            } else {
                activeGiveaways.remove(name);
            }

            saveGiveaways();
            return;
        }

        // Select winners
        int winnersCount = Math.min(giveaway.getWinners(), participants.size());
        // The winner count is capped at the number of entrants so the loop below can finish. For
        // example, 3 winners with 2 entrants draws both of them.
        List<String> winners = new ArrayList<>();

        // Draws a random index and skips names already picked, so all winners are distinct. The
        // loop ends only when enough distinct names exist, which hasParticipant keeps true by
        // refusing repeat entries.
        while (winners.size() < winnersCount) {
            int randomIndex = ThreadLocalRandom.current().nextInt(participants.size());
            String winner = participants.get(randomIndex);

            if (!winners.contains(winner)) {
                winners.add(winner);
            }
        }

        // Announce winners
        Bukkit.broadcastMessage(ChatColor.GOLD + "[GiveawayZ] " + ChatColor.GREEN +
                "Giveaway '" + name + "' has ended!");
        Bukkit.broadcastMessage(ChatColor.GOLD + "[GiveawayZ] " + ChatColor.GREEN +
                "Winners: " + String.join(", ", winners));

        // Give prizes to winners
        for (String winnerName : winners) {
            // Lookup is by exact name, so a winner who is offline gets the prize stored to a file
            // instead of going to an online player whose name merely starts with it.
            Player winnerPlayer = Bukkit.getPlayerExact(winnerName);

            // Each winner gets a fresh clone, so the stored item stays whole for later winners and
            // for a rescheduled round.
            if (winnerPlayer != null && winnerPlayer.isOnline()) {
                giveItem(winnerPlayer, giveaway.getItem().clone());
                winnerPlayer.sendMessage(ChatColor.GOLD + "[GiveawayZ] " + ChatColor.GREEN +
                        "Congratulations! You won the giveaway '" + name + "'!");
            } else {
                // Store item for offline player
                storeOfflinePrize(winnerName, giveaway.getItem().clone(), name);
            }
        }

        // Remove or reschedule the giveaway
        if (!giveaway.getSchedule().equals("none")) {
            // Prizes are given out before the entry is replaced or removed, so the giveaway and
            // its item are still valid while they are handed out.
            rescheduleGiveaway(giveaway);
        } else {
            activeGiveaways.remove(name);
        }

        saveGiveaways();
    }

    /**
     * Builds a new round with the same name, item, cost, winner count and schedule, but an empty
     * participant list, and puts it in place of the old one in the map. Its end time is counted
     * from now, not from a fixed time of day. For example, a daily round that ends at noon gets a
     * new round ending at noon the next day, open for entries at once. The caller saves the map
     * afterwards.
     */
    private void rescheduleGiveaway(Giveaway giveaway) {
        // Calculate next occurrence based on schedule
        String schedule = giveaway.getSchedule();
        // Zero works as a "no known schedule" marker, because any real end time is far above it.
        long nextEndTime = 0;

        if (schedule.equals("daily")) {
            // The value 24*60*60*1000 = 86,400,000 ms fits in an int. The weekly value,
            // 604,800,000, also fits.
            nextEndTime = System.currentTimeMillis() + (24 * 60 * 60 * 1000);
        } else if (schedule.equals("weekly")) {
            nextEndTime = System.currentTimeMillis() + (7 * 24 * 60 * 60 * 1000);
        } else if (schedule.equals("monthly")) {
            // The 30L keeps the math in long, because 30 days is 2,592,000,000 ms, which is above
            // the int limit of 2,147,483,647.
            nextEndTime = System.currentTimeMillis() + (30L * 24 * 60 * 60 * 1000);
        }

        // An unrecognised schedule leaves nextEndTime at 0, and in that case the giveaway is
        // removed, so it ends once.
        if (nextEndTime > 0) {
            Giveaway newGiveaway = new Giveaway(
                    giveaway.getName(),
                    giveaway.getWinners(),
                    nextEndTime,
                    giveaway.getCost(),
                    giveaway.getItem().clone(),
                    giveaway.getCreator(),
                    giveaway.getSchedule()
            );

            // Putting the new object in the map makes the old round's timer fail its identity
            // check, if that timer is still pending.
            activeGiveaways.put(giveaway.getName(), newGiveaway);

            // Schedule the end
            long delay = nextEndTime - System.currentTimeMillis();
            // The delay is nearly the full period. A daily round waits about 86,400,000 / 50 =
            // 1,728,000 ticks.
            new BukkitRunnable() {
                @Override
                public void run() {
                    if (activeGiveaways.get(giveaway.getName()) == newGiveaway) {
                        endGiveaway(null, giveaway.getName(), false);
                    }
                }
            }.runTaskLater(this, delay / 50);

            Bukkit.broadcastMessage(ChatColor.GOLD + "[GiveawayZ] " + ChatColor.GREEN +
                    "Giveaway '" + giveaway.getName() + "' has been rescheduled!");
        } else {
            // This removal is what makes an unknown schedule word end the giveaway once.
            activeGiveaways.remove(giveaway.getName());
        }
    }

    /**
     * Cancelling removes the giveaway without drawing winners. No item or entry fee is handed back
     * here.
     */
    private void cancelGiveaway(Player player, String name) {
        Giveaway giveaway = activeGiveaways.get(name);

        if (giveaway == null) {
            player.sendMessage(ChatColor.RED + "Giveaway not found!");
            return;
        }

        // Once the giveaway is removed, its pending end timer finds no match and does nothing.
        activeGiveaways.remove(name);
        saveGiveaways();

        player.sendMessage(ChatColor.GREEN + "Giveaway '" + name + "' has been cancelled!");
        Bukkit.broadcastMessage(ChatColor.GOLD + "[GiveawayZ] " + ChatColor.YELLOW +
                "Giveaway '" + name + "' has been cancelled by an admin.");
    }

    /**
     * addItem returns the stacks that did not fit, keyed by argument position. Those stacks are
     * dropped as item entities at the player's location.
     */
    private void giveItem(Player player, ItemStack item) {
        // Add to inventory; anything that doesn't fit is returned
        HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(item);

        // If inventory is full, drop remaining items
        if (!leftover.isEmpty()) {
            for (ItemStack stack : leftover.values()) {
                player.getWorld().dropItem(player.getLocation(), stack);
            }

            player.sendMessage(ChatColor.YELLOW + "Your inventory was full, so some items were dropped at your feet!");
        }
    }

    /**
     * Adds one prize to the "prizes" list in <data folder>/players/<name>.yml. Each entry holds
     * the giveaway name, the item in serialized map form and the time in ms. Each call loads, adds
     * to and rewrites the whole file, so several wins pile up in the list.
     */
    private void storeOfflinePrize(String playerName, ItemStack item, String giveawayName) {
        // Create a file to store prizes for offline players
        File playerFile = new File(getDataFolder() + "/players", playerName + ".yml");
        FileConfiguration playerConfig;

        // mkdirs creates the players folder the first time any prize is stored.
        if (!playerFile.exists()) {
            playerFile.getParentFile().mkdirs();
            playerConfig = new YamlConfiguration();
        } else {
            playerConfig = YamlConfiguration.loadConfiguration(playerFile);
        }

        // Add prize to player's list
        List<Map<?, ?>> prizes = playerConfig.getMapList("prizes");
        if (prizes == null) {
            prizes = new ArrayList<>();
        }

        Map<String, Object> prize = new HashMap<>();
        prize.put("giveaway", giveawayName);
        // serialize() gives a plain map that YAML can store. It is the same form that
        // ItemStack.deserialize reads elsewhere in this class.
        prize.put("item", item.serialize());
        prize.put("timestamp", System.currentTimeMillis());

        prizes.add(prize);
        playerConfig.set("prizes", prizes);

        try {
            // A failed write is only logged. The prize is not kept anywhere else and the save is
            // not tried again.
            playerConfig.save(playerFile);
        } catch (IOException e) {
            getLogger().severe("Failed to save offline prize for player " + playerName);
            e.printStackTrace();
        }
    }

    /**
     * Shows the two largest units, cut down to whole numbers. For example, 90,061,000 ms gives
     * 90,061 s, 1,501 min, 25 h and 1 d, so the result is "1d 1h". Anything under a second shows
     * as "0s".
     */
    private String formatTime(long milliseconds) {
        if (milliseconds < 0) return "ended";

        long seconds = milliseconds / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;

        if (days > 0) {
            return days + "d " + (hours % 24) + "h";
        } else if (hours > 0) {
            return hours + "h " + (minutes % 60) + "m";
        } else if (minutes > 0) {
            return minutes + "m " + (seconds % 60) + "s";
        } else {
            return seconds + "s";
        }
    }

    /**
     * Runs once on enable. It clears the map, then rebuilds one Giveaway for each key under
     * "giveaways", using the key as the name, and gives each a new end timer based on its saved
     * end time.
     */
    private void loadGiveaways() {
        activeGiveaways.clear();

        if (giveawaysConfig.contains("giveaways")) {
            for (String name : giveawaysConfig.getConfigurationSection("giveaways").getKeys(false)) {
                String path = "giveaways." + name + ".";

                int winners = giveawaysConfig.getInt(path + "winners");
                long endTime = giveawaysConfig.getLong(path + "endTime");
                double cost = giveawaysConfig.getDouble(path + "cost");
                String creator = giveawaysConfig.getString(path + "creator");
                // The item was saved as a map, but once read back from YAML it is a nested
                // section. Its values are taken out again as a map for deserialize.
                ItemStack item = ItemStack.deserialize(giveawaysConfig.getConfigurationSection(path + "item").getValues(false));
                // An entry with no schedule key is read as a one-time giveaway.
                String schedule = giveawaysConfig.getString(path + "schedule", "none");

                Giveaway giveaway = new Giveaway(name, winners, endTime, cost, item, creator, schedule);

                // Load participants
                List<String> participants = giveawaysConfig.getStringList(path + "participants");
                // Participants go back in through addParticipant in saved order. Whatever the file
                // holds is taken as it is, without the duplicate check that enterGiveaway makes.
                for (String participant : participants) {
                    giveaway.addParticipant(participant);
                }

                activeGiveaways.put(name, giveaway);

                // Reschedule end task for active giveaways
                long timeLeft = endTime - System.currentTimeMillis();
                // Giveaways already past their end time end on the next tick.
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        if (activeGiveaways.get(name) == giveaway) {
                            endGiveaway(null, name, false);
                        }
                    }
                }.runTaskLater(this, Math.max(timeLeft, 0) / 50);
            }
        }
    }

    /**
     * Clearing the whole section first means removed giveaways disappear from the file. Each call
     * then writes every live entry and the full file to disk on the main thread.
     */
    private void saveGiveaways() {
        giveawaysConfig.set("giveaways", null);

        for (Map.Entry<String, Giveaway> entry : activeGiveaways.entrySet()) {
            String name = entry.getKey();
            Giveaway giveaway = entry.getValue();

            String path = "giveaways." + name + ".";

            giveawaysConfig.set(path + "winners", giveaway.getWinners());
            giveawaysConfig.set(path + "endTime", giveaway.getEndTime());
            giveawaysConfig.set(path + "cost", giveaway.getCost());
            giveawaysConfig.set(path + "creator", giveaway.getCreator());
            giveawaysConfig.set(path + "item", giveaway.getItem().serialize());
            // The participant list is written as a YAML list of names, which getStringList reads
            // back on load.
            giveawaysConfig.set(path + "participants", giveaway.getParticipants());
            giveawaysConfig.set(path + "schedule", giveaway.getSchedule());
        }

        try {
            giveawaysConfig.save(giveawaysFile);
        } catch (IOException e) {
            getLogger().severe("Failed to save giveaways data!");
            e.printStackTrace();
        }
    }

    /**
     * At 20 ticks per second, 1,200 ticks is the first delay and 72,000 ticks is the hourly
     * period.
     */
    private void startScheduledGiveaways() {
        // First check after one minute, then every hour
        new BukkitRunnable() {
            @Override
            public void run() {
                checkScheduledGiveaways();
            }
        }.runTaskTimer(this, 20 * 60, 20 * 60 * 60); // Check every hour
    }

    /**
     * Reads the "scheduled-giveaways" section of config.yml. It starts a giveaway for each entry
     * that is not already live and whose last run is at least one period ago. A started giveaway
     * keeps its schedule word, so when it ends rescheduleGiveaway keeps a round under that name.
     * While that round is live, this check skips the entry.
     */
    private void checkScheduledGiveaways() {
        // Check if any scheduled giveaways need to start
        if (getConfig().contains("scheduled-giveaways")) {
            for (String name : getConfig().getConfigurationSection("scheduled-giveaways").getKeys(false)) {
                String path = "scheduled-giveaways." + name + ".";

                // Check if this giveaway is already active
                if (activeGiveaways.containsKey(name)) {
                    continue;
                }

                // Check if it's time to start
                String schedule = getConfig().getString(path + "schedule");
                // last-run is kept as a string of epoch ms. If it is missing, the value is 0,
                // which makes any known schedule start on the first check.
                String lastRunStr = getConfig().getString(path + "last-run");
                long lastRun = lastRunStr != null ? Long.parseLong(lastRunStr) : 0;
                long currentTime = System.currentTimeMillis();

                boolean shouldStart = false;

                if (schedule.equals("daily")) {
                    // A daily entry needs 86,400,000 ms since its last run. An unknown schedule
                    // word never starts.
                    shouldStart = (currentTime - lastRun) >= 24 * 60 * 60 * 1000;
                } else if (schedule.equals("weekly")) {
                    shouldStart = (currentTime - lastRun) >= 7 * 24 * 60 * 60 * 1000;
                } else if (schedule.equals("monthly")) {
                    shouldStart = (currentTime - lastRun) >= 30L * 24 * 60 * 60 * 1000;
                }

                if (shouldStart) {
                    // Create the scheduled giveaway
                    int winners = getConfig().getInt(path + "winners");
                    // Uses the same duration format as the create command, for example "2h" =
                    // 7,200,000 ms.
                    long duration = parseDuration(getConfig().getString(path + "duration"));
                    double cost = getConfig().getDouble(path + "cost");
                    ItemStack item = ItemStack.deserialize(getConfig().getConfigurationSection(path + "item").getValues(false));

                    long endTime = System.currentTimeMillis() + duration;
                    Giveaway giveaway = new Giveaway(name, winners, endTime, cost, item, "Server", schedule);

                    activeGiveaways.put(name, giveaway);

                    // Update last run time
                    getConfig().set(path + "last-run", String.valueOf(currentTime));
                    // Saving last-run to config.yml keeps a restart from starting the same entry
                    // again before its period has passed.
                    saveConfig();

                    // Schedule giveaway end
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            if (activeGiveaways.get(name) == giveaway) {
                                endGiveaway(null, name, false);
                            }
                        }
                    }.runTaskLater(this, duration / 50);

                    // Save and announce
                    saveGiveaways();
                    Bukkit.broadcastMessage(ChatColor.GOLD + "[GiveawayZ] " + ChatColor.GREEN +
                            "A scheduled giveaway '" + name + "' has started! Type '/giveawayz enter " + name + "' to participate!");
                }
            }
        }
    }

    /**
     * Holds one round of a giveaway. Every field but the participant list is fixed once built, so
     * changing settings means building a new object, as rescheduleGiveaway does.
     */
    public class Giveaway {
        private final String name;
        private final int winners;
        private final long endTime;
        private final double cost;
        private final ItemStack item;
        private final String creator;
        private final String schedule;
        /**
         * Keeps names in order of entry. This class does not block duplicates; callers check
         * hasParticipant first.
         */
        private final List<String> participants;

        /**
         * The item is stored as passed in. Every caller in this class passes a clone or a newly
         * deserialized stack, so no other code holds it.
         */
        public Giveaway(String name, int winners, long endTime, double cost, ItemStack item, String creator, String schedule) {
            this.name = name;
            this.winners = winners;
            this.endTime = endTime;
            this.cost = cost;
            this.item = item;
            this.creator = creator;
            this.schedule = schedule;
            this.participants = new ArrayList<>();
        }

        public String getName() {
            return name;
        }

        public int getWinners() {
            return winners;
        }

        public long getEndTime() {
            return endTime;
        }

        public double getCost() {
            return cost;
        }

        public ItemStack getItem() {
            return item;
        }

        public String getCreator() {
            return creator;
        }

        public String getSchedule() {
            return schedule;
        }

        /**
         * Returns the live list, not a copy. The winner draw, the save and the display code all
         * read the same list that addParticipant adds to.
         */
        public List<String> getParticipants() {
            return participants;
        }

        public void addParticipant(String player) {
            participants.add(player);
        }

        /**
         * Uses String.equals, so the match is exact and case-sensitive.
         */
        public boolean hasParticipant(String player) {
            return participants.contains(player);
        }
    }
}
