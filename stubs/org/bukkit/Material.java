package org.bukkit;

/**
 * Stand-in for Bukkit's item types: any item name, in capitals; AIR is air.
 */
public record Material(String name) {
    public static final Material AIR = new Material("AIR");

    /**
     * Any name is accepted, unlike Bukkit's Material enum, which has no constant for an unknown
     * name.
     */
    public Material {
        name = name.toUpperCase();
    }

    public boolean isAir() {
        return name.equals("AIR");
    }

    @Override
    public String toString() {
        return name;
    }
}
