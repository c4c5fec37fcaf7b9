// Stand-in for the Bukkit API.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;

public class InventoryOpenEvent extends InventoryEvent implements Cancellable {
    public InventoryOpenEvent(Inventory inventory, HumanEntity player) {
        super(inventory, player);
    }

    public HumanEntity getPlayer() { return viewer(); }
}
