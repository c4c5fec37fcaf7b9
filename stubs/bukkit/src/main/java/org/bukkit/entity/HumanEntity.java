// Stand-in for the Bukkit API: an entity with a player inventory.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.PlayerInventory;

public abstract class HumanEntity extends Entity implements InventoryHolder {
    private final PlayerInventory inventory = new PlayerInventory(this);
    private GameMode gameMode = GameMode.SURVIVAL;

    protected HumanEntity(UUID uniqueId, Location location) {
        super(uniqueId, EntityType.PLAYER, location);
    }

    @Override
    public PlayerInventory getInventory() { return inventory; }
    public GameMode getGameMode() { return gameMode; }
    /**
     * Only stores the mode; a server also fires PlayerGameModeChangeEvent.
     */
    public void setGameMode(GameMode mode) { gameMode = mode; }
}
