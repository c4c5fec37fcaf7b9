/*
 * Maps Bukkit worlds to dimension keys and back. fromWorld turns the three default world names
 * into fixed keys and sanitizes any other name. findWorld first tries the key as an exact world
 * name, then maps it to an environment and takes the first loaded world of that kind, so the fixed
 * keys fromWorld returns resolve here as well.
 */
package dev.talviren.globalreplay.util;

import java.util.Locale;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.World;

public final class WorldKeys {
    private WorldKeys() {
    }

    public static String fromWorld(World world) {
        String name = world.getName();

        // Matching ignores case, but other names keep their original case.
        if (name.equalsIgnoreCase("world")) {
            return "overworld";
        }
        if (name.equalsIgnoreCase("world_nether")) {
            return "nether";
        }
        if (name.equalsIgnoreCase("world_the_end")) {
            return "the_end";
        }

        return sanitize(name);
    }

    public static Optional<World> findWorld(String dimension) {
        World direct = Bukkit.getWorld(dimension);
        if (direct != null) {
            return Optional.of(direct);
        }

        // Fall back to the first loaded world of the matching environment
        String normalized = dimension.toLowerCase(Locale.ROOT);
        World.Environment targetEnvironment = switch (normalized) {
            case "overworld" -> World.Environment.NORMAL;
            case "nether" -> World.Environment.NETHER;
            case "the_end", "end" -> World.Environment.THE_END;
            default -> null;
        };

        if (targetEnvironment == null) {
            return Optional.empty();
        }

        // When several loaded worlds share the environment, the first one in Bukkit's world list
        // wins.
        return Bukkit.getWorlds().stream().filter(world -> world.getEnvironment() == targetEnvironment).findFirst();
    }

    // Replaces characters that are not allowed in file names
    public static String sanitize(String raw) {
        // For example, "a:b/c" becomes "a_b_c".
        return raw.replaceAll("[<>:\"/\\\\|?*]", "_");
    }
}
