// Stand-in for the Bukkit API.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryEvent implements Cancellable {
    private final ItemStack oldCursor;

    public InventoryDragEvent(Inventory inventory, HumanEntity who, ItemStack oldCursor) {
        super(inventory, who);
        this.oldCursor = oldCursor;
    }

    public HumanEntity getWhoClicked() { return viewer(); }
    /**
     * This hands out the stored stack itself, where Bukkit returns a copy.
     */
    public ItemStack getOldCursor() { return oldCursor; }
}
