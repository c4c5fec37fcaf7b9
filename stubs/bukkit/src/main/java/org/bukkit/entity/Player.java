// Stand-in for the Bukkit API: an online player, joined in offline mode.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public class Player extends HumanEntity implements CommandSender {
    private final Server server;
    private final String name;
    private final String locale;
    private boolean op;

    public Player(Server server, String name, String locale, Location location) {
        super(offlineId(name), location);
        this.server = server;
        this.name = name;
        this.locale = locale;
    }

    /** The UUID an offline-mode server gives a name. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public String getName() { return name; }
    /**
     * This is always the login name, because the stub has no setDisplayName, which Bukkit offers.
     */
    public String getDisplayName() { return name; }
    public String getLocale() { return locale; }
    public boolean isOnline() { return server.getPlayer(getUniqueId()) == this; }
    public boolean isOp() { return op; }
    public void setOp(boolean value) { op = value; }

    @Override
    public void sendMessage(String message) {
        // Messages are printed to the server's output with colours stripped, not sent to a client.
        server.out().println("[to " + name + "] " + ChatColor.stripColor(message));
    }

    /** A permission's plugin.yml default decides; an undeclared one is held by ops alone. */
    @Override
    public boolean hasPermission(String permission) {
        String def = server.getPluginManager().permissionDefault(permission);
        return switch (def == null ? "op" : def) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    /** Fires PlayerTeleportEvent, and PlayerChangedWorldEvent when the world changes, as a server does. */
    @Override
    public boolean teleport(Location destination) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), destination.clone());
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        World from = getWorld();
        moveTo(event.getTo());
        if (from != getWorld()) {
            server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from));
        }
        return true;
    }
}
