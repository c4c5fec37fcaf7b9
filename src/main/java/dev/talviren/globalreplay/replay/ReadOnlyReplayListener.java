/*
 * Cancels block breaks, block places, interactions, item drops and player pickups made by anyone
 * in a replay. Every handler passes its event to one shared check, which asks the session manager
 * two questions: is this player a tracked viewer, and is this player's world a replay world.
 * Either answer is enough to cancel. So a player standing in a replay world without a session is
 * blocked too, and so is a viewer with a session anywhere.
 */
package dev.talviren.globalreplay.replay;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Keeps replay viewers from changing the replay world. Runs at LOWEST, so the MONITOR recording
 * handlers that ignore cancelled events never record these actions.
 */
public final class ReadOnlyReplayListener implements Listener {
    private final ReplaySessionManager sessions;

    public ReadOnlyReplayListener(ReplaySessionManager sessions) {
        this.sessions = sessions;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onBlockBreak(BlockBreakEvent event) {
        cancelInReplay(event.getPlayer(), event);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onBlockPlace(BlockPlaceEvent event) {
        cancelInReplay(event.getPlayer(), event);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInteract(PlayerInteractEvent event) {
        cancelInReplay(event.getPlayer(), event);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDrop(PlayerDropItemEvent event) {
        cancelInReplay(event.getPlayer(), event);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPickup(EntityPickupItemEvent event) {
        // Entities other than players also fire pickup events, and those are left alone.
        if (event.getEntity() instanceof Player player) {
            cancelInReplay(player, event);
        }
    }

    private void cancelInReplay(Player player, Cancellable event) {
        // The UUID test catches viewers with a session, and the world test catches anyone else who
        // is standing in a replay world.
        if (sessions.isInReplay(player.getUniqueId()) || sessions.isReplayWorld(player.getWorld())) {
            event.setCancelled(true);
        }
    }
}
