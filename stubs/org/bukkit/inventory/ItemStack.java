package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Stand-in for Bukkit's item stack: a type, an amount and an optional display name. serialize()
 * and deserialize() round-trip them under the keys type, amount and display-name.
 */
public class ItemStack {
    private final Material type;
    private int amount;
    private final String displayName;

    public ItemStack(Material type, int amount) {
        this(type, amount, null);
    }

    private ItemStack(Material type, int amount, String displayName) {
        this.type = type;
        this.amount = amount;
        this.displayName = displayName;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean hasItemMeta() {
        return displayName != null;
    }

    public ItemMeta getItemMeta() {
        return new ItemMeta(displayName);
    }

    /** Items of one type and name stack together. */
    public boolean isSimilar(ItemStack other) {
        return type.equals(other.type) && Objects.equals(displayName, other.displayName);
    }

    @Override
    public ItemStack clone() {
        return new ItemStack(type, amount, displayName);
    }

    /**
     * Bukkit leaves out an amount of 1 and keeps the name under meta; here the amount is always
     * written and display-name sits beside it.
     */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.toString());
        map.put("amount", amount);
        if (displayName != null) {
            map.put("display-name", displayName);
        }
        return map;
    }

    /** The amount is 1 when the map has none. */
    public static ItemStack deserialize(Map<String, Object> map) {
        Object amount = map.get("amount");
        return new ItemStack(new Material((String) map.get("type")),
                amount != null ? ((Number) amount).intValue() : 1, (String) map.get("display-name"));
    }

    @Override
    public String toString() {
        return amount + " " + type + (displayName != null ? " (" + displayName + ")" : "");
    }
}
