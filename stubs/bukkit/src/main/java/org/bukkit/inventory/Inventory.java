// Stand-in for the Bukkit API: numbered slots, each empty (null) or holding a stack.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import org.bukkit.event.inventory.InventoryType;

public class Inventory {
    private final ItemStack[] slots;
    private final InventoryHolder holder;
    private final InventoryType type;

    public Inventory(InventoryHolder holder, InventoryType type, int size) {
        this.holder = holder;
        this.type = type;
        this.slots = new ItemStack[size];
    }

    public int getSize() { return slots.length; }
    public InventoryHolder getHolder() { return holder; }
    public InventoryType getType() { return type; }
    public ItemStack getItem(int index) { return slots[index]; }
    public void setItem(int index, ItemStack item) { slots[index] = item; }
    public ItemStack[] getContents() { return Arrays.copyOf(slots, slots.length); }
    public void clear() { Arrays.fill(slots, null); }

    public void setContents(ItemStack[] items) {
        clear();
        // Keeps only the first getSize() items; Bukkit rejects a longer array with
        // IllegalArgumentException.
        System.arraycopy(items, 0, slots, 0, Math.min(items.length, slots.length));
    }

    /** Fills stacks of the same material up to 64, then empty slots; returns what did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int amount = items[i].getAmount();
            for (int slot = 0; slot < storageSize() && amount > 0; slot++) {
                ItemStack here = slots[slot];
                if (here == null) {
                    // Every material stacks to 64 here; Bukkit uses each material's own maximum,
                    // such as 16 for eggs.
                    slots[slot] = new ItemStack(items[i].getType(), Math.min(64, amount));
                    amount -= slots[slot].getAmount();
                } else if (here.getType() == items[i].getType() && here.getAmount() < 64) {
                    int moved = Math.min(64 - here.getAmount(), amount);
                    here.setAmount(here.getAmount() + moved);
                    amount -= moved;
                }
            }
            if (amount > 0) {
                left.put(i, new ItemStack(items[i].getType(), amount));
            }
        }
        return left;
    }

    protected int storageSize() { return slots.length; }

    @Override
    public String toString() {
        return Arrays.stream(slots).filter(Objects::nonNull).toList().toString();
    }
}
