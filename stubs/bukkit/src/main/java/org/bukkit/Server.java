// Stand-in for the Bukkit server: worlds, online players, plug-ins, scheduler and console output.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.io.PrintStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final PrintStream out;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<UUID, PlayerProfile> knownProfiles = new ConcurrentHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console;

    public Server(PrintStream out) {
        this.out = out;
        this.console = new ConsoleCommandSender(out);
        createWorld(new WorldCreator("world").environment(World.Environment.NORMAL));
        createWorld(new WorldCreator("world_nether").environment(World.Environment.NETHER));
        createWorld(new WorldCreator("world_the_end").environment(World.Environment.THE_END));
    }

    public String getName() { return "StandInServer"; }
    public PrintStream out() { return out; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ConsoleCommandSender getConsoleSender() { return console; }

    /**
     * Names are matched exactly here, so "WORLD" and "world" are two worlds, unlike a Bukkit
     * server, which looks worlds up by lower-cased name.
     */
    public synchronized World getWorld(String name) { return worlds.get(name); }
    public synchronized List<World> getWorlds() { return List.copyOf(worlds.values()); }

    public synchronized World createWorld(WorldCreator creator) {
        return worlds.computeIfAbsent(creator.name(), name -> new World(this, name, creator.environment(), creator.seed()));
    }

    /** As a server does, a world with players in it is not unloaded. */
    public synchronized boolean unloadWorld(World world, boolean save) {
        // Unlike a Bukkit server, which also refuses to unload its main world, this stub removes
        // any world without players, the default world too.
        if (world == null || getOnlinePlayers().stream().anyMatch(player -> player.getWorld() == world)) {
            return false;
        }
        return worlds.remove(world.getName(), world);
    }

    public synchronized Collection<Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    public synchronized Player getPlayer(UUID id) { return players.get(id); }

    public synchronized Player getPlayerExact(String name) {
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public synchronized void addPlayer(Player player) {
        players.put(player.getUniqueId(), player);
        rememberProfile(player.getUniqueId(), player.getName());
    }

    public synchronized void removePlayer(Player player) { players.remove(player.getUniqueId()); }

    public PlayerProfile createProfile(UUID id) { return new PlayerProfile(id, null); }

    /** The profile the server keeps for a player it has seen, or null. */
    public PlayerProfile knownProfile(UUID id) { return knownProfiles.get(id); }

    public PlayerProfile rememberProfile(UUID id, String name) {
        return knownProfiles.computeIfAbsent(id, ignored -> new PlayerProfile(id, name));
    }
}
