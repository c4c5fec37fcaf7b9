// Stand-in for PacketEvents: only the members GlobalReplay calls.
package com.github.retrooper.packetevents.protocol.item;

/** type is the Bukkit material name, e.g. "DIAMOND". */
public record ItemStack(String type, int amount) {
}
