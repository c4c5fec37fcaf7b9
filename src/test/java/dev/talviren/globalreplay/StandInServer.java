/*
 * Boots a server on its own thread in a test folder and returns once it has started. Before that
 * it packs target/classes into a plug-in jar under plugins/, and it can also copy in the
 * PacketEvents jar and write a config file. Tests push console lines through a pipe with type,
 * poll the captured text with await, and finish with stop, which types "stop" and joins the
 * thread. The server thread writes the output and the test thread reads it, so both sides lock the
 * same buffer. records reads the hour files back through the plug-in's own storage, which is
 * meaningful after a stop.
 */
package dev.talviren.globalreplay;

import dev.talviren.globalreplay.storage.ReplayRecord;
import dev.talviren.globalreplay.storage.ReplayStorage;
import dev.talviren.globalreplay.util.TimeFormats;

import com.github.retrooper.packetevents.PacketEvents;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.bukkit.plugin.java.JavaPlugin;

import standin.server.Main;

/**
 * Runs the stand-in server in a folder with the plug-in's jar (made from target/classes) in its
 * plugins/, types console lines into it and reads what it prints.
 */
public final class StandInServer implements AutoCloseable {
    private final Path root;
    /**
     * Guarded by its own monitor. SyncOut writes under it and output() reads under it.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final PipedOutputStream console = new PipedOutputStream();
    private final Thread thread;
    private final Main main;

    public StandInServer(Path root, boolean packetEvents, String... configLines) throws Exception {
        this.root = root;
        Path plugins = Files.createDirectories(root.resolve("plugins"));
        writePluginJar(plugins.resolve("GlobalReplay.jar"));
        if (packetEvents) {
            // The jar is found from the code source of the PacketEvents class on the test
            // classpath. REPLACE_EXISTING lets a second server started in the same folder copy it
            // again.
            Files.copy(Paths.get(PacketEvents.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                    plugins.resolve("packetevents.jar"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } else {
            // Otherwise a jar left there by an earlier server in the same folder would still be
            // loaded.
            Files.deleteIfExists(plugins.resolve("packetevents.jar"));
        }
        // With no lines, no config file is written here; RecordingTest expects the plug-in to
        // create config.yml by itself.
        if (configLines.length > 0) {
            Files.createDirectories(plugins.resolve("GlobalReplay"));
            Files.write(plugins.resolve("GlobalReplay/config.yml"), List.of(configLines));
        }
        this.main = new Main(new PrintStream(new SyncOut(output), true, StandardCharsets.UTF_8));
        // The 64 KiB buffer holds many typed lines before a write has to block and wait for the
        // server to read.
        PipedInputStream input = new PipedInputStream(console, 1 << 16);
        this.thread = new Thread(() -> {
            try {
                main.run(root.toFile(), input);
            } catch (Exception exception) {
                // Runnable cannot throw checked exceptions, so anything from run is rethrown
                // unchecked and ends the thread.
                throw new IllegalStateException(exception);
            }
        }, "stand-in server");
        thread.start();
        // Blocking until "Done." appears means a caller can type commands as soon as the
        // constructor returns.
        await("Done.");
    }

    public void type(String... lines) throws IOException {
        for (String line : lines) {
            console.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
        console.flush();
    }

    /** Waits up to 20 s for the text to be printed, then returns all that was printed. */
    public String await(String text) throws InterruptedException {
        // 400 polls of 50 ms give the 20 s limit.
        for (int i = 0; i < 400 && !output().contains(text); i++) {
            Thread.sleep(50);
        }
        // Checked once more after the loop, because the loop also ends on the 400th poll.
        if (!output().contains(text)) {
            throw new AssertionError("No \"" + text + "\" in:\n" + output());
        }
        return output();
    }

    public String output() {
        synchronized (output) {
            return output.toString(StandardCharsets.UTF_8);
        }
    }

    public JavaPlugin plugin() {
        return (JavaPlugin) main.server().getPluginManager().getPlugin("GlobalReplay");
    }

    /** Stops the server, which flushes what the plug-in queued, and returns all it printed. */
    public String stop() throws Exception {
        // After an explicit stop the thread has ended, so close does not type "stop" a second
        // time.
        if (thread.isAlive()) {
            type("stop");
            thread.join(20_000);
        }
        return output();
    }

    @Override
    public void close() throws Exception {
        stop();
    }

    /** Every record of one dimension's hour files, read back through the plug-in's own storage. */
    public List<ReplayRecord> records(String dimension) throws IOException {
        ReplayStorage storage = new ReplayStorage(plugin());
        List<ReplayRecord> records = new ArrayList<>();
        for (String shard : storage.listShardNames(dimension)) {
            // A shard name is the hour followed by ".replay.lz4". The part before it, plus ":00",
            // parses as a COMMAND_TIME: 2024-03-05_10.replay.lz4 gives 2024-03-05_10:00.
            String hour = shard.substring(0, shard.indexOf(".replay.lz4"));
            records.addAll(storage.readShard(dimension, LocalDateTime.parse(hour + ":00", TimeFormats.COMMAND_TIME)));
        }
        return records;
    }

    public Path root() {
        return root;
    }

    private static void writePluginJar(Path jar) throws IOException {
        Path classes = Paths.get("target/classes");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.walk(classes)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                // Entry names are relative to target/classes and use forward slashes on every
                // platform, as jar entries must.
                out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, out);
                out.closeEntry();
            }
        }
    }

    /**
     * Takes the buffer's lock for each write, so output() never reads the buffer in the middle of
     * one write call.
     */
    private static final class SyncOut extends OutputStream {
        private final ByteArrayOutputStream target;

        private SyncOut(ByteArrayOutputStream target) {
            this.target = target;
        }

        @Override
        public void write(int b) {
            synchronized (target) {
                target.write(b);
            }
        }

        @Override
        public void write(byte[] bytes, int offset, int length) {
            synchronized (target) {
                target.write(bytes, offset, length);
            }
        }
    }
}
