/*
 * Holds one replay event and converts it to and from a single tab-separated text line: timestamp,
 * URL-encoded world, type name, then the data map as URL-encoded key=value pairs joined by '&'.
 * URL encoding turns tabs, '&', '=' and newlines into percent escapes, so no world, key or value
 * can break the line or the pair structure.
 */
package dev.talviren.globalreplay.storage;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public record ReplayRecord(long timestamp, String world, RecordType type, Map<String, String> data) {
    public ReplayRecord {
        // Copies the map in insertion order and wraps it read-only, so later changes to the
        // caller's map do not reach the record; a null map throws here.
        data = Collections.unmodifiableMap(new LinkedHashMap<>(data));
    }

    public static ReplayRecord of(String world, RecordType type, Map<String, String> data) {
        return new ReplayRecord(System.currentTimeMillis(), world, type, data);
    }

    public String toLine() {
        return timestamp + "\t" + encode(world) + "\t" + type.name() + "\t" + encodeData(data);
    }

    public static Optional<ReplayRecord> fromLine(String line) {
        // The limit of 4 keeps the data field whole even if it is empty; too few fields, or a bad
        // number, escape or type name, yields empty instead of throwing.
        String[] parts = line.split("\t", 4);
        if (parts.length != 4) {
            return Optional.empty();
        }
        try {
            long timestamp = Long.parseLong(parts[0]);
            String world = decode(parts[1]);
            RecordType type = RecordType.valueOf(parts[2]);
            Map<String, String> data = decodeData(parts[3]);
            return Optional.of(new ReplayRecord(timestamp, world, type, data));
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    private static String encodeData(Map<String, String> data) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (!first) {
                builder.append('&');
            }
            first = false;
            builder.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return builder.toString();
    }

    private static Map<String, String> decodeData(String encoded) {
        Map<String, String> data = new LinkedHashMap<>();
        if (encoded.isBlank()) {
            return data;
        }
        for (String pair : encoded.split("&")) {
            int split = pair.indexOf('=');
            // Pairs without '=' or with an empty key such as "=x" are dropped, and a repeated key
            // keeps the last value.
            if (split <= 0) {
                continue;
            }
            data.put(decode(pair.substring(0, split)), decode(pair.substring(split + 1)));
        }
        return data;
    }

    private static String encode(String raw) {
        // A null world, key or value is written as an empty field, so it reads back as an empty
        // string, not null.
        return URLEncoder.encode(raw == null ? "" : raw, StandardCharsets.UTF_8);
    }

    private static String decode(String encoded) {
        return URLDecoder.decode(encoded, StandardCharsets.UTF_8);
    }
}
