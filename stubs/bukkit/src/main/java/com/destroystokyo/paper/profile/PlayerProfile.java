// Stand-in for the Paper API: a player's profile, completed from what the server knows of that player.
package com.destroystokyo.paper.profile;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;

public class PlayerProfile {
    private final UUID id;
    private String name;
    private final Set<ProfileProperty> properties = ConcurrentHashMap.newKeySet();

    public PlayerProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() { return name; }
    public Set<ProfileProperty> getProperties() { return properties; }

    /** Fills the name and, with textures, the properties from the server's record of this player; false if it has none. */
    public boolean complete(boolean textures) {
        PlayerProfile known = Bukkit.getServer().knownProfile(id);
        if (known == null) {
            return false;
        }
        name = known.getName();
        if (textures) {
            properties.addAll(known.getProperties());
        }
        return true;
    }
}
