// Stand-in for the Bukkit API: an event on the inventory a player has open.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public abstract class InventoryEvent extends Event {
    private final Inventory inventory;
    private final HumanEntity viewer;

    protected InventoryEvent(Inventory inventory, HumanEntity viewer) {
        this.inventory = inventory;
        this.viewer = viewer;
    }

    public Inventory getInventory() { return inventory; }

    protected HumanEntity viewer() { return viewer; }
}
