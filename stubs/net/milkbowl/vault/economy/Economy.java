package net.milkbowl.vault.economy;

import org.bukkit.entity.Player;

/**
 * Stand-in for Vault's economy service, with the two members that GiveawayZ calls.
 */
public interface Economy {

    double getBalance(Player player);

    /**
     * Returns nothing here, unlike Vault, where a withdrawal returns an EconomyResponse.
     */
    void withdrawPlayer(Player player, double amount);
}
