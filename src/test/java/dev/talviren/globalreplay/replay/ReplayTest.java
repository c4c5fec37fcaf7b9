/*
 * Writes one fixed hour of records through the plug-in's storage before any player acts, then
 * drives /replay enter, pause, speed, goto, focus and exit. It checks what the viewer sees and
 * that they are put back afterwards. Frames place Steve at 5 64 5 and Kim at 9 64 9. Blocks are
 * placed at 1, 2 and 4. Steve's death, held item and swing follow, then a stop marker and a start
 * marker 350 ms apart, and one more Steve frame at 20 64 20 a minute later. The name of the
 * generated replay world is read back from the players listing.
 */
package dev.talviren.globalreplay.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talviren.globalreplay.StandInServer;
import dev.talviren.globalreplay.storage.RecordType;
import dev.talviren.globalreplay.storage.ReplayRecord;
import dev.talviren.globalreplay.storage.ReplayStorage;
import dev.talviren.globalreplay.util.TimeFormats;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Replays an hour written through the plug-in's storage: Steve and Kim walk, blocks are placed and
 * blown up, Steve dies, and the server stops and starts again, all in the first second of 10:00.
 */
class ReplayTest {
    /**
     * Every record is stamped from this hour onward. Its files later show up named 2024-03-05_10.
     */
    private static final LocalDateTime HOUR = LocalDateTime.of(2024, 3, 5, 10, 0);
    private static final UUID STEVE = Player.offlineId("Steve");

    @TempDir
    Path root;

    @Test
    void enterPlaysBackNearTheTargetOnArmorStandsAndExitRestoresTheViewer() throws Exception {
        StandInServer server = start(false);
        // Alex stands at 30 70 30 holding two diamonds, which exit must give back. Enter is typed
        // twice, and the second one is expected to be refused.
        server.type("join Alex", "op Alex", "give Alex DIAMOND 2", "move Alex 30 70 30", "as Alex replay enter overworld 2024-03-05_10:00 Steve",
                "as Alex replay enter overworld 2024-03-05_10:00 Steve");
        // The 350 ms between the stop and start markers is expected to be reported as 1 minute
        // offline.
        server.await("Server was offline for 1 minutes");
        assertTrue(server.output().contains("[to Alex] [GlobalReplay] Entered parallel world 2024-03-05_10:00, 2 players loaded, focusing Steve"));
        assertTrue(server.output().contains("[to Alex] [GlobalReplay] Focused replay player Steve"));
        assertTrue(server.output().contains("[to Alex] [GlobalReplay] Steve fell from a high place"));
        String world = replayWorld(server);
        // Alex lands next to Steve's recorded 5 64 5 rather than on it, in creative mode and with
        // an empty inventory.
        assertTrue(server.output().contains("Alex at " + world + " 6.50 65.00 6.50, CREATIVE, op, inventory []"));

        server.type("block " + world + " 1 64 1", "block " + world + " 2 64 2", "entities " + world);
        server.await("ARMOR_STAND Kim at " + world + " 9.00 64.00 9.00");
        // Without PacketEvents, replay players are armor stands at their first-frame positions.
        assertTrue(server.output().contains("ARMOR_STAND Steve at " + world + " 5.00 64.00 5.00"));
        // 1 64 1 was placed and stays STONE. 2 64 2 was placed and then blown up by the explosion,
        // so it is AIR.
        assertTrue(server.output().contains("block " + world + " 1 64 1: STONE"));
        assertTrue(server.output().contains("block " + world + " 2 64 2: AIR"));

        server.type("as Alex replay exit", "players", "block " + world + " 1 64 1");
        // Exit unloads the replay world, so asking for its block finds no world.
        server.await("no world " + world);
        // Exit puts back the location, game mode and inventory saved on entry.
        assertTrue(server.output().contains("Alex at world 30.00 70.00 30.00, SURVIVAL, op, inventory [DIAMOND x 2]"));
        assertTrue(server.output().contains("[to Alex] [GlobalReplay] You are already in a replay world."));
        assertTrue(server.output().contains("Temporary decompressed cache will be deleted after 5 idle minutes."));
        // The decompressed hour stays in temp after exit and is only cleared after the idle time.
        assertTrue(Files.isRegularFile(server.root().resolve("plugins/GlobalReplay/temp/overworld/2024-03-05_10.replay.tmp")));
    }

