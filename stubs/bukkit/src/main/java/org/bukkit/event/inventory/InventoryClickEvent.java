// Stand-in for the Bukkit API: a click on a slot of the open inventory, applied after the event.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Cancelling sets the plain Event flag; Bukkit maps it to an Event.Result of DENY.
 */
public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final int slot;
    private final ClickType click;
    private final InventoryAction action;
    private final ItemStack current;
    private final ItemStack cursor;

    public InventoryClickEvent(Inventory inventory, HumanEntity who, int slot, ClickType click, InventoryAction action,
                               ItemStack current, ItemStack cursor) {
        super(inventory, who);
        this.slot = slot;
        this.click = click;
        this.action = action;
        this.current = current;
        this.cursor = cursor;
    }

    public HumanEntity getWhoClicked() { return viewer(); }
    public int getSlot() { return slot; }
    public ClickType getClick() { return click; }
    public InventoryAction getAction() { return action; }
    public ItemStack getCurrentItem() { return current; }
    public ItemStack getCursor() { return cursor; }
}
