/*
 * Shows a replayed player as a real server-side armor stand instead of per-viewer packets, so the
 * marker exists for every player in that world. spawn configures the stand once and wraps it.
 * update moves it and remove deletes the entity. The hand, item, container and consume actions are
 * accepted but change nothing.
 */
package dev.talviren.globalreplay.replay;

import dev.talviren.globalreplay.exclusion.ExclusionService;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;

public final class ArmorStandReplayNpc implements ReplayNpc {
    private final UUID playerId;
    private final String playerName;
    private final ArmorStand marker;

    private ArmorStandReplayNpc(UUID playerId, String playerName, ArmorStand marker) {
        this.playerId = playerId;
        this.playerName = playerName;
        this.marker = marker;
    }

    public static ArmorStandReplayNpc spawn(JavaPlugin plugin, UUID playerId, String playerName, String displayName, Location location) {
        // The cast relies on spawnEntity returning an ArmorStand for ARMOR_STAND, and the location
        // must have a world.
        ArmorStand stand = (ArmorStand) location.getWorld().spawnEntity(location, EntityType.ARMOR_STAND);
        stand.setMetadata(ExclusionService.REPLAY_NPC_METADATA, new FixedMetadataValue(plugin, true));
        // A null or blank display name falls back to the recorded player name. For example,
        // displayName "" with playerName "p1" shows "p1".
        stand.setCustomName(displayName == null || displayName.isBlank() ? playerName : displayName);
        // The settings below make the stand an invisible, immobile, silent marker whose only
        // visible part is its name tag.
        stand.setCustomNameVisible(true);
        stand.setGravity(false);
        stand.setInvulnerable(true);
        stand.setSilent(true);
        stand.setVisible(false);
        stand.setMarker(true);
        return new ArmorStandReplayNpc(playerId, playerName, stand);
    }

    @Override public UUID playerId() { return playerId; }
    @Override public String playerName() { return playerName; }
    @Override public Location location() { return marker.getLocation(); }
    @Override public void update(String displayName, Location location) {
        marker.teleport(location);
        // Unlike spawn, a blank name here does not reset to the player name: the previous name
        // stays.
        if (displayName != null && !displayName.isBlank()) marker.setCustomName(displayName);
    }
    /**
     * These actions are accepted but have no effect on the armor stand.
     */
    @Override public void swingHand(boolean offHand) {}
    @Override public void setHeldItem(String itemType, boolean offHand) {}
    @Override public void pickupItem(String itemType, int amount) {}
    @Override public void dropItem(String itemType, int amount) {}
    @Override public void interactContainer(boolean open, Location blockLocation, String material) {}
    @Override public void consume(String itemType, boolean offHand) {}
    @Override public void remove() { marker.remove(); }
}
