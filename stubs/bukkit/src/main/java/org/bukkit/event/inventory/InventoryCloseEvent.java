// Stand-in for the Bukkit API.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;

public class InventoryCloseEvent extends InventoryEvent {
    public InventoryCloseEvent(Inventory inventory, HumanEntity player) {
        super(inventory, player);
    }

    public HumanEntity getPlayer() { return viewer(); }
}
