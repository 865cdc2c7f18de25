package org.bukkit;

/**
 * Stand-in for a place in the world; the stand-in server only names it.
 */
public class Location {
    private final String place;

    public Location(String place) {
        this.place = place;
    }

    @Override
    public String toString() {
        return place;
    }
}
