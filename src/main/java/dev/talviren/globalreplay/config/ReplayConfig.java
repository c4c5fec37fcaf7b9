/*
 * Builds an unmodifiable snapshot of the plugin's configuration through the static load method,
 * which is the only way to obtain an instance. Excluded entity names are lowercased, excluded
 * UUIDs are parsed with bad entries logged and skipped, auto-delete settings fall back to
 * defaults, the flush interval is clamped to at least one second, and the prefix has its ampersand
 * colour codes translated. The message method prepends that prefix to caller text.
 */
package dev.talviren.globalreplay.config;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ReplayConfig {
    private final int flushIntervalSeconds;
    private final AutoDelete autoDelete;
    private final Set<String> excludedEntityNames;
    private final Set<UUID> excludedEntityUuids;
    private final String prefix;

    private ReplayConfig(int flushIntervalSeconds, AutoDelete autoDelete, Set<String> excludedEntityNames, Set<UUID> excludedEntityUuids, String prefix) {
        this.flushIntervalSeconds = flushIntervalSeconds;
        this.autoDelete = autoDelete;
        this.excludedEntityNames = excludedEntityNames;
        this.excludedEntityUuids = excludedEntityUuids;
        this.prefix = prefix;
    }

    public static ReplayConfig load(JavaPlugin plugin) {
        FileConfiguration config = plugin.getConfig();
        Set<String> names = new HashSet<>();
        // Names are stored lowercased with Locale.ROOT so ExclusionService can match them
        // case-insensitively, whatever the server locale.
        for (String name : config.getStringList("recording.excluded-entity-names")) {
            names.add(name.toLowerCase(Locale.ROOT));
        }
        Set<UUID> uuids = new HashSet<>();
        for (String raw : config.getStringList("recording.excluded-entity-uuids")) {
            try {
                uuids.add(UUID.fromString(raw));
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warning("Ignoring invalid UUID in recording.excluded-entity-uuids: " + raw);
            }
        }
        // Each value falls back to its default when its key is absent.
        AutoDelete autoDelete = new AutoDelete(
                config.getBoolean("auto-delete.enabled", true),
                config.getInt("auto-delete.keep-full-quality-hours", 24),
                config.getInt("auto-delete.keep-low-quality-days", 7),
                config.getInt("auto-delete.delete-after-days", 30)
        );
        // Math.max keeps the interval positive, so a configured 0 or -5 becomes 1. Set.copyOf
        // gives unmodifiable sets, so callers of the getters cannot change the exclusions.
        return new ReplayConfig(Math.max(1, config.getInt("storage.flush-interval-seconds", 30)), autoDelete,
                Set.copyOf(names), Set.copyOf(uuids), color(config.getString("prefix", "&8[&bGlobalReplay&8]&r ")));
    }

    public int flushIntervalSeconds() { return flushIntervalSeconds; }
    public AutoDelete autoDelete() { return autoDelete; }
    public Set<String> excludedEntityNames() { return excludedEntityNames; }
    public Set<UUID> excludedEntityUuids() { return excludedEntityUuids; }
    public String prefix() { return prefix; }
    /**
     * Only the argument is translated here, because the prefix was already coloured in load.
     */
    public String message(String message) { return prefix + color(message); }

    private static String color(String text) {
        // A null input becomes the empty string, so a missing value yields an empty result.
        return ChatColor.translateAlternateColorCodes('&', text == null ? "" : text);
    }

    public record AutoDelete(boolean enabled, int keepFullQualityHours, int keepLowQualityDays, int deleteAfterDays) { }
}
