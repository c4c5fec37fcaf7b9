// Stand-in for PacketEvents: only the members GlobalReplay calls.
package io.github.retrooper.packetevents.util;

import com.github.retrooper.packetevents.protocol.item.ItemStack;

public final class SpigotConversionUtil {
    private SpigotConversionUtil() {
    }

    /** Keeps the material name and the amount. */
    public static ItemStack fromBukkitItemStack(org.bukkit.inventory.ItemStack stack) {
        return new ItemStack(stack.getType().name(), stack.getAmount());
    }
}
