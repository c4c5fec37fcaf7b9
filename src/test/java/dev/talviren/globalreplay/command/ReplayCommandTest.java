/*
 * Drives /replay through console lines and checks the replies. It covers usage, argument and
 * permission errors, listing shard days, reload, tab completion and messages in the player's own
 * language. A line starting "as Name" runs the command as that player, and a reply to a player is
 * printed with "[to Name]" in front of it. Each test waits for a reply it expects before it reads
 * the output, because the server answers on its own thread.
 */
package dev.talviren.globalreplay.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talviren.globalreplay.StandInServer;
import dev.talviren.globalreplay.storage.RecordType;
import dev.talviren.globalreplay.util.TimeFormats;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReplayCommandTest {
    @TempDir
    Path root;

    @Test
    void helpListAndArgumentErrors() throws Exception {
        try (StandInServer server = new StandInServer(root, false)) {
            server.type("replay", "replay list", "join Alex", "replay frobnicate", "wait 0.2", "replay pause", "replay enter overworld",
                    "as Alex replay enter overworld 2024-01-15_23:00", "op Alex", "as Alex replay enter overworld 23:00",
                    "as Alex replay pause", "as Alex replay enter mars 2024-01-15_23:00", "as Alex replay speed", "as Alex replay focus");
            // Waiting for this usage line, from the last focus command, gives the earlier replies
            // time to print. The reply about mars is still awaited on its own at the end.
            server.await("Usage: /replay focus <player|uuid|me>");
            String output = server.output();
            // Help is printed twice, once for the bare "replay" and once for the unknown
            // "frobnicate", so the first and last positions of the list line differ.
            assertTrue(output.indexOf("[GlobalReplay] /replay list [dimension]") != output.lastIndexOf("[GlobalReplay] /replay list [dimension]"));
            // Without a dimension, list reports each dimension, and nether has no shards in this
            // fresh folder.
            assertTrue(output.contains("[GlobalReplay] nether: no replay files found."));
            assertTrue(output.contains("[GlobalReplay] This command can only be run by a player."));
            assertTrue(output.contains("[GlobalReplay] Usage: /replay enter <dimension> <yyyy-MM-dd_HH:mm> [player|uuid|me]"));
            // Alex is not op at this point, so enter is refused. After "op Alex", the time "23:00"
            // without a date fails the format check instead.
            assertTrue(output.contains("[to Alex] [GlobalReplay] You do not have permission to enter replay worlds."));
            assertTrue(output.contains("[to Alex] [GlobalReplay] Time format must be yyyy-MM-dd_HH:mm, for example 2024-01-15_23:00"));
            assertTrue(output.contains("[to Alex] [GlobalReplay] You are not in a replay world."));
            assertTrue(output.contains("[to Alex] [GlobalReplay] Usage: /replay speed <0.5/1/2/4>"));
            server.await("[to Alex] [GlobalReplay] Unknown dimension or world: mars");

            // Stopping writes this run's records into the current hour's shard. A second server on
            // the same folder is then expected to list that hour's date: the first 10 characters
            // of the shard hour, for example 2024-01-15.
            server.stop();
            String hour = TimeFormats.formatShardHour(System.currentTimeMillis());
            // again is not covered by try-with-resources, so it is stopped by hand. The outer
            // close then finds its own thread already ended.
            StandInServer again = new StandInServer(root, false);
            again.type("replay list overworld");
            again.await("[GlobalReplay] overworld: one file = 60 minutes");
            again.await("  - " + hour.substring(0, 10));
            again.stop();
        }
    }

    @Test
    void reloadNeedsTheAdminPermissionAndRereadsTheConfig() throws Exception {
        try (StandInServer server = new StandInServer(root, false)) {
            server.type("join Bob", "as Bob replay reload");
            server.await("[to Bob] [GlobalReplay] You do not have permission to reload GlobalReplay.");
            Path config = server.root().resolve("plugins/GlobalReplay/config.yml");
            // Replaces the config with a new prefix and Bob on the excluded list. Both should take
            // effect only after the reload done as op.
            Files.write(config, List.of("prefix: '&7<R> '", "recording:", "  excluded-entity-names: [Bob]"));
            server.type("op Bob", "as Bob replay reload", "wait 0.3", "place Bob 1 64 1 STONE", "wait 0.2");
            server.await("[to Bob] <R> Configuration reloaded.");
            server.stop();
            // Bob's place comes after the reload, so no BLOCK_PLACE record shows that the new
            // exclusion list was read.
            assertFalse(server.records("overworld").stream().anyMatch(record -> record.type() == RecordType.BLOCK_PLACE));
        }
    }

    @Test
    void tabCompletesSubcommandsDimensionsSpeedsAndTargets() throws Exception {
        try (StandInServer server = new StandInServer(root, false)) {
            server.type("join Alex", "tab Alex replay ", "tab Alex replay SP", "tab Alex replay enter ", "tab Alex replay list o",
                    "tab Alex replay speed ", "tab Alex replay enter overworld 2024-01-15_23:00 ", "tab Alex replay exit x", "tab Alex replay focus a");
            // "focus a" completes to [Alex]. The [me, self, @s, Alex] list answers the player
            // argument of enter, and "exit x" gives [].
            String output = server.await("[tab Alex] [Alex]");
            assertTrue(output.contains("[tab Alex] [enter, pause, speed, goto, focus, exit, list, reload]"));
            // The upper-case "SP" still completes to speed.
            assertTrue(output.contains("[tab Alex] [speed]"));
            assertTrue(output.contains("[tab Alex] [nether, overworld, the_end]"));
            assertTrue(output.contains("[tab Alex] [overworld]"));
            assertTrue(output.contains("[tab Alex] [0.5, 1, 2, 4]"));
            assertTrue(output.contains("[tab Alex] [me, self, @s, Alex]"));
            assertTrue(output.contains("[tab Alex] []"));
        }
    }

    @Test
    void playersReadMessagesInTheirClientLanguage() throws Exception {
        try (StandInServer server = new StandInServer(root, false)) {
            // fr_CA and ru_ru are matched by their language part whatever the case. The console
            // has no locale, so it gets English.
            server.type("join Pierre fr_CA", "join Ivan ru_ru", "as Pierre replay pause", "as Ivan replay goto", "replay exit");
            server.await("[GlobalReplay] This command can only be run by a player.");
            assertTrue(server.output().contains("[to Pierre] [GlobalReplay] Vous n'êtes pas dans un monde de relecture."));
            assertTrue(server.output().contains("[to Ivan] [GlobalReplay] Использование: /replay goto <yyyy-MM-dd_HH:mm>"));
        }
    }
}
