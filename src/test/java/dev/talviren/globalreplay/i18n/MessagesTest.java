/*
 * Tests how message text is looked up. The language is picked from the part of the locale before
 * the underscore, in any case. English is used for the console and for locales that are unknown,
 * empty or null. Arguments fill {0}, {1} and so on by position. raw returns the text with its
 * &-codes untouched, while text puts the configured prefix in front and turns & into §.
 */
package dev.talviren.globalreplay.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.talviren.globalreplay.StandInServer;
import dev.talviren.globalreplay.config.ReplayConfig;
import dev.talviren.globalreplay.i18n.Messages.Key;

import java.nio.file.Path;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessagesTest {
    private final Server server = new Server(System.out);

    private Player player(String locale) {
        return new Player(server, "P", locale, server.getWorld("world").getSpawnLocation());
    }

    @Test
    void languageFollowsLocalePrefixWithEnglishFallback() {
        String english = "&cYou are not in a replay world.";
        assertEquals("&cVous n'êtes pas dans un monde de relecture.", Messages.raw(player("fr_ca"), Key.NOT_IN_REPLAY));
        assertEquals("&c你不在回放世界中。", Messages.raw(player("zh_tw"), Key.NOT_IN_REPLAY));
        assertEquals("&cNo estás en un mundo de repetición.", Messages.raw(player("ES_MX"), Key.NOT_IN_REPLAY));
        // en_gb is English already, de_de has no translation, and null and "" give no language at
        // all.
        for (String locale : new String[] {"en_gb", null, "", "de_de"}) {
            assertEquals(english, Messages.raw(player(locale), Key.NOT_IN_REPLAY), "locale " + locale);
        }
        assertEquals(english, Messages.raw(server.getConsoleSender(), Key.NOT_IN_REPLAY));
        // The help line is just the command, so its text is the same in Chinese as in English.
        assertEquals("&7/replay pause", Messages.raw(player("zh_cn"), Key.HELP_PAUSE));
    }

    @Test
    void placeholdersAreFilledByIndex() {
        CommandSender console = server.getConsoleSender();
        assertEquals("&aEntered parallel world &fw&a, &f3&a players loaded&7, focusing &fAlex",
                Messages.raw(console, Key.ENTERED_WORLD, "w", 3, Messages.raw(console, Key.FOCUS_SUFFIX, "Alex")));
        // Placeholders without an argument stay as written. On the next line, a null argument
        // prints as "null" and an extra argument is ignored.
        assertEquals("&aEntered parallel world &fw&a, &f{1}&a players loaded{2}", Messages.raw(console, Key.ENTERED_WORLD, "w"));
        assertEquals("&aJumped to &fnull", Messages.raw(console, Key.JUMPED, null, "extra"));
        assertEquals("&aПереход к &f2024-01-15_23:47", Messages.raw(player("ru_ru"), Key.JUMPED, "2024-01-15_23:47"));
    }

    @Test
    void textAddsColouredPrefix(@TempDir Path root) throws Exception {
        // A running server is needed here only to load a config that sets a custom prefix.
        StandInServer standIn = new StandInServer(root, false, "prefix: \"&8[&bGR&8]&r \"");
        try {
            ReplayConfig config = ReplayConfig.load(standIn.plugin());
            assertEquals("§8[§bGR§8]§r §aJumped to §fx", Messages.text(config, player("en_us"), Key.JUMPED, "x"));
            assertEquals("§8[§bGR§8]§r §aDéplacement vers §fx", Messages.text(config, player("fr_fr"), Key.JUMPED, "x"));
        } finally {
            standIn.stop();
        }
    }
}
