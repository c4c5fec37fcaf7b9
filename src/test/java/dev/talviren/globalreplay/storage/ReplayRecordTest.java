/*
 * Checks the one-line text form of ReplayRecord: toLine followed by fromLine must give back an
 * equal record, while fromLine returns empty for lines it cannot read and drops only those map
 * entries it cannot split into a key and value.
 */
package dev.talviren.globalreplay.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class ReplayRecordTest {
    @Test
    void lineRoundTripKeepsSeparatorsAndUnicode() {
        Map<String, String> data = new LinkedHashMap<>();
        // Key, value and world hold tab, newline, '&', '=' and '%', the characters that separate
        // fields and pairs or start an escape, so toLine must escape them for the round trip to
        // hold.
        data.put("k\t=&%", "a\tb\nc&d=e%20f");
        data.put("name", "Ünïcödé 日本語 🙂");
        data.put("nothing", null);
        ReplayRecord record = new ReplayRecord(1_709_632_800_123L, "my\tworld\n&=%", RecordType.CONTAINER_SNAPSHOT, data);
        String line = record.toLine();
        assertFalse(line.contains("\n"));
        // Exactly four fields (timestamp, world, type, data), so the tab inside the world name
        // must be escaped too.
        assertEquals(4, line.split("\t", -1).length);

        ReplayRecord back = ReplayRecord.fromLine(line).orElseThrow();
        // A null value comes back as an empty string, so the expected map is changed before
        // comparing.
        data.put("nothing", "");
        assertEquals(new ReplayRecord(record.timestamp(), record.world(), record.type(), data), back);

        // An empty map still round-trips, with an empty fourth field.
        ReplayRecord empty = new ReplayRecord(5, "w", RecordType.PLAYER_JOIN, Map.of());
        assertEquals(Optional.of(empty), ReplayRecord.fromLine(empty.toLine()));
    }

    @Test
    void malformedLinesAreRejectedAndBadPairsDropped() {
        // Only three fields, so there is no data field.
        assertEquals(Optional.empty(), ReplayRecord.fromLine("5\tw\tPLAYER_JOIN"));
        assertEquals(Optional.empty(), ReplayRecord.fromLine("five\tw\tPLAYER_JOIN\t"));
        assertEquals(Optional.empty(), ReplayRecord.fromLine("5\tw\tNO_SUCH_TYPE\t"));
        // A bad percent escape rejects the whole line instead of dropping the pair.
        assertEquals(Optional.empty(), ReplayRecord.fromLine("5\tw\tPLAYER_JOIN\tk=%zz"));

        // "noequals" has no '=' and "=orphan" has an empty key, so both are dropped; "e=" is kept
        // with an empty value.
        ReplayRecord record = ReplayRecord.fromLine("5\tw\tPLAYER_JOIN\tnoequals&=orphan&k=v&e=").orElseThrow();
        assertEquals(Map.of("k", "v", "e", ""), record.data());
    }
}
