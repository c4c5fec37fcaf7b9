/*
 * Keeps at most one replay session per player and handles entering and leaving it. enter checks
 * permission and any existing session, then on an async task reads the dimension shard plus the
 * "_server" shard and prefetches skins, and hands the result back to the main thread. There
 * createSession builds a new world from the source world's seed and environment, captures the
 * player's state, clears inventory, switches to creative and starts the session. exit and shutdown
 * stop sessions, restore players and unload replay worlds without saving; exit also schedules
 * deletion of the temporary shards.
 */
package dev.talviren.globalreplay.replay;

import dev.talviren.globalreplay.config.ReplayConfig;
import dev.talviren.globalreplay.i18n.Messages;
import dev.talviren.globalreplay.storage.RecordType;
import dev.talviren.globalreplay.storage.ReplayRecord;
import dev.talviren.globalreplay.storage.ReplayStorage;
import dev.talviren.globalreplay.util.TimeFormats;
import dev.talviren.globalreplay.util.WorldKeys;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class ReplaySessionManager {
    /**
     * 20 ticks × 60 × 5 = 6000 ticks, five minutes at the normal 20 ticks per second.
     */
    private static final long TEMP_CACHE_IDLE_DELETE_TICKS = 20L * 60L * 5L;

    private final JavaPlugin plugin;
    private final ReplayStorage storage;
    private final SkinService skinService;
    private final ReplayNpcFactory npcFactory;
    /**
     * One entry per viewer in replay; added only in createSession and removed by exit or shutdown.
     */
    private final Map<UUID, ReplaySession> sessions = new ConcurrentHashMap<>();
    /**
     * Replaced by reload; sessions already running keep the config they were built with.
     */
    private ReplayConfig config;

    public ReplaySessionManager(JavaPlugin plugin, ReplayStorage storage, ReplayConfig config) {
        this.plugin = plugin;
        this.storage = storage;
        this.skinService = new SkinService(plugin);
        this.npcFactory = new ReplayNpcFactory(plugin);
        this.config = config;
    }

    public void reload(ReplayConfig config) {
        this.config = config;
        npcFactory.reloadAvailability();
    }

    public boolean isInReplay(UUID playerId) {
        return sessions.containsKey(playerId);
    }

    public boolean isReplayWorld(World world) {
        return sessions.values().stream().anyMatch(session -> session.replayWorld().equals(world));
    }

    public Optional<ReplaySession> session(Player player) {
        return Optional.ofNullable(sessions.get(player.getUniqueId()));
    }

    public void enter(Player player, String dimension, LocalDateTime time, String focusPlayer) {
        if (!player.hasPermission("globalreplay.enter")) {
            Messages.send(config, player, Messages.Key.NO_ENTER_PERMISSION);
            return;
        }
        if (sessions.containsKey(player.getUniqueId())) {
            Messages.send(config, player, Messages.Key.ALREADY_IN_REPLAY);
            return;
        }

        Messages.send(config, player, Messages.Key.DECOMPRESSING);
        // Shard reading and skin prefetching run off the main thread; every message and world step
        // afterwards is scheduled back with runTask.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            List<ReplayRecord> records;
            try {
                records = new ArrayList<>(storage.readShard(dimension, time));
                // Server-wide records such as stops and starts come from the "_server" shard and
                // are merged here; the session sorts the combined list.
                records.addAll(storage.readShard("_server", time));
            } catch (IOException exception) {
                plugin.getLogger().log(Level.WARNING, "Failed to load replay shard", exception);
                Bukkit.getScheduler().runTask(plugin, () -> Messages.send(config, player, Messages.Key.READ_FAILED));
                return;
            }

            Map<UUID, List<SkinTextures>> skins = prefetchSkins(records);
            Bukkit.getScheduler().runTask(plugin, () -> createSession(player, dimension, time, records, skins, focusPlayer));
        });
    }

    public void exit(Player player) {
        ReplaySession session = sessions.remove(player.getUniqueId());
        if (session == null) {
            Messages.send(config, player, Messages.Key.NOT_IN_REPLAY);
            return;
        }

        World replayWorld = session.replayWorld();
        LocalDateTime startTime = session.startTime();
        String dimension = session.dimension();

        // stop(true) restores the viewer's captured state before the replay world is unloaded.
        session.stop(true);
        // false unloads without saving, so replayed block changes are never written.
        Bukkit.unloadWorld(replayWorld, false);
        storage.deleteTempShardLater(dimension, startTime, TEMP_CACHE_IDLE_DELETE_TICKS);
        storage.deleteTempShardLater("_server", startTime, TEMP_CACHE_IDLE_DELETE_TICKS);
        Messages.send(config, player, Messages.Key.EXITED_CACHE);
    }

    /**
     * Unlike exit, leaves the temporary shards alone and sends no message.
     */
    public void shutdown() {
        List<UUID> active = new ArrayList<>(sessions.keySet());
        for (UUID playerId : active) {
            ReplaySession session = sessions.remove(playerId);
            if (session == null) {
                continue;
            }
            World replayWorld = session.replayWorld();
            session.stop(true);
            Bukkit.unloadWorld(replayWorld, false);
        }
    }

    private void createSession(
            Player player,
            String dimension,
            LocalDateTime time,
            List<ReplayRecord> records,
            Map<UUID, List<SkinTextures>> skins,
            String focusPlayer
    ) {
        // The player may have left while the shards were loading on the async task.
        if (!player.isOnline()) {
            return;
        }
        // A second enter typed while the first was still loading ends here, so the first session
        // keeps the state it captured.
        if (sessions.containsKey(player.getUniqueId())) {
            Messages.send(config, player, Messages.Key.ALREADY_IN_REPLAY);
            return;
        }

        Messages.send(config, player, Messages.Key.DECOMPLETE);
        Optional<World> sourceWorld = WorldKeys.findWorld(dimension);
        if (sourceWorld.isEmpty()) {
            Messages.send(config, player, Messages.Key.UNKNOWN_DIMENSION, dimension);
            return;
        }

        // The first 8 characters of the UUID plus the current millis give each session its own
        // world name.
        String worldName = "globalreplay_" + player.getUniqueId().toString().substring(0, 8) + "_" + System.currentTimeMillis();
        // Same environment and seed make the terrain generate from the same seed as the source;
        // structures are left out.
        WorldCreator creator = new WorldCreator(worldName)
                .environment(sourceWorld.get().getEnvironment())
                .seed(sourceWorld.get().getSeed())
                .generateStructures(false);

        World replayWorld = Bukkit.createWorld(creator);
        if (replayWorld == null) {
            Messages.send(config, player, Messages.Key.WORLD_CREATE_FAILED);
            return;
        }

        configureReplayWorld(replayWorld);
        // Captured before the inventory is cleared and the game mode changed, so restoring returns
        // the original state.
        AdminState state = AdminState.capture(player);
        player.getInventory().clear();
        player.setGameMode(GameMode.CREATIVE);

        // Keeps the player's x, z, yaw and pitch from the source location, with y clamped into the
        // new world.
        Location entry = entryLocation(state.location(), replayWorld);
        player.teleport(entry);

        ReplaySession session = new ReplaySession(plugin, config, npcFactory, player, dimension, replayWorld, state, time, records, skins, focusPlayer);
        sessions.put(player.getUniqueId(), session);
        session.start();

        // The focus suffix is empty when no focus name was given.
        String focusSuffix = focusPlayer == null || focusPlayer.isBlank() ? "" : Messages.raw(player, Messages.Key.FOCUS_SUFFIX, focusPlayer);
        Messages.send(config, player, Messages.Key.ENTERED_WORLD, time.format(TimeFormats.COMMAND_TIME), session.recordedPlayerCount(), focusSuffix);
    }

    /**
     * Distinct raw uuid strings are parsed and malformed or blank ones dropped, then skins are
     * fetched for the rest.
     */
    private Map<UUID, List<SkinTextures>> prefetchSkins(List<ReplayRecord> records) {
        List<UUID> playerIds = records.stream()
                .filter(record -> record.type() == RecordType.PLAYER_FRAME)
                .map(record -> record.data().get("uuid"))
                .distinct()
                .map(this::parseUuid)
                .flatMap(Optional::stream)
                .collect(Collectors.toList());

        skinService.prefetch(playerIds);

        // If two strings parse to the same UUID, such as different letter case, the merge keeps
        // the first entry.
        return playerIds.stream().collect(Collectors.toMap(uuid -> uuid, skinService::textures, (first, second) -> first));
    }

    private Optional<UUID> parseUuid(String raw) {
        try {
            return raw == null || raw.isBlank() ? Optional.empty() : Optional.of(UUID.fromString(raw));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Freezes the world at a clear noon (time 6000) with no mob spawning and no saving, so only
     * replayed changes alter it.
     */
    private void configureReplayWorld(World world) {
        world.setAutoSave(false);
        world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
        world.setGameRule(GameRule.DO_MOB_SPAWNING, false);
        world.setGameRule(GameRule.DO_WEATHER_CYCLE, false);
        world.setGameRule(GameRule.KEEP_INVENTORY, true);
        world.setTime(6000L);
        world.setStorm(false);
        world.setThundering(false);
    }

    private static Location entryLocation(Location sourceLocation, World replayWorld) {
        // Example: with limits -64 and 320, y = -100 becomes -63 and y = 400 becomes 319.
        double y = Math.max(replayWorld.getMinHeight() + 1.0D, Math.min(sourceLocation.getY(), replayWorld.getMaxHeight() - 1.0D));
        return new Location(replayWorld, sourceLocation.getX(), y, sourceLocation.getZ(), sourceLocation.getYaw(), sourceLocation.getPitch());
    }
}