    @Test
    void pauseSpeedGotoAndFocusSteerPlaybackAndAStopRestoresTheViewer() throws Exception {
        StandInServer server = start(false);
        server.type("join Alex", "op Alex", "give Alex APPLE", "as Alex replay enter overworld 2024-03-05_10:00");
        server.await("Server was offline");
        String world = replayWorld(server);
        // Paused and jumped to 10:01, only Steve's frame at 10:01:00.1 falls in that minute, so
        // one entity is left.
        server.type("as Alex replay pause", "as Alex replay goto 2024-03-05_10:01", "wait 0.5", "entities " + world);
        server.await("1 entities in " + world);
        // speed 3 is not an allowed speed, and "2.0" is accepted as 2.0x. "10:01" has no date and
        // fails the format. Nobody has no frame. The second pause resumes playback.
        server.type("as Alex replay speed 3", "as Alex replay speed 2.0", "as Alex replay goto 10:01", "as Alex replay focus Nobody",
                "as Alex replay pause", "wait 0.5", "as Alex replay focus Steve", "players");
        // Focusing Steve moves Alex next to Steve's latest frame at 20 64 20.
        server.await("Alex at " + world + " 21.50 65.00 21.50");
        String output = server.output();
        assertTrue(output.contains("[to Alex] [GlobalReplay] Replay paused."));
        assertTrue(output.contains("[to Alex] [GlobalReplay] Jumped to 2024-03-05_10:01"));
        assertTrue(output.contains("[to Alex] [GlobalReplay] Playback speed must be 0.5, 1, 2, or 4."));
        assertTrue(output.contains("[to Alex] [GlobalReplay] Playback speed set to 2.0x"));
        assertTrue(output.contains("[to Alex] [GlobalReplay] Time format must be yyyy-MM-dd_HH:mm, for example 2024-01-15_23:47"));
        assertTrue(output.contains("[to Alex] [GlobalReplay] Player not found in the current replay yet: Nobody"));
        assertTrue(output.contains("[to Alex] [GlobalReplay] Replay resumed."));

        // Stopping the server while Alex is still in the replay must also give back his world,
        // mode and apple.
        server.stop();
        Player alex = server.plugin().getServer().getPlayerExact("Alex");
        assertEquals("world", alex.getWorld().getName());
        assertEquals(GameMode.SURVIVAL, alex.getGameMode());
        assertEquals("[APPLE x 1]", alex.getInventory().toString());
    }

    @Test
    void packetNpcsAreSentToTheViewerWithTheRecordedSkins() throws Exception {
        // With PacketEvents, replay players are sent to Alex as client-side fake players instead
        // of armor stands.
        StandInServer server = start(true);
        // The skin line gives Steve the texture value and signature his profile lookup should
        // return. Kim gets none, so her texture list is empty.
        server.type("skin Steve c2tpbi12YWx1ZQ== c2lnbmF0dXJl", "join Alex", "op Alex", "as Alex replay enter overworld 2024-03-05_10:00");
        server.await("Server was offline");
        String output = server.output();
        assertTrue(output.contains("[GlobalReplay] PacketEvents detected; replay NPCs will use client-side fake players."));
        assertTrue(output.contains("name=Steve, textureProperties=[TextureProperty[name=textures, value=c2tpbi12YWx1ZQ==, signature=c2lnbmF0dXJl]]"));
        assertTrue(output.contains("name=Kim, textureProperties=[]"));
        assertTrue(output.contains("[packet to Alex] SpawnPlayer"));
        // Steve's recorded swing and held item are sent to Alex as an animation packet and an
        // equipment packet.
        assertTrue(output.contains("[packet to Alex] EntityAnimation") && output.contains("SWING_MAIN_ARM"));
        assertTrue(output.contains("[packet to Alex] EntityEquipment") && output.contains("DIAMOND_SWORD"));
        server.type("entities " + replayWorld(server));
        // With fake players sent as packets, the world holds one entity rather than an armor stand
        // for each player.
        server.await("1 entities in " + replayWorld(server));
    }

