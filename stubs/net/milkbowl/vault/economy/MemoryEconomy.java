package net.milkbowl.vault.economy;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Player;

/**
 * Stand-in economy behind the Vault stand-in: balances by player name, kept in memory, 0 until set.
 */
public class MemoryEconomy implements Economy {
    private final Map<String, Double> balances = new HashMap<>();

    public void setBalance(String name, double amount) {
        balances.put(name, amount);
    }

    @Override
    public double getBalance(Player player) {
        return balances.getOrDefault(player.getName(), 0.0);
    }

    @Override
    public void withdrawPlayer(Player player, double amount) {
        balances.put(player.getName(), getBalance(player) - amount);
    }
}
