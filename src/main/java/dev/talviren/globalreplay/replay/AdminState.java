package dev.talviren.globalreplay.replay;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * What entering a replay changes on the viewer, kept so that exit can put it back.
 */
public record AdminState(Location location, GameMode gameMode, ItemStack[] inventory) {

    public static AdminState capture(Player player) {
        return new AdminState(player.getLocation().clone(), player.getGameMode(), player.getInventory().getContents());
    }

    /**
     * The inventory and game mode are restored before the teleport out of the replay world.
     */
    public void restore(Player player) {
        player.getInventory().setContents(inventory);
        player.setGameMode(gameMode);
        player.teleport(location);
    }
}
