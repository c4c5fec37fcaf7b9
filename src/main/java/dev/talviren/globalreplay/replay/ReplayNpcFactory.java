/*
 * Chooses how replay NPCs are built: a packet-based fake player when a PacketEvents plugin is
 * enabled, otherwise an armor stand marker. The choice is cached in packetEventsAvailable. It is
 * set at construction and by reloadAvailability, and cleared after a failed packet spawn until the
 * next reload.
 */
package dev.talviren.globalreplay.replay;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class ReplayNpcFactory {
    private final JavaPlugin plugin;
    private boolean packetEventsAvailable;

    public ReplayNpcFactory(JavaPlugin plugin) {
        this.plugin = plugin;
        reloadAvailability();
    }

    public void reloadAvailability() {
        PluginManager plugins = plugin.getServer().getPluginManager();
        // Both spellings of the plugin name are checked.
        packetEventsAvailable = plugins.isPluginEnabled("packetevents") || plugins.isPluginEnabled("PacketEvents");
        if (packetEventsAvailable) {
            plugin.getLogger().info("PacketEvents detected; replay NPCs will use client-side fake players.");
        } else {
            plugin.getLogger().warning("PacketEvents is not installed; replay NPCs will use ArmorStand fallback markers.");
        }
    }

    public ReplayNpc spawn(Player viewer, UUID playerId, String playerName, String displayName, List<SkinTextures> textures, Location location) {
        if (packetEventsAvailable) {
            // LinkageError covers PacketEvents classes that cannot be loaded. Any caught failure
            // disables the packet path for later spawns too, until reloadAvailability runs again.
            try {
                return PacketEventsReplayNpc.spawn(plugin, viewer, playerId, playerName, displayName, textures, location);
            } catch (LinkageError | RuntimeException exception) {
                packetEventsAvailable = false;
                plugin.getLogger().warning(
                    "PacketEvents replay NPC failed; falling back to ArmorStand markers: " + exception.getMessage());
            }
        }
        // The fallback receives no viewer or textures, so its marker is a world entity rather than
        // a per-viewer one.
        return ArmorStandReplayNpc.spawn(plugin, playerId, playerName, displayName, location);
    }
}
