package org.bukkit.inventory.meta;

/**
 * Stand-in for an item's extra data; here only its display name.
 */
public class ItemMeta {
    /**
     * Fixed once made here; Bukkit's ItemMeta can change it with setDisplayName.
     */
    private final String displayName;

    public ItemMeta(String displayName) {
        this.displayName = displayName;
    }

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public String getDisplayName() {
        return displayName;
    }
}
