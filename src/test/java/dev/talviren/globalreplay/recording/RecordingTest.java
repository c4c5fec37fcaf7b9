/*
 * Starts a server, takes players through joins, moves, fights, block and container actions, deaths
 * and dimension changes, then stops it and reads the records back dimension by dimension. Every
 * check comes after stop, because stop is what writes the queued records to the shards. Start and
 * stop markers go to _server, and player records go to the dimension they happened in. Item
 * snapshots are decoded here with a plain ObjectInputStream, in the layout ItemSnapshotCodec
 * writes: a count, then one object per slot.
 */
package dev.talviren.globalreplay.recording;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talviren.globalreplay.StandInServer;
import dev.talviren.globalreplay.storage.RecordType;
import dev.talviren.globalreplay.storage.ReplayRecord;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecordingTest {
    @TempDir
    Path root;

    @Test
    void startWritesConfigAndMarkersAndStopFlushes() throws Exception {
        StandInServer server = new StandInServer(root, false);
        assertTrue(Files.isRegularFile(root.resolve("plugins/GlobalReplay/config.yml")));
        // No exclusion hook plug-in is loaded on this server, so start prints this notice.
        assertTrue(server.output().contains("[GlobalReplay] No supported fake-player/NPC exclusion hooks detected."));
        server.type("op Alex", "join Alex", "wait 0.3");
        server.stop();

        List<RecordType> markers = server.records("_server").stream().map(ReplayRecord::type).toList();
        assertEquals(List.of(RecordType.SERVER_START, RecordType.SERVER_STOP), markers);
        // onlinePlayers is "0" because the start marker is written before Alex joins.
        assertEquals("0", server.records("_server").get(0).data().get("onlinePlayers"));
        assertTrue(types(server.records("overworld")).containsAll(Set.of(RecordType.PLAYER_JOIN, RecordType.PLAYER_FRAME)));
    }

    @Test
    void framesFollowStillnessMovementAndCombatIntoEachDimensionsShard() throws Exception {
        StandInServer server = new StandInServer(root, false);
        server.type("join Alex", "wait 1.5", "move Alex 3 64 3", "wait 0.3", "join Bob", "hurt Alex Bob", "wait 1", "tp Alex world_nether 8 70 8", "wait 0.3");
        server.stop();

        List<ReplayRecord> frames = frames(server.records("overworld")).stream().filter(frame -> frame.data().get("name").equals("Alex")).toList();
        // Alex's first frame is at his spawn x of 0.5, printed with four decimals. The next one is
        // at the 3.0 he moved to.
        assertEquals("0.5000", frames.get(0).data().get("x"));
        // Still for 1.5 s: no second frame until the move.
        assertEquals("3.0000", frames.get(1).data().get("x"));
        // The gap covers at least 1.4 s of the 1.5 s standstill, so no frame was written in
        // between.
        assertTrue(frames.get(1).timestamp() - frames.get(0).timestamp() >= 1400);
        long combat = frames.stream().filter(frame -> frame.data().get("combat").equals("true")).count();
        // After "hurt Alex Bob", at least 10 of Alex's frames in the following second carry
        // combat=true.
        assertTrue(combat >= 10, "frames in combat: " + combat);
        assertTrue(frames(server.records("overworld")).stream().filter(frame -> frame.data().get("name").equals("Bob"))
                .filter(frame -> frame.data().get("combat").equals("true")).count() >= 10, "the attacker is in combat too");
        // After the teleport his frames go to the nether shard, and the first one there has his
        // new x of 8.
        assertEquals("8.0000", frames(server.records("nether")).get(0).data().get("x"));
        assertTrue(types(server.records("nether")).contains(RecordType.DIMENSION_CHANGE));
    }

    @Test
    void actionsAreRecordedWithSnapshotsOfTheStacks() throws Exception {
        StandInServer server = new StandInServer(root, false);
        server.type("join Alex", "wait 0.2", "give Alex BREAD 3", "give Alex STONE 5",
                "break Alex 1 64 1", "place Alex 2 64 2 DIRT", "place Alex 5 64 5 STONE", "explode world 5 64 5",
                "open Alex 7 64 7", "click Alex 28", "drag Alex", "click Alex 27", "click Alex 1", "close Alex",
                "give Alex BREAD 3", "give Alex TORCH", "swing Alex", "use Alex", "use Alex 2 64 2", "eat Alex", "pickup Alex APPLE 2", "hold Alex 1", "wait 0.2", "drop Alex",
                "die Alex", "respawn Alex", "tp Alex world_the_end 0 64 0", "quit Alex", "wait 0.3");
        server.stop();

        List<ReplayRecord> records = server.records("overworld");
        // Compared as a whole set, so no record type other than these may appear in the overworld
        // shard.
        assertEquals(EnumSet.of(RecordType.PLAYER_FRAME, RecordType.PLAYER_JOIN, RecordType.BLOCK_BREAK, RecordType.BLOCK_PLACE,
                RecordType.EXPLOSION_BLOCK, RecordType.CONTAINER_OPEN, RecordType.PLAYER_INVENTORY_CLICK, RecordType.CONTAINER_SNAPSHOT,
                RecordType.PLAYER_INVENTORY, RecordType.CONTAINER_CLOSE, RecordType.PLAYER_LEFT_CLICK, RecordType.PLAYER_RIGHT_CLICK,
                RecordType.PLAYER_CONSUME, RecordType.PLAYER_PICKUP_ITEM, RecordType.PLAYER_HELD_ITEM, RecordType.PLAYER_DROP_ITEM,
                RecordType.PLAYER_DEATH, RecordType.PLAYER_RESPAWN, RecordType.DIMENSION_CHANGE), types(records));
        // Alex quit after teleporting to the end, so his quit is recorded in the_end.
        assertTrue(types(server.records("the_end")).containsAll(Set.of(RecordType.DIMENSION_CHANGE, RecordType.PLAYER_QUIT)));
        // The explosion at 5 64 5 is expected to name TNT as its source.
        assertEquals("TNT", first(records, RecordType.EXPLOSION_BLOCK).data().get("entity"));
        assertEquals("DIRT", first(records, RecordType.BLOCK_PLACE).data().get("material"));
        assertEquals("TORCH", first(records, RecordType.PLAYER_HELD_ITEM).data().get("item"));
        assertEquals("Alex died", first(records, RecordType.PLAYER_DEATH).data().get("message"));

        // The stone was dragged into the chest, then the bread clicked into its second slot.
        List<ReplayRecord> chest = records.stream().filter(record -> record.type() == RecordType.CONTAINER_SNAPSHOT).toList();
        // The last chest snapshot holds the chest's final 27 slots. The stone is in slot 0 and the
        // bread in slot 1.
        ItemStack[] contents = decode(chest.get(chest.size() - 1).data().get("snapshot"));
        assertEquals(27, contents.length);
        assertEquals(new ItemStack(Material.STONE, 5), contents[0]);
        assertEquals(new ItemStack(Material.BREAD, 3), contents[1]);
        ItemStack[] storage = decode(first(records, RecordType.PLAYER_INVENTORY).data().get("storage"));
        // storage holds the 36 main slots. extra holds a single slot, empty here, so it decodes to
        // one null.
        assertEquals(36, storage.length);
        assertArrayEquals(new ItemStack[1], decode(first(records, RecordType.PLAYER_INVENTORY).data().get("extra")));
    }

    @Test
    void excludedNamesAndHookFreeServersAreHandled() throws Exception {
        StandInServer server = new StandInServer(root, false, "recording:", "  excluded-entity-names: [bob]");
        // bob is configured in lower case and still matches Bob. Every overworld record must carry
        // the name Alex, so none of Bob's joins, frames, moves or places are recorded.
        server.type("join Bob", "join Alex", "move Bob 9 64 9", "place Bob 1 64 1 STONE", "wait 0.3");
        server.stop();

        Set<String> names = server.records("overworld").stream().map(record -> record.data().get("name")).collect(Collectors.toSet());
        assertEquals(Set.of("Alex"), names);
        // No hooks were found, so the enabled-hooks line must not be printed.
        assertFalse(server.output().contains("Enabled exclusion hooks"));
    }

    private static Set<RecordType> types(List<ReplayRecord> records) {
        // An EnumSet compares with EnumSet.of by contents alone, ignoring order and duplicates.
        return records.stream().map(ReplayRecord::type).collect(Collectors.toCollection(() -> EnumSet.noneOf(RecordType.class)));
    }

    private static List<ReplayRecord> frames(List<ReplayRecord> records) {
        return records.stream().filter(record -> record.type() == RecordType.PLAYER_FRAME).toList();
    }

    private static ReplayRecord first(List<ReplayRecord> records, RecordType type) {
        return records.stream().filter(record -> record.type() == type).findFirst().orElseThrow();
    }

    private static ItemStack[] decode(String snapshot) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(snapshot)))) {
            // Reads the count first and then that many objects, the same order encode writes them
            // in. A null object is an empty slot.
            ItemStack[] items = new ItemStack[in.readInt()];
            for (int i = 0; i < items.length; i++) {
                items[i] = (ItemStack) in.readObject();
            }
            return items;
        }
    }
}
