// Stand-in for the Bukkit API: an entity in a world, with its metadata, persistent data and tags.
package org.bukkit.entity;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

public class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();

    private final int entityId = IDS.incrementAndGet();
    private final UUID uniqueId;
    private final EntityType type;
    private final Map<String, MetadataValue> metadata = new ConcurrentHashMap<>();
    private final PersistentDataContainer persistentData = new PersistentDataContainer();
    private final Set<String> scoreboardTags = new HashSet<>();
    private Location location;
    private String customName;
    private boolean customNameVisible;
    private boolean gravity = true;
    private boolean invulnerable;
    private boolean silent;
    private Vector velocity = new Vector(0, 0, 0);
    private boolean removed;

    public Entity(EntityType type, Location location) {
        this(UUID.randomUUID(), type, location);
    }

    protected Entity(UUID uniqueId, EntityType type, Location location) {
        this.uniqueId = uniqueId;
        this.type = type;
        this.location = location.clone();
    }

    public int getEntityId() { return entityId; }
    public UUID getUniqueId() { return uniqueId; }
    public EntityType getType() { return type; }
    /**
     * An unnamed entity gives its enum constant, such as ARMOR_STAND, where Bukkit gives the
     * type's readable default name.
     */
    public String getName() { return customName != null ? customName : type.name(); }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    /**
     * Only remove() makes an entity invalid here, while in Bukkit a dead entity, or one in an
     * unloaded chunk, is invalid too.
     */
    public boolean isValid() { return !removed; }

    /** Moves the entity, across worlds too; the player overrides this to fire the teleport events. */
    public boolean teleport(Location destination) {
        moveTo(destination);
        return true;
    }

    /** Moves without events, as a walk does. */
    public void moveTo(Location destination) {
        World from = location.getWorld();
        location = destination.clone();
        if (!removed && from != destination.getWorld() && !(this instanceof Player)) {
            from.removeEntity(this);
            destination.getWorld().addEntity(this);
        }
    }

    public void remove() {
        removed = true;
        location.getWorld().removeEntity(this);
    }

    public boolean hasMetadata(String key) { return metadata.containsKey(key); }
    public void setMetadata(String key, MetadataValue value) { metadata.put(key, value); }
    public PersistentDataContainer getPersistentDataContainer() { return persistentData; }
    public Set<String> getScoreboardTags() { return scoreboardTags; }
    public boolean addScoreboardTag(String tag) { return scoreboardTags.add(tag); }

    public void setCustomName(String name) { customName = name; }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }
    public void setGravity(boolean value) { gravity = value; }
    public void setInvulnerable(boolean value) { invulnerable = value; }
    public void setSilent(boolean value) { silent = value; }
    public void setVelocity(Vector value) { velocity = value; }
}
