// Stand-in for the Bukkit API: a stack of one material. Serializable, so an object stream writes it.
package org.bukkit.inventory;

import java.io.Serializable;

import org.bukkit.Material;

/**
 * Bukkit's ItemStack is ConfigurationSerializable, not java.io.Serializable.
 */
public class ItemStack implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private final Material type;
    private int amount;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int value) { amount = value; }

    @Override
    public ItemStack clone() {
        return new ItemStack(type, amount);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack stack && stack.type == type && stack.amount == amount;
    }

    @Override
    public int hashCode() { return type.hashCode() * 31 + amount; }

    @Override
    public String toString() { return type + " x " + amount; }
}
