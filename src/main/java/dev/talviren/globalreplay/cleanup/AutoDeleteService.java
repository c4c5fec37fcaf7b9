/*
 * Deletes replay shard files whose last-modified time is older than a configured number of days,
 * using a repeating asynchronous Bukkit task. start schedules the timer and stop cancels it.
 * reload only swaps the config that each run reads, so changes to the enabled flag or the day
 * count apply on the next run without rescheduling.
 */
package dev.talviren.globalreplay.cleanup;

import dev.talviren.globalreplay.config.ReplayConfig;
import dev.talviren.globalreplay.storage.ReplayStorage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.time.Instant;
import java.util.logging.Level;
import java.util.stream.Stream;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class AutoDeleteService {

    private final JavaPlugin plugin;
    private final ReplayStorage storage;
    private BukkitTask task;
    private ReplayConfig config;

    public AutoDeleteService(JavaPlugin plugin, ReplayStorage storage, ReplayConfig config) {
        this.plugin = plugin;
        this.storage = storage;
        this.config = config;
    }

    public void reload(ReplayConfig config) {
        this.config = config;
    }

    public void start() {
        // Cancelling any existing task first keeps a repeated start from leaving two timers
        // running.
        stop();
        // Delays are in ticks at 20 per second: the first run comes after 20×60 = 1200 ticks (one
        // minute), then every 20×60×60 = 72000 ticks (one hour); running asynchronously keeps the
        // file walk off the main server thread.
        task = plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, this::cleanupQuietly, 20L * 60L, 20L * 60L * 60L);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void cleanupQuietly() {
        // The enabled flag is checked on each run rather than at scheduling, so the timer keeps
        // ticking while disabled and a reload can switch deletion on.
        if (!config.autoDelete().enabled()) {
            return;
        }
        try {
            cleanup();
        } catch (IOException exception) {
            plugin.getLogger().log(Level.WARNING, "Failed to clean old replay shards", exception);
        }
    }

    private void cleanup() throws IOException {
        if (!Files.isDirectory(storage.recordingsDirectory())) {
            return;
        }
        // Days below 1 are clamped to 1; with deleteAfterDays 7 the cutoff is now minus 7 days, so
        // a shard last modified 8 days ago is deleted and one from 6 days ago is kept.
        Instant cutoff = Instant.now().minus(Duration.ofDays(Math.max(1, config.autoDelete().deleteAfterDays())));
        // Files.walk descends into subdirectories, and try-with-resources closes the directory
        // stream it holds.
        try (Stream<Path> stream = Files.walk(storage.recordingsDirectory())) {
            // Only names ending in ".replay.lz4" are considered; any other file in the tree is
            // left alone.
            stream.filter(path -> path.getFileName().toString().endsWith(".replay.lz4"))
                    .forEach(path -> {
                        // A failure on one file is logged and the walk continues with the rest.
                        try {
                            BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);
                            if (attrs.lastModifiedTime().toInstant().isBefore(cutoff)) {
                                Files.deleteIfExists(path);
                            }
                        } catch (IOException exception) {
                            plugin.getLogger().log(Level.WARNING, "Failed to delete old replay shard: " + path, exception);
                        }
                    });
        }
    }
}
