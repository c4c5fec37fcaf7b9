/*
 * Decides whether an entity should be left out of recording by running a chain of checks and
 * returning true at the first match. The checks are, in order: configured UUIDs, configured names,
 * this plugin's own NPC metadata, the exempt permission on players, NPC-style metadata keys,
 * fake-player name prefixes, persistent data keys and scoreboard tags. The current ReplayConfig
 * can be swapped by reload. Construction and reload also rescan the server for the named NPC
 * plugins and log which ones are enabled.
 */
package dev.talviren.globalreplay.exclusion;

import dev.talviren.globalreplay.config.ReplayConfig;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class ExclusionService {
    public static final String REPLAY_NPC_METADATA = "globalreplay_npc";
    private final JavaPlugin plugin;
    private final Logger logger;
    /**
     * This field is not final so reload can replace it, and later isExcluded calls read the new
     * lists.
     */
    private ReplayConfig config;
    private final Set<String> detectedModules = ConcurrentHashMap.newKeySet();

    public ExclusionService(JavaPlugin plugin, ReplayConfig config) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.config = config;
        rescanModules();
    }

    public void reload(ReplayConfig config) {
        this.config = config;
        rescanModules();
    }

    public void rescanModules() {
        // Clearing first drops plugins that have been disabled since the last scan.
        detectedModules.clear();
        PluginManager pm = plugin.getServer().getPluginManager();
        detect(pm, "Citizens");
        detect(pm, "Shopkeepers");
        detect(pm, "MythicMobs");
        detect(pm, "NPCLib");
        detect(pm, "LuckPerms");
        if (detectedModules.isEmpty()) {
            logger.info("No supported fake-player/NPC exclusion hooks detected.");
        } else {
            logger.info("Enabled exclusion hooks: " + String.join(", ", detectedModules));
        }
    }

    public boolean isExcluded(Entity entity) {
        UUID uuid = entity.getUniqueId();
        // The cheapest exact lookup runs first.
        if (config.excludedEntityUuids().contains(uuid)) return true;
        String name = entity.getName();
        // Lowercasing matches the lowercased config set, so an entity named "Steve" matches a
        // configured "STEVE".
        if (name != null && config.excludedEntityNames().contains(name.toLowerCase(Locale.ROOT))) return true;
        if (entity.hasMetadata(REPLAY_NPC_METADATA)) return true;
        // The permission check applies only to players.
        if (entity instanceof Player player && player.hasPermission("globalreplay.exempt")) return true;
        // Only the presence of each metadata key is tested, never its value.
        if (entity.hasMetadata("NPC") || entity.hasMetadata("shopkeeper") || entity.hasMetadata("Shopkeeper")
                || entity.hasMetadata("MYTHIC_MOB") || entity.hasMetadata("MythicMob") || entity.hasMetadata("mythicmob")
                || entity.hasMetadata("NPCLib") || entity.hasMetadata("npc-lib")) {
            return true;
        }
        // Name prefixes commonly used by fake-player/bot plugins
        String lowerName = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (lowerName.startsWith("fakeplayer_") || lowerName.startsWith("carpet_") || lowerName.startsWith("[fake]") || lowerName.startsWith("bot_")) {
            return true;
        }
        if (hasSuspiciousPersistentKey(entity.getPersistentDataContainer())) return true;
        // Tags are matched by case-insensitive substring, so a tag such as "Citizens_NPC" counts.
        return entity.getScoreboardTags().stream().anyMatch(tag -> tag.toLowerCase(Locale.ROOT).contains("mythicmob")
                || tag.toLowerCase(Locale.ROOT).contains("shopkeeper")
                || tag.toLowerCase(Locale.ROOT).contains("npclib")
                || tag.toLowerCase(Locale.ROOT).contains("citizens"));
    }

    /**
     * Returns true if any key's namespace or key part contains one of the listed fragments.
     * Because the key part is tested for "npc", any key like "npc_id" from any plugin matches.
     */
    private boolean hasSuspiciousPersistentKey(PersistentDataContainer container) {
        for (NamespacedKey key : container.getKeys()) {
            String namespace = key.getNamespace().toLowerCase(Locale.ROOT);
            String value = key.getKey().toLowerCase(Locale.ROOT);
            if (namespace.contains("shopkeepers") || namespace.contains("mythic") || namespace.contains("npclib")
                    || value.contains("shopkeeper") || value.contains("mythicmob") || value.contains("npc")) {
                return true;
            }
        }
        return false;
    }


    private void detect(PluginManager pm, String name) {
        // Only enabled plugins are recorded, so a plugin that is installed but disabled is not
        // listed.
        if (pm.isPluginEnabled(name)) {
            detectedModules.add(name);
        }
    }
}
