/*
 * Checks that auto-delete removes only a shard older than the age limit, and only after about a
 * minute of uptime. Three files in the nether folder are aged: the old shard and notes.txt by 25
 * hours, the young shard by 23 hours. With the setting at 0 days read as one day (24 hours), only
 * the 25-hour shard is expected to go. notes.txt is just as old but is not a shard, so it stays.
 */
package dev.talviren.globalreplay.cleanup;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talviren.globalreplay.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoDeleteTest {
    @TempDir
    Path root;

    @Test
    void shardsOlderThanTheLimitGoAMinuteAfterStart() throws Exception {
        Path shards = Files.createDirectories(root.resolve("plugins/GlobalReplay/recordings/nether"));
        Path old = Files.writeString(shards.resolve("2020-01-01_00.replay.lz4"), "x");
        Path young = Files.writeString(shards.resolve("2020-01-02_00.replay.lz4"), "x");
        Path other = Files.writeString(shards.resolve("notes.txt"), "x");
        for (Path file : new Path[] {old, other}) {
            Files.setLastModifiedTime(file, FileTime.from(Instant.now().minus(Duration.ofHours(25))));
        }
        Files.setLastModifiedTime(young, FileTime.from(Instant.now().minus(Duration.ofHours(23))));
        // 0 days is taken as 1.
        try (StandInServer server = new StandInServer(root, false, "auto-delete:", "  delete-after-days: 0")) {
            // At 50 s the old shard must still be there. After that, the test polls for up to 30 s
            // more in 100 ms steps until it is gone.
            Thread.sleep(50_000);
            assertTrue(Files.exists(old));
            for (int i = 0; i < 300 && Files.exists(old); i++) {
                Thread.sleep(100);
            }
            assertFalse(Files.exists(old));
            assertTrue(Files.exists(young));
            assertTrue(Files.exists(other));
        }
    }
}
