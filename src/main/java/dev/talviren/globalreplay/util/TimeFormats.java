/*
 * Converts between epoch milliseconds and wall-clock times in the JVM's default time zone, and
 * reads and writes two text patterns: minute-precision command times and hour-precision shard
 * labels. Parse failures become an empty Optional instead of an exception.
 */
package dev.talviren.globalreplay.util;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Optional;

public final class TimeFormats {
    public static final DateTimeFormatter COMMAND_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH:mm");
    public static final DateTimeFormatter SHARD_HOUR = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH");

    private TimeFormats() {
    }

    /**
     * The text must match COMMAND_TIME exactly, including the underscore between date and time.
     */
    public static Optional<LocalDateTime> parseCommandTime(String raw) {
        try {
            return Optional.of(LocalDateTime.parse(raw, COMMAND_TIME));
        } catch (DateTimeParseException ignored) {
            return Optional.empty();
        }
    }

    public static long toEpochMillis(LocalDateTime time) {
        // During a daylight-saving gap the local time is shifted forward; during an overlap the
        // earlier offset is used.
        return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    public static LocalDateTime fromEpochMillis(long millis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
    }

    public static String formatCommandTime(long millis) {
        return fromEpochMillis(millis).format(COMMAND_TIME);
    }

    public static String formatShardHour(long millis) {
        return fromEpochMillis(millis).format(SHARD_HOUR);
    }
}
