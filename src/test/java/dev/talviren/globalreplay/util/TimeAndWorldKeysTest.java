/*
 * Checks TimeFormats, which reads and writes command times as yyyy-MM-dd_HH:mm and shard hours as
 * yyyy-MM-dd_HH, and WorldKeys, which turns a world's name into a dimension key and finds a world
 * again from a key or name. Each world test installs a fresh stub Server through Bukkit.setServer,
 * which starts with the worlds world, world_nether and world_the_end.
 */
package dev.talviren.globalreplay.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDateTime;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.junit.jupiter.api.Test;

class TimeAndWorldKeysTest {
    @Test
    void commandTimeIsMinutePreciseWithUnderscore() {
        assertEquals(Optional.of(LocalDateTime.of(2024, 1, 15, 23, 47)), TimeFormats.parseCommandTime("2024-01-15_23:47"));
        // A space instead of the underscore is rejected, as are month 13 and an empty string.
        assertEquals(Optional.empty(), TimeFormats.parseCommandTime("2024-01-15 23:47"));
        assertEquals(Optional.empty(), TimeFormats.parseCommandTime("2024-13-01_00:00"));
        assertEquals(Optional.empty(), TimeFormats.parseCommandTime(""));

        // 23:47:59.999, the last millisecond of that minute.
        long millis = TimeFormats.toEpochMillis(LocalDateTime.of(2024, 1, 15, 23, 47, 59, 999_000_000));
        String text = TimeFormats.formatCommandTime(millis);
        assertEquals("2024-01-15_23:47", text);
        // Formatting drops seconds and millis, so parsing the text back gives a time 59 s + 999 ms
        // = 59,999 ms earlier.
        assertEquals(millis - 59_999, TimeFormats.toEpochMillis(TimeFormats.parseCommandTime(text).orElseThrow()));
        // The shard hour cuts the same instant down to its hour.
        assertEquals("2024-01-15_23", TimeFormats.formatShardHour(millis));
    }

    @Test
    void worldNamesMapToDimensionKeys() {
        Server server = new Server(System.out);
        Bukkit.setServer(server);
        assertEquals("overworld", WorldKeys.fromWorld(server.getWorld("world")));
        assertEquals("nether", WorldKeys.fromWorld(server.getWorld("world_nether")));
        assertEquals("the_end", WorldKeys.fromWorld(server.getWorld("world_the_end")));
        // Matching is case-insensitive; "WORLD" is a separate world here because the stub server
        // keys worlds by exact name.
        assertEquals("overworld", WorldKeys.fromWorld(server.createWorld(new WorldCreator("WORLD"))));
        assertEquals("nether", WorldKeys.fromWorld(server.createWorld(new WorldCreator("World_Nether"))));
        assertEquals("the_end", WorldKeys.fromWorld(server.createWorld(new WorldCreator("WORLD_the_END"))));
        // In these names ':', '<', '>' and '?' each become '_', and letters keep their case.
        assertEquals("a_b", WorldKeys.fromWorld(server.createWorld(new WorldCreator("a:b"))));
        assertEquals("My_World_x_", WorldKeys.fromWorld(server.createWorld(new WorldCreator("My<World>x?"))));
    }

    @Test
    void findWorldPrefersExactNameThenFirstWorldOfEnvironment() {
        Server server = new Server(System.out);
        Bukkit.setServer(server);
        World overworld = server.getWorld("world"), nether = server.getWorld("world_nether"), end = server.getWorld("world_the_end");
        // A second NETHER world, created after world_nether, so only the first world of that
        // environment should be returned.
        server.createWorld(new WorldCreator("second_nether").environment(World.Environment.NETHER));
        assertEquals(Optional.of(overworld), WorldKeys.findWorld("overworld"));
        // Keys match in any case, and both "end" and "the_end" reach the THE_END world.
        assertEquals(Optional.of(nether), WorldKeys.findWorld("NETHER"));
        assertEquals(Optional.of(end), WorldKeys.findWorld("end"));
        assertEquals(Optional.of(end), WorldKeys.findWorld("the_end"));
        // An exact world name is accepted as well as a key.
        assertEquals(Optional.of(nether), WorldKeys.findWorld("world_nether"));
        assertEquals(Optional.empty(), WorldKeys.findWorld("mars"));

        // A NORMAL world literally named "nether": an exact name wins over the environment match.
        World named = server.createWorld(new WorldCreator("nether").environment(World.Environment.NORMAL));
        assertEquals(Optional.of(named), WorldKeys.findWorld("nether"));
    }
}
