package dev.talviren.globalreplay.replay;

import java.util.UUID;

import org.bukkit.Location;

/**
 * One replayed player per instance. Item types are material names, and an implementation may treat
 * any action as a no-op.
 */
public interface ReplayNpc {
    UUID playerId();
    String playerName();
    Location location();
    void update(String displayName, Location location);
    void swingHand(boolean offHand);
    void setHeldItem(String itemType, boolean offHand);
    void pickupItem(String itemType, int amount);
    void dropItem(String itemType, int amount);
    void interactContainer(boolean open, Location blockLocation, String material);
    void consume(String itemType, boolean offHand);
    void remove();
}