    @Test
    void aViewerCannotChangeTheReplayWorldWhileOthersStillAreRecorded() throws Exception {
        StandInServer server = start(false);
        server.type("join Alex", "join Bob", "op Alex", "as Alex replay enter overworld 2024-03-05_10:00");
        server.await("Server was offline");
        String world = replayWorld(server);
        // Alex, inside the replay world, tries to place, break, use the chest at 4 64 4, drop and
        // pick up, and each must be cancelled. Bob places the same block in the real world, and
        // that must go through.
        server.type("give Alex APPLE", "place Alex 3 64 3 STONE", "break Alex 1 64 1", "use Alex 4 64 4", "drop Alex", "pickup Alex BREAD",
                "place Bob 3 64 3 STONE", "block " + world + " 3 64 3", "block " + world + " 1 64 1", "block world 3 64 3", "players");
        // Alex still holds the apple, because the cancelled drop and pickup changed nothing.
        server.await("Alex at " + world + " 0.50 64.00 0.50, CREATIVE, op, inventory [APPLE x 1]");
        assertTrue(server.output().contains("block " + world + " 3 64 3: AIR"));
        assertTrue(server.output().contains("block " + world + " 1 64 1: STONE"));
        assertTrue(server.output().contains("block world 3 64 3: STONE"));
        server.stop();

        // Bob's place is still recorded with his UUID, so the listener only stopped the viewer.
        assertTrue(server.records("overworld").stream().anyMatch(record -> record.type() == RecordType.BLOCK_PLACE
                && Player.offlineId("Bob").toString().equals(record.data().get("player"))));
        try (Stream<Path> dimensions = Files.list(server.root().resolve("plugins/GlobalReplay/recordings"))) {
            // Any recordings folder for a globalreplay_ world must hold none of the blocked action
            // types.
            for (Path dimension : dimensions.filter(path -> path.getFileName().toString().startsWith("globalreplay_")).toList()) {
                assertFalse(server.records(dimension.getFileName().toString()).stream().anyMatch(record -> record.type() == RecordType.BLOCK_PLACE
                        || record.type() == RecordType.BLOCK_BREAK || record.type() == RecordType.PLAYER_DROP_ITEM
                        || record.type() == RecordType.PLAYER_PICKUP_ITEM || record.type() == RecordType.CONTAINER_OPEN));
            }
        }
    }

    private StandInServer start(boolean packetEvents) throws Exception {
        StandInServer server = new StandInServer(root, packetEvents);
        // All records are queued and flushed to disk before the method returns, so the first enter
        // can read the hour.
        long start = TimeFormats.toEpochMillis(HOUR);
        ReplayStorage storage = new ReplayStorage(server.plugin());
        storage.enqueue(frame(start + 100, STEVE, "Steve", 5));
        storage.enqueue(frame(start + 120, Player.offlineId("Kim"), "Kim", 9));
        storage.enqueue(new ReplayRecord(start + 150, "overworld", RecordType.BLOCK_PLACE, Map.of("x", "1", "y", "64", "z", "1", "material", "STONE")));
        // The same block as the explosion below, with a lower-case material name.
        storage.enqueue(new ReplayRecord(start + 150, "overworld", RecordType.BLOCK_PLACE, Map.of("x", "2", "y", "64", "z", "2", "material", "stone")));
        // This chest is what Alex's use at 4 64 4 aims at in the read-only test.
        storage.enqueue(new ReplayRecord(start + 150, "overworld", RecordType.BLOCK_PLACE, Map.of("x", "4", "y", "64", "z", "4", "material", "CHEST")));
        storage.enqueue(new ReplayRecord(start + 200, "overworld", RecordType.EXPLOSION_BLOCK, Map.of("x", "2", "y", "64", "z", "2")));
        storage.enqueue(new ReplayRecord(start + 250, "overworld", RecordType.PLAYER_DEATH,
                Map.of("uuid", STEVE.toString(), "message", "Steve fell from a high place")));
        storage.enqueue(new ReplayRecord(start + 260, "overworld", RecordType.PLAYER_HELD_ITEM, Map.of("uuid", STEVE.toString(), "item", "DIAMOND_SWORD")));
        storage.enqueue(new ReplayRecord(start + 300, "overworld", RecordType.PLAYER_LEFT_CLICK, Map.of("uuid", STEVE.toString(), "hand", "MAIN")));
        // Markers go to _server, and the 350 ms between stop and start is the offline gap.
        storage.enqueue(new ReplayRecord(start + 350, "_server", RecordType.SERVER_STOP, Map.of()));
        storage.enqueue(new ReplayRecord(start + 700, "_server", RecordType.SERVER_START, Map.of()));
        // Steve's only frame in the 10:01 minute, at 20 64 20.
        storage.enqueue(frame(start + 60_100, STEVE, "Steve", 20));
        storage.flush();
        return server;
    }

    private static ReplayRecord frame(long timestamp, UUID uuid, String name, int at) {
        // Every value is a string. A coordinate such as 5 becomes "5.0".
        return new ReplayRecord(timestamp, "overworld", RecordType.PLAYER_FRAME, Map.of("uuid", uuid.toString(), "name", name,
                "x", at + ".0", "y", "64.0", "z", at + ".0", "yaw", "0", "pitch", "0", "gameMode", "SURVIVAL", "combat", "false"));
    }

    private static String replayWorld(StandInServer server) throws Exception {
        server.type("players");
        // Waits for the players line, then takes the world name up to the next whitespace. It only
        // matches world names that start with globalreplay_.
        Matcher matcher = Pattern.compile("Alex at (globalreplay_\\S+)").matcher(server.await("Alex at globalreplay_"));
        assertTrue(matcher.find());
        return matcher.group(1);
    }
}
