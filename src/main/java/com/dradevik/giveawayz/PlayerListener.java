/*
 * Delivers giveaway prizes stored for a player in a per-player YAML file under the plugin data
 * folder's players directory, two seconds after the player joins. Each stored entry holds a
 * giveaway name, a serialized item and a millisecond timestamp. Expired entries are dropped and
 * the rest go into the inventory. Entries that did not fully fit are kept with the leftover
 * amount, and the file is rewritten, or deleted once nothing remains.
 */
package com.dradevik.giveawayz;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class PlayerListener implements Listener {
    /**
     * Supplies the data folder, the config, the logger and the owner for the scheduled task.
     */
    private final GiveawayZ plugin;

    public PlayerListener(GiveawayZ plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        
        // Check for offline prizes after a short delay
        new BukkitRunnable() {
            @Override
            public void run() {
                // The task runs two seconds after join (40 ticks at 20 per second). A player who
                // left meanwhile gets the prizes on the next join.
                if (player.isOnline()) {
                    checkOfflinePrizes(player);
                }
            }
        }.runTaskLater(plugin, 40L); // 2 seconds after join
    }

    /**
     * The file is found by player name, so a renamed player will not see prizes stored under the
     * old name.
     */
    private void checkOfflinePrizes(Player player) {
        File playerFile = new File(plugin.getDataFolder() + "/players", player.getName() + ".yml");
        if (!playerFile.exists()) {
            return;
        }

        FileConfiguration playerConfig = YamlConfiguration.loadConfiguration(playerFile);
        List<Map<?, ?>> prizes = playerConfig.getMapList("prizes");
        
        // With no stored entries, the method returns before the file is rewritten.
        if (prizes == null || prizes.isEmpty()) {
            return;
        }

        // This count covers every stored entry, including expired ones that are skipped below.
        player.sendMessage(ChatColor.GOLD + "[GiveawayZ] " + ChatColor.GREEN + 
            "You have " + prizes.size() + " unclaimed prize(s)!");

        List<Map<?, ?>> remainingPrizes = new ArrayList<>();
        int prizeCount = 0;

        for (Map<?, ?> prizeMap : prizes) {
            String giveawayName = (String) prizeMap.get("giveaway");
            Map<String, Object> serializedItem = (Map<String, Object>) prizeMap.get("item");
            long timestamp = (long) prizeMap.get("timestamp");
            
            // Check if prize is expired
            long expiryDays = plugin.getConfig().getLong("settings.prize-expiry-days", 30);
            // expiryDays is a long, so the product stays in long arithmetic; for example, 30 days
            // gives 2,592,000,000 ms.
            long expiryTime = timestamp + (expiryDays * 24 * 60 * 60 * 1000); // Convert days to milliseconds
            if (System.currentTimeMillis() > expiryTime) {
                // Skipped entries are not added to remainingPrizes, so they disappear when the
                // file is saved.
                continue;
            }
            
            // Try to deserialize the ItemStack
            ItemStack item = ItemStack.deserialize(serializedItem);
            // addItem returns what did not fit, keyed by argument index; with one item, that is
            // index 0.
            HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(item);
            
            if (leftover.isEmpty()) {
                // Successfully added to inventory
                player.sendMessage(ChatColor.GOLD + "[GiveawayZ] " + ChatColor.GREEN + 
                    "You received your prize from giveaway '" + giveawayName + "'!");
                prizeCount++;
            } else {
                // Inventory is full, keep what did not fit in storage
                Map<String, Object> remainingPrize = new HashMap<>((Map<String, Object>) prizeMap);
                remainingPrize.put("item", leftover.get(0).serialize());
                remainingPrizes.add(remainingPrize);
                player.sendMessage(ChatColor.GOLD + "[GiveawayZ] " + ChatColor.YELLOW + 
                    "Your inventory is full! Make space to receive all your prizes.");
            }
        }

        // Only entries that fit completely are counted.
        if (prizeCount > 0) {
            player.sendMessage(ChatColor.GOLD + "[GiveawayZ] " + ChatColor.GREEN + 
                "You have received " + prizeCount + " prize(s)!");
        }

        // Update the player's file
        playerConfig.set("prizes", remainingPrizes);
        try {
            playerConfig.save(playerFile);
            if (remainingPrizes.isEmpty()) {
                // The file is deleted only after a successful save, and the next join returns
                // early at the exists check.
                playerFile.delete(); // Delete file if no prizes remain
            }
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save player data for " + player.getName());
            e.printStackTrace();
        }
    }
}
