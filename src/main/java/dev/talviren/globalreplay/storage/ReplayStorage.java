/*
 * Buffers replay records in a concurrent queue and appends them, on an asynchronous timer, to one
 * shard file per world and hour: a magic header followed by LZ4 chunks, each prefixed with its
 * uncompressed and compressed lengths. Any thread may enqueue; start installs the timer and stop
 * cancels it, then drains what is left. Reading a shard decompresses every chunk and caches the
 * plain text as a temp file, which later reads reuse while it is not older than the shard. Cached
 * files are deleted after a delay, which keeps being pushed back while they are still being read,
 * as tracked in tempShardLastUse.
 */
package dev.talviren.globalreplay.storage;

import dev.talviren.globalreplay.config.ReplayConfig;
import dev.talviren.globalreplay.util.TimeFormats;
import dev.talviren.globalreplay.util.WorldKeys;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.stream.Stream;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class ReplayStorage {
    /**
     * readShard rejects any shard not starting with these bytes, and writeChunk writes them only
     * to a new or empty file.
     */
    private static final byte[] MAGIC = "GRP1\n".getBytes(StandardCharsets.US_ASCII);

    private final JavaPlugin plugin;
    private final Path recordingsDirectory;
    private final Path tempDirectory;
    /**
     * Filled by enqueue and drained by flush; queued records are not visible to readShard until a
     * flush writes them.
     */
    private final ConcurrentLinkedQueue<ReplayRecord> pending = new ConcurrentLinkedQueue<>();
    /**
     * Epoch millis of the last read of each temp cache; a scheduled delete reschedules itself
     * while the cache was read within its idle window.
     */
    private final Map<Path, Long> tempShardLastUse = new ConcurrentHashMap<>();
    private final LZ4Factory lz4Factory = LZ4Factory.fastestInstance();
    private BukkitTask flushTask;

    public ReplayStorage(JavaPlugin plugin) {
        this.plugin = plugin;
        this.recordingsDirectory = plugin.getDataFolder().toPath().resolve("recordings");
        this.tempDirectory = plugin.getDataFolder().toPath().resolve("temp");
    }

    public void start(ReplayConfig config) {
        // Cancels any earlier timer so calling start again does not leave two flush timers
        // running.
        stopTaskOnly();
        // Ticks are twentieths of a second and the interval is clamped to at least one second: 0
        // seconds gives 20 ticks, 30 seconds gives 600.
        long intervalTicks = Math.max(20L, config.flushIntervalSeconds() * 20L);
        this.flushTask = plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, this::flushQuietly, intervalTicks, intervalTicks);
    }

    public void stop() {
        // The timer is cancelled first, then a final flush on the calling thread drains what
        // remains, after any timer flush still writing, since flush() is synchronized.
        stopTaskOnly();
        flushQuietly();
    }

    public void enqueue(ReplayRecord record) {
        pending.add(record);
    }

    public Path recordingsDirectory() {
        return recordingsDirectory;
    }

    public Path tempShardPath(String dimension, LocalDateTime time) {
        // Mirrors the shardPath layout under the temp folder with a .replay.tmp suffix, so each
        // shard has exactly one cache file.
        return tempDirectory.resolve(WorldKeys.sanitize(dimension)).resolve(time.format(TimeFormats.SHARD_HOUR) + ".replay.tmp");
    }

    public void deleteTempShardLater(String dimension, LocalDateTime time, long delayTicks) {
        Path tempShard = tempShardPath(dimension, time);
        // A tick is taken as 50 ms, so the idle window equals the first delay: 1200 ticks means
        // 60000 ms.
        long idleMillis = delayTicks * 50L;
        scheduleTempShardDeleteWhenIdle(tempShard, delayTicks, idleMillis);
    }

    private void scheduleTempShardDeleteWhenIdle(Path tempShard, long delayTicks, long idleMillis) {
        plugin.getServer().getScheduler().runTaskLaterAsynchronously(plugin, () -> {
            try {
                long lastUse = tempShardLastUse.getOrDefault(tempShard, 0L);
                long idleFor = System.currentTimeMillis() - lastUse;
                // A lastUse of 0 means no read is tracked, so the file is deleted now. If it was
                // read within the window, the task waits again for the remainder rounded up to
                // ticks, at least 20: window 60000 ms, idle 10000 gives (50000 + 49) / 50 = 1000
                // ticks.
                if (lastUse > 0 && idleFor < idleMillis) {
                    scheduleTempShardDeleteWhenIdle(tempShard, Math.max(20L, (idleMillis - idleFor + 49L) / 50L), idleMillis);
                    return;
                }
                Files.deleteIfExists(tempShard);
                // Drops the entry so the map does not keep paths of deleted caches.
                tempShardLastUse.remove(tempShard);
                deleteEmptyParents(tempShard.getParent());
            } catch (IOException exception) {
                plugin.getLogger().log(Level.WARNING, "Failed to delete temporary replay cache: " + tempShard, exception);
            }
        }, delayTicks);
    }

    public List<String> listShardNames(String dimension) throws IOException {
        Path directory = recordingsDirectory.resolve(WorldKeys.sanitize(dimension));
        if (!Files.isDirectory(directory)) {
            return List.of();
        }
        // Only finished shards ending in .replay.lz4 are listed, sorted by file name.
        try (Stream<Path> stream = Files.list(directory)) {
            return stream
                    .filter(path -> path.getFileName().toString().endsWith(".replay.lz4"))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                    .map(path -> path.getFileName().toString())
                    .toList();
        }
    }

    public List<ReplayRecord> readShard(String dimension, LocalDateTime time) throws IOException {
        Path shard = shardPath(dimension, time);
        // A missing shard yields an empty list even if an old cache for it still exists.
        if (!Files.isRegularFile(shard)) {
            return List.of();
        }

        Path tempShard = tempShardPath(dimension, time);
        // The cache counts only if its modification time is not older than the shard's; a flush
        // that appends to the shard makes it stale and forces a full decompress.
        if (isUsableTempShard(shard, tempShard)) {
            // Each read refreshes the last-use time, which pushes back any scheduled delete of
            // this cache.
            touchTempShard(tempShard);
            return readTempShard(tempShard);
        }

        List<ReplayRecord> records = new ArrayList<>();
        // Collects the raw text of every chunk so it can be written out as the cache once parsing
        // is done.
        StringBuilder decompressedLines = new StringBuilder();
        LZ4FastDecompressor decompressor = lz4Factory.fastDecompressor();
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(Files.newInputStream(shard)))) {
            byte[] magic = input.readNBytes(MAGIC.length);
            if (!Arrays.equals(magic, MAGIC)) {
                throw new IOException("Invalid replay shard header: " + shard);
            }

            // Reads chunks until the stream ends; end of file inside either length int also ends
            // the loop without error.
            while (true) {
                int uncompressedLength;
                int compressedLength;
                try {
                    uncompressedLength = input.readInt();
                    compressedLength = input.readInt();
                } catch (EOFException eof) {
                    break;
                }
                if (uncompressedLength < 0 || compressedLength < 0) {
                    throw new IOException("Invalid replay chunk length in " + shard);
                }
                // readNBytes returns fewer bytes only at end of stream, so a short array means a
                // truncated chunk and the whole read fails.
                byte[] compressed = input.readNBytes(compressedLength);
                if (compressed.length != compressedLength) {
                    throw new EOFException("Unexpected end of replay chunk in " + shard);
                }
                byte[] restored = new byte[uncompressedLength];
                // The fast decompressor needs the exact uncompressed size, which writeChunk stores
                // before the compressed bytes.
                decompressor.decompress(compressed, 0, restored, 0, uncompressedLength);
                String chunk = new String(restored, StandardCharsets.UTF_8);
                decompressedLines.append(chunk);
                // writeChunk ends every record with a newline, so splitting one chunk never cuts a
                // record; unparsable lines are skipped.
                for (String line : chunk.split("\n")) {
                    if (!line.isBlank()) {
                        ReplayRecord.fromLine(line).ifPresent(records::add);
                    }
                }
            }
        }
        // Chunks come in flush order and records in queue order, which need not match timestamps;
        // List.sort is stable, so equal timestamps keep file order.
        records.sort(Comparator.comparingLong(ReplayRecord::timestamp));
        // The cache keeps the unsorted text, and readTempShard sorts again when it reads it back.
        writeTempShard(tempShard, decompressedLines.toString());
        touchTempShard(tempShard);
        return records;
    }

    /**
     * Compares millisecond times; equal times count as fresh.
     */
    private boolean isUsableTempShard(Path shard, Path tempShard) throws IOException {
        return Files.isRegularFile(tempShard)
                && Files.getLastModifiedTime(tempShard).toMillis() >= Files.getLastModifiedTime(shard).toMillis();
    }

    private List<ReplayRecord> readTempShard(Path tempShard) throws IOException {
        List<ReplayRecord> records = new ArrayList<>();
        for (String line : Files.readAllLines(tempShard, StandardCharsets.UTF_8)) {
            if (!line.isBlank()) {
                ReplayRecord.fromLine(line).ifPresent(records::add);
            }
        }
        records.sort(Comparator.comparingLong(ReplayRecord::timestamp));
        return records;
    }

    private void writeTempShard(Path tempShard, String decompressedLines) throws IOException {
        Files.createDirectories(tempShard.getParent());
        // Truncation makes sure no bytes from an older, longer cache remain.
        Files.writeString(tempShard, decompressedLines, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    private void touchTempShard(Path tempShard) {
        tempShardLastUse.put(tempShard, System.currentTimeMillis());
    }

    private void stopTaskOnly() {
        if (flushTask != null) {
            flushTask.cancel();
            flushTask = null;
        }
    }

    /**
     * Used by the timer and by stop, so an IOException is logged rather than thrown to the
     * scheduler or the caller.
     */
    private void flushQuietly() {
        try {
            flush();
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "Failed to flush replay records", exception);
        }
    }

    /**
     * Drains only what is queued now. Records are grouped by their own world and hour, so one
     * flush can write to several shards, with one chunk each. A shard that fails to write does
     * not stop the others; the first failure is thrown after all were tried.
     */
    public synchronized void flush() throws IOException {
        List<ReplayRecord> drained = new ArrayList<>();
        ReplayRecord record;
        // Polls until the queue is empty; records enqueued during this loop may land in this flush
        // or the next.
        while ((record = pending.poll()) != null) {
            drained.add(record);
        }
        if (drained.isEmpty()) {
            return;
        }

        Map<Path, List<ReplayRecord>> grouped = new HashMap<>();
        for (ReplayRecord replayRecord : drained) {
            // Each record's own timestamp picks its shard, so a batch that crosses an hour
            // boundary is written to two files.
            Path shard = shardPath(replayRecord.world(), replayRecord.timestamp());
            grouped.computeIfAbsent(shard, ignored -> new ArrayList<>()).add(replayRecord);
        }

        IOException failure = null;
        for (Map.Entry<Path, List<ReplayRecord>> entry : grouped.entrySet()) {
            try {
                writeChunk(entry.getKey(), entry.getValue());
            } catch (IOException exception) {
                failure = failure == null ? exception : failure;
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    private void writeChunk(Path shard, List<ReplayRecord> records) throws IOException {
        Files.createDirectories(shard.getParent());
        // An existing but empty file is treated as new so it still gets the header; other files
        // get only the chunk appended.
        boolean newFile = !Files.exists(shard) || Files.size(shard) == 0;
        StringBuilder builder = new StringBuilder();
        for (ReplayRecord record : records) {
            builder.append(record.toLine()).append('\n');
        }
        byte[] raw = builder.toString().getBytes(StandardCharsets.UTF_8);
        byte[] compressed = compress(raw);
        try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(
                shard,
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND
        )))) {
            if (newFile) {
                output.write(MAGIC);
            }
            // Chunk layout is uncompressed length, compressed length, both big-endian ints, then
            // the compressed bytes; readShard reads them in this order.
            output.writeInt(raw.length);
            output.writeInt(compressed.length);
            output.write(compressed);
        }
    }

    private byte[] compress(byte[] raw) {
        LZ4Compressor compressor = lz4Factory.fastCompressor();
        // The buffer is sized for LZ4's worst case so compression cannot run out of room, then
        // trimmed to the real length.
        byte[] output = new byte[compressor.maxCompressedLength(raw.length)];
        int compressedLength = compressor.compress(raw, 0, raw.length, output, 0, output.length);
        return Arrays.copyOf(output, compressedLength);
    }

    /**
     * Both overloads must build the same file name for the same hour, or readShard would not find
     * what flush writes.
     */
    private Path shardPath(String dimension, long timestamp) {
        return recordingsDirectory.resolve(WorldKeys.sanitize(dimension)).resolve(TimeFormats.formatShardHour(timestamp) + ".replay.lz4");
    }

    private Path shardPath(String dimension, LocalDateTime time) {
        return recordingsDirectory.resolve(WorldKeys.sanitize(dimension)).resolve(time.format(TimeFormats.SHARD_HOUR) + ".replay.lz4");
    }

    private void deleteEmptyParents(Path directory) throws IOException {
        Path current = directory;
        // Walks upward deleting empty directories, stopping at the first non-empty one and never
        // removing the temp root or anything outside it.
        while (current != null && current.startsWith(tempDirectory) && !current.equals(tempDirectory)) {
            try (Stream<Path> entries = Files.list(current)) {
                if (entries.findAny().isPresent()) {
                    return;
                }
            }
            Files.deleteIfExists(current);
            current = current.getParent();
        }
    }
}
