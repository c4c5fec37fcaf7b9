package dev.talviren.globalreplay.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talviren.globalreplay.StandInServer;
import dev.talviren.globalreplay.util.TimeFormats;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReplayStorageTest {
    /**
     * Base hour for all records; a minute offset of 75 lands in the 11:00 shard.
     */
    private static final LocalDateTime HOUR = LocalDateTime.of(2024, 3, 5, 10, 0);
    /**
     * Static, so the folder and everything written into it last for the whole class.
     */
    @TempDir
    static Path root;
    static StandInServer server;
    static ReplayStorage storage;

    @BeforeAll
    static void start() throws Exception {
        server = new StandInServer(root, false);
        storage = new ReplayStorage(server.plugin());
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * The timestamp is HOUR plus the given minutes, converted by TimeFormats; the single pair
     * v=value makes otherwise equal records differ.
     */
    private static ReplayRecord record(String dimension, int minute, String value) {
        return new ReplayRecord(TimeFormats.toEpochMillis(HOUR.plusMinutes(minute)), dimension, RecordType.PLAYER_FRAME, Map.of("v", value));
    }

    @Test
    void flushWritesHourShardsThatReadBackSortedAcrossChunks() throws IOException {
        ReplayRecord late = record("overworld", 40, "late"), early = record("overworld", 5, "early");
        ReplayRecord middle = record("overworld", 20, "middle"), nextHour = record("overworld", 75, "next");
        // Records are queued out of order and the 10:00 shard gets them from two separate flushes,
        // yet readShard returns early (5), middle (20), late (40).
        storage.enqueue(late);
        storage.enqueue(nextHour);
        storage.enqueue(early);
        storage.flush();
        storage.enqueue(middle);
        storage.flush();

        // A shard lives at plugins/GlobalReplay/recordings/<world key>/<yyyy-MM-dd_HH>.replay.lz4.
        assertTrue(Files.isRegularFile(root.resolve("plugins/GlobalReplay/recordings/overworld/2024-03-05_10.replay.lz4")));
        assertEquals(List.of("2024-03-05_10.replay.lz4", "2024-03-05_11.replay.lz4"), storage.listShardNames("overworld"));
        assertEquals(List.of(early, middle, late), storage.readShard("overworld", HOUR));
        assertEquals(List.of(nextHour), storage.readShard("overworld", HOUR.plusHours(1)));
    }

    @Test
    void badHeaderFailsAndMissingShardIsEmpty() throws IOException {
        // A file in the shard's place whose content does not start with the expected header makes
        // readShard throw IOException.
        Path shard = Files.createDirectories(storage.recordingsDirectory().resolve("broken")).resolve("2024-03-05_10.replay.lz4");
        Files.writeString(shard, "NOPE\n0000000000");
        assertThrows(IOException.class, () -> storage.readShard("broken", HOUR));

        // A cache file alone does not stand in for a missing shard.
        Path temp = storage.tempShardPath("absent", HOUR);
        Files.createDirectories(temp.getParent());
        Files.writeString(temp, record("absent", 1, "x").toLine() + "\n");
        assertEquals(List.of(), storage.readShard("absent", HOUR));
    }

    @Test
    void readCachesPlainLinesUntilTheShardGrows() throws Exception {
        ReplayRecord second = record("cached", 30, "b"), first = record("cached", 10, "a");
        storage.enqueue(second);
        storage.enqueue(first);
        storage.flush();
        assertEquals(List.of(first, second), storage.readShard("cached", HOUR));
        Path temp = storage.tempShardPath("cached", HOUR);
        // The cache keeps lines in the order they were queued and flushed (second before first),
        // not sorted; sorting happens on the way out of readShard.
        assertEquals(List.of(second.toLine(), first.toLine()), Files.readAllLines(temp));

        // Waits so that the next flush happens at a later clock time than the cache was written.
        Thread.sleep(20);
        ReplayRecord third = record("cached", 50, "c");
        storage.enqueue(third);
        storage.flush();
        assertEquals(List.of(first, second, third), storage.readShard("cached", HOUR));
        // After the shard gained a record, the cache was rebuilt and now holds all three lines.
        assertEquals(3, Files.readAllLines(temp).size());

        Path directory = storage.recordingsDirectory().resolve("cached");
        // Only names ending in .replay.lz4 are listed, even an empty file; notes.txt and the
        // .replay.tmp file are ignored, and the result is sorted, so 09 comes before 10.
        Files.writeString(directory.resolve("2024-03-05_09.replay.lz4"), "");
        Files.writeString(directory.resolve("notes.txt"), "");
        Files.writeString(directory.resolve("2024-03-05_08.replay.tmp"), "");
        assertEquals(List.of("2024-03-05_09.replay.lz4", "2024-03-05_10.replay.lz4"), storage.listShardNames("cached"));
        // A world key with no folder gives an empty list rather than an error.
        assertEquals(List.of(), storage.listShardNames("never-recorded"));
    }
}
