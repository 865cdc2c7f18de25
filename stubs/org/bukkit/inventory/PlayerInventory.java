package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

/**
 * Stand-in for a player's inventory: 36 slots, of which slot 0 is the main hand.
 */
public class PlayerInventory {
    private final ItemStack[] slots = new ItemStack[36];

    /** An empty hand holds an AIR item. */
    public ItemStack getItemInMainHand() {
        return slots[0] != null ? slots[0] : new ItemStack(Material.AIR, 0);
    }

    public void setItemInMainHand(ItemStack item) {
        slots[0] = item;
    }

    public ItemStack[] getContents() {
        return slots.clone();
    }

    /**
     * Tops up stacks of the same item to 64 first, then fills empty slots. Returns what did not
     * fit, keyed by the index of the argument it came from.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int amount = items[i].getAmount();
            for (int pass = 0; pass < 2; pass++) {
                for (int slot = 0; slot < slots.length && amount > 0; slot++) {
                    if (pass == 0 ? slots[slot] != null && slots[slot].isSimilar(items[i]) : slots[slot] == null) {
                        if (slots[slot] == null) {
                            slots[slot] = items[i].clone();
                            slots[slot].setAmount(0);
                        }
                        // Every item stacks to 64 here, unlike Bukkit, which uses the item's own
                        // maximum stack size.
                        int moved = Math.min(amount, 64 - slots[slot].getAmount());
                        slots[slot].setAmount(slots[slot].getAmount() + moved);
                        amount -= moved;
                    }
                }
            }
            if (amount > 0) {
                ItemStack rest = items[i].clone();
                rest.setAmount(amount);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }
}
