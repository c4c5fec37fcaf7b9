// Stand-in for the Bukkit API: a world is its blocks in a map (air until set) and its entities.
package org.bukkit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.inventory.ItemStack;

public class World {
    private final Server server;
    private final String name;
    private final Environment environment;
    private final long seed;
    private final Map<String, Material> blocks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Map<GameRule<?>, Object> gameRules = new HashMap<>();
    private boolean autoSave = true;
    private long time;
    private boolean storm;
    private boolean thundering;

    World(Server server, String name, Environment environment, long seed) {
        this.server = server;
        this.name = name;
        this.environment = environment;
        this.seed = seed;
    }

    public String getName() { return name; }
    public Environment getEnvironment() { return environment; }
    public long getSeed() { return seed; }
    public int getMinHeight() { return environment == Environment.NORMAL ? -64 : 0; }
    public int getMaxHeight() { return environment == Environment.NORMAL ? 320 : 256; }
    /**
     * Fixed at 0.5, 64, 0.5 in every world of this stub, whereas a Bukkit world returns its own
     * stored spawn point.
     */
    public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    /** Read and written by Block. */
    public Material typeAt(int x, int y, int z) { return blocks.getOrDefault(x + "," + y + "," + z, Material.AIR); }

    public void setTypeAt(int x, int y, int z, Material type) {
        if (type == Material.AIR) {
            blocks.remove(x + "," + y + "," + z);
        } else {
            blocks.put(x + "," + y + "," + z, type);
        }
    }

    public void setAutoSave(boolean value) { autoSave = value; }
    public <T> boolean setGameRule(GameRule<T> rule, T value) { gameRules.put(rule, value); return true; }
    public void setTime(long value) { time = value; }
    public void setStorm(boolean value) { storm = value; }
    public void setThundering(boolean value) { thundering = value; }

    public List<Entity> getEntities() { return List.copyOf(entities); }

    public Entity spawnEntity(Location location, EntityType type) {
        return spawn(type == EntityType.ARMOR_STAND ? new ArmorStand(location) : new Entity(type, location));
    }

    public Item dropItem(Location location, ItemStack item) {
        return spawn(new Item(location, item));
    }

    /** As a server does, a spawn that a listener cancels leaves the entity out of the world. */
    private <E extends Entity> E spawn(E entity) {
        entities.add(entity);
        EntitySpawnEvent event = new EntitySpawnEvent(entity);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            entity.remove();
        }
        return entity;
    }

    /** Entities move their own membership when they teleport or are removed. */
    public void addEntity(Entity entity) { entities.add(entity); }
    public void removeEntity(Entity entity) { entities.remove(entity); }

    public enum Environment {
        NORMAL,
        NETHER,
        THE_END
    }
}
