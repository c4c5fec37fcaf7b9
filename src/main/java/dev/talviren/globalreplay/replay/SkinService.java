package dev.talviren.globalreplay.replay;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Looks up recorded players' skins through the server's profile API and caches them by UUID.
 */
public final class SkinService {
    private final JavaPlugin plugin;
    private final Map<UUID, List<SkinTextures>> cache = new ConcurrentHashMap<>();

    public SkinService(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * complete(true) may block on a lookup, so this runs off the main thread. A player whose
     * profile cannot be completed is cached with no textures.
     */
    public void prefetch(List<UUID> playerIds) {
        for (UUID playerId : playerIds) {
            cache.computeIfAbsent(playerId, this::lookup);
        }
    }

    public List<SkinTextures> textures(UUID playerId) {
        return cache.getOrDefault(playerId, List.of());
    }

    private List<SkinTextures> lookup(UUID playerId) {
        PlayerProfile profile = plugin.getServer().createProfile(playerId);
        if (!profile.complete(true)) {
            return List.of();
        }
        return profile.getProperties().stream()
                .filter(property -> property.getName().equals("textures"))
                .map(property -> new SkinTextures(property.getValue(), property.getSignature()))
                .toList();
    }
}
