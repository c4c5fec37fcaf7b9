/*
 * Checks that any one exclusion marker is enough for ExclusionService to skip an entity. The
 * markers are a configured name in any case, a configured UUID, a fake-player name pattern, a
 * custom name, NPC metadata, a mythicmobs data key, a MythicMob scoreboard tag, and the exempt
 * permission. The service is built straight from the config of a running server, whose world
 * supplies the spawn location. A plain player and an unmarked armor stand are the cases that must
 * not be excluded.
 */
package dev.talviren.globalreplay.exclusion;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talviren.globalreplay.StandInServer;
import dev.talviren.globalreplay.config.ReplayConfig;

import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.PluginManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExclusionServiceTest {
    @Test
    void anySingleMarkerExcludes(@TempDir Path root) throws Exception {
        StandInServer standIn = new StandInServer(root, false, "recording:", "  excluded-entity-names: [Bob]",
                "  excluded-entity-uuids: [" + Player.offlineId("Carl") + ", not-a-uuid]");
        try {
            Server server = standIn.plugin().getServer();
            ExclusionService service = new ExclusionService(standIn.plugin(), ReplayConfig.load(standIn.plugin()));
            Location spawn = server.getWorld("world").getSpawnLocation();
            // The bad entry is only logged and skipped; Carl's valid UUID on the same list still
            // excludes him below.
            assertTrue(standIn.output().contains("WARNING: Ignoring invalid UUID in recording.excluded-entity-uuids: not-a-uuid"));

            Player alex = new Player(server, "Alex", "en_us", spawn);
            assertFalse(service.isExcluded(alex));
            assertFalse(service.isExcluded(new Entity(EntityType.ARMOR_STAND, spawn)));
            // "bOB" matches the configured Bob in any case, and Carl matches by UUID. The last
            // four names are not configured and are caught by their name patterns.
            for (String name : new String[] {"bOB", "Carl", "bot_1", "FakePlayer_2", "Carpet_x", "[FAKE]Steve"}) {
                assertTrue(service.isExcluded(new Player(server, name, "en_us", spawn)), name);
            }
            Entity named = new Entity(EntityType.ARMOR_STAND, spawn);
            named.setCustomName("BOB");
            // A custom name is compared like a player name, so "BOB" on an armor stand is
            // excluded.
            assertTrue(service.isExcluded(named));

            for (String key : new String[] {"NPC", "globalreplay_npc"}) {
                Entity entity = new Entity(EntityType.ARMOR_STAND, spawn);
                entity.setMetadata(key, new FixedMetadataValue(standIn.plugin(), true));
                assertTrue(service.isExcluded(entity), key);
            }
            Entity mythic = new Entity(EntityType.ARMOR_STAND, spawn);
            mythic.getPersistentDataContainer().set(new NamespacedKey("mythicmobs", "x"), PersistentDataType.STRING, "v");
            assertTrue(service.isExcluded(mythic));
            Entity tagged = new Entity(EntityType.ARMOR_STAND, spawn);
            tagged.addScoreboardTag("Boss_MythicMob");
            assertTrue(service.isExcluded(tagged));

            // The permission default is saved, turned on, and put back in finally. Alex is
            // excluded only while it is on, and is included again afterwards.
            PluginManager plugins = server.getPluginManager();
            String before = plugins.permissionDefault("globalreplay.exempt");
            plugins.addPermissionDefault("globalreplay.exempt", "true");
            try {
                assertTrue(service.isExcluded(alex));
            } finally {
                plugins.addPermissionDefault("globalreplay.exempt", before);
            }
            assertFalse(service.isExcluded(alex));
        } finally {
            standIn.stop();
        }
    }
}
