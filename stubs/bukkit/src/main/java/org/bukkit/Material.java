// Stand-in for the Bukkit API: a short list of block and item types.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR,
    STONE,
    DIRT,
    GRASS_BLOCK,
    COBBLESTONE,
    OAK_LOG,
    OAK_PLANKS,
    SAND,
    GLASS,
    TNT,
    TORCH,
    CHEST,
    ENDER_CHEST,
    BARREL,
    FURNACE,
    DIAMOND,
    DIAMOND_SWORD,
    IRON_PICKAXE,
    BOW,
    ARROW,
    APPLE,
    BREAD,
    COOKED_BEEF,
    IRON_HELMET,
    SHIELD;

    /** The material of that name, any case, with or without the "minecraft:" namespace; null if none. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replace(' ', '_');
        try {
            return valueOf(key);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
