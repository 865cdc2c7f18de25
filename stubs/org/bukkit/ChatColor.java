package org.bukkit;

/**
 * Stand-in for Bukkit's chat colours, the ones used here: each prints as its colour code.
 */
public enum ChatColor {
    GREEN('a'), RED('c'), YELLOW('e'), GOLD('6'), WHITE('f');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
