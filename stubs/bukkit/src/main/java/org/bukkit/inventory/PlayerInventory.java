// Stand-in for the Bukkit API: slots 0-35 storage (0-8 the hotbar), 36-39 armour, 40 the off hand.
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.event.inventory.InventoryType;

public class PlayerInventory extends Inventory {
    private int heldItemSlot;

    public PlayerInventory(InventoryHolder holder) {
        super(holder, InventoryType.PLAYER, 41);
    }

    public ItemStack getItemInMainHand() { return getItem(heldItemSlot); }
    public void setItemInMainHand(ItemStack item) { setItem(heldItemSlot, item); }
    public int getHeldItemSlot() { return heldItemSlot; }
    /**
     * Accepts any slot; Bukkit rejects one outside the hotbar, 0-8.
     */
    public void setHeldItemSlot(int slot) { heldItemSlot = slot; }
    public ItemStack[] getStorageContents() { return Arrays.copyOfRange(getContents(), 0, 36); }
    public ItemStack[] getArmorContents() { return Arrays.copyOfRange(getContents(), 36, 40); }
    public ItemStack[] getExtraContents() { return Arrays.copyOfRange(getContents(), 40, 41); }

    @Override
    protected int storageSize() { return 36; }
}
