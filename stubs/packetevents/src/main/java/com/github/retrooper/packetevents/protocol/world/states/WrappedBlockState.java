// Stand-in for PacketEvents: only the members GlobalReplay calls.
package com.github.retrooper.packetevents.protocol.world.states;

import java.util.Locale;

import org.bukkit.Material;

/** The block registry of this stand-in is org.bukkit.Material; a block's global ID is its ordinal. */
public final class WrappedBlockState {
    private final Material material;

    private WrappedBlockState(Material material) {
        this.material = material;
    }

    /** Takes a block ID such as "minecraft:chest"; null for an unknown block. */
    public static WrappedBlockState getByString(String blockId) {
        String name = blockId.startsWith("minecraft:") ? blockId.substring("minecraft:".length()) : blockId;
        Material material = Material.matchMaterial(name.toUpperCase(Locale.ROOT));
        return material == null ? null : new WrappedBlockState(material);
    }

    public int getGlobalId() {
        return material.ordinal();
    }
}
