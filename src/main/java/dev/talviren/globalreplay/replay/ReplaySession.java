/*
 * Plays back a time-sorted list of recorded events to one viewer inside a separate world. A
 * scheduler task runs every tick, advances a virtual clock by the real time elapsed times the
 * speed factor, and applies each record whose timestamp has been reached by moving a cursor
 * forward. Player frame records spawn or move NPCs held in a map keyed by recorded player UUID,
 * block records rewrite blocks in the replay world, and the other action records animate an NPC
 * that already exists. start must be called before anything plays; stop cancels the task, removes
 * every NPC and can restore the viewer's captured state.
 */
package dev.talviren.globalreplay.replay;

import dev.talviren.globalreplay.config.ReplayConfig;
import dev.talviren.globalreplay.i18n.Messages;
import dev.talviren.globalreplay.storage.RecordType;
import dev.talviren.globalreplay.storage.ReplayRecord;
import dev.talviren.globalreplay.util.TimeFormats;

import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class ReplaySession {
    private final JavaPlugin plugin;
    private final ReplayConfig config;
    private final ReplayNpcFactory npcFactory;
    private final UUID viewerId;
    private final String dimension;
    private final World replayWorld;
    private final AdminState adminState;
    private final LocalDateTime startTime;
    private final List<ReplayRecord> records;
    private final Map<UUID, List<SkinTextures>> skins;
    /**
     * NPCs currently shown, keyed by recorded player UUID; filled only when player frame records
     * arrive and emptied by stop and gotoTime.
     */
    private final Map<UUID, ReplayNpc> npcs = new HashMap<>();
    private final String initialFocusPlayer;

    private BukkitTask task;
    /**
     * Position of the replay clock in epoch milliseconds; tick only moves it forward, and only
     * gotoTime can set it elsewhere.
     */
    private long timelineMillis;
    /**
     * Wall-clock time of the last tick or control change; pause, speed and jump reset it so that
     * the next tick does not count earlier real time as playback.
     */
    private long lastRealMillis;
    /**
     * Index of the next record to apply; every record before it has already been applied for the
     * current timeline.
     */
    private int cursor;
    private double speed = 1.0D;
    private boolean paused;
    /**
     * Becomes true after the first frame matching the initial focus target, so the viewer is
     * teleported there only once.
     */
    private boolean initialFocusResolved;
    /**
     * Timestamp of a SERVER_STOP record still waiting for its SERVER_START; null when no outage is
     * pending.
     */
    private Long offlineSinceMillis;

    public ReplaySession(
            JavaPlugin plugin,
            ReplayConfig config,
            ReplayNpcFactory npcFactory,
            Player viewer,
            String dimension,
            World replayWorld,
            AdminState adminState,
            LocalDateTime startTime,
            List<ReplayRecord> records,
            Map<UUID, List<SkinTextures>> skins,
            String initialFocusPlayer
    ) {
        this.plugin = plugin;
        this.config = config;
        this.npcFactory = npcFactory;
        this.viewerId = viewer.getUniqueId();
        this.dimension = dimension;
        this.replayWorld = replayWorld;
        this.adminState = adminState;
        this.startTime = startTime;
        this.timelineMillis = TimeFormats.toEpochMillis(startTime);
        // tick applies records in list order and stops at the first future timestamp, so the list
        // must be sorted or earlier events behind a later one would be held back.
        this.records = records.stream().sorted(Comparator.comparingLong(ReplayRecord::timestamp)).toList();
        this.skins = Map.copyOf(skins);
        // A null or blank focus name becomes null, which makes applyPlayerFrame skip the focus
        // check entirely.
        this.initialFocusPlayer = initialFocusPlayer == null || initialFocusPlayer.isBlank() ? null : initialFocusPlayer;
        // Records older than the start time are never applied; playback begins with the first
        // record at or after it.
        this.cursor = firstRecordAtOrAfter(timelineMillis);
    }

    /**
     * Cancelling first keeps a repeated start from running two timers, and resetting
     * lastRealMillis keeps time spent before starting out of the clock.
     */
    public void start() {
        stopTaskOnly();
        lastRealMillis = System.currentTimeMillis();
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
    }

    /**
     * Removes NPCs even when the viewer is offline; the viewer is restored only when requested and
     * still online.
     */
    public void stop(boolean restoreViewer) {
        stopTaskOnly();

        npcs.values().forEach(ReplayNpc::remove);
        npcs.clear();

        Player viewer = Bukkit.getPlayer(viewerId);
        if (restoreViewer && viewer != null) {
            adminState.restore(viewer);
        }
    }

    public World replayWorld() {
        return replayWorld;
    }

    public String dimension() {
        return dimension;
    }

    public LocalDateTime startTime() {
        return startTime;
    }

    /**
     * Counts distinct non-blank uuid values among player frame records, comparing them as raw
     * strings without parsing.
     */
    public int recordedPlayerCount() {
        return (int) records.stream()
                .filter(record -> record.type() == RecordType.PLAYER_FRAME)
                .map(record -> record.data().get("uuid"))
                .filter(uuid -> uuid != null && !uuid.isBlank())
                .distinct()
                .count();
    }

    public void togglePause(Player player) {
        paused = !paused;
        lastRealMillis = System.currentTimeMillis();
        Messages.send(config, player, paused ? Messages.Key.REPLAY_PAUSED : Messages.Key.REPLAY_RESUMED);
    }

    /**
     * The value is stored as given; tick multiplies each real-time interval by it.
     */
    public void setSpeed(Player player, double speed) {
        this.speed = speed;
        lastRealMillis = System.currentTimeMillis();
        Messages.send(config, player, Messages.Key.SPEED_SET, speed);
    }

    /**
     * Recomputes the cursor from scratch, so both forward and backward jumps work; blocks already
     * changed stay as they are.
     */
    public void gotoTime(Player player, LocalDateTime time) {
        timelineMillis = TimeFormats.toEpochMillis(time);
        cursor = firstRecordAtOrAfter(timelineMillis);
        lastRealMillis = System.currentTimeMillis();
        // Drops a pending outage so a stop before the jump is not paired with a start after it.
        offlineSinceMillis = null;

        // NPCs are removed because their positions belong to the old time; the next frame for each
        // player spawns it again.
        npcs.values().forEach(ReplayNpc::remove);
        npcs.clear();

        Messages.send(config, player, Messages.Key.JUMPED, time.format(TimeFormats.COMMAND_TIME));
    }

    /**
     * Returns false when no current NPC matches the name, otherwise moves the viewer next to that
     * NPC.
     */
    public boolean focus(Player player, String playerName) {
        Optional<ReplayNpc> npc = findNpc(player, playerName);
        if (npc.isEmpty()) {
            return false;
        }

        teleportNear(player, npc.get().location());
        return true;
    }

    private void tick() {
        Player viewer = Bukkit.getPlayer(viewerId);
        if (viewer == null) {
            // The viewer went offline, so the task and NPCs are torn down without trying to
            // restore a missing player.
            stop(false);
            return;
        }

        if (!paused) {
            long now = System.currentTimeMillis();
            long elapsed = now - lastRealMillis;
            lastRealMillis = now;
            // Example: 50 ms elapsed at speed 1.5 adds 75 ms; the cast drops fractions, so 50 ms
            // at 0.33 adds 16 ms.
            timelineMillis += (long) (elapsed * speed);
        } else {
            // While paused the reference time keeps tracking now, so resuming does not add the
            // paused span.
            lastRealMillis = System.currentTimeMillis();
        }

        // Applies every record now due in one tick, which can be many after a high speed or a long
        // tick; records sharing a timestamp are all applied.
        while (cursor < records.size() && records.get(cursor).timestamp() <= timelineMillis) {
            apply(records.get(cursor), viewer);
            cursor++;
        }
    }

    private void apply(ReplayRecord record, Player viewer) {
        switch (record.type()) {
            case PLAYER_FRAME -> applyPlayerFrame(record, viewer);
            // Breaks and explosions both clear the block to air.
            case BLOCK_BREAK, EXPLOSION_BLOCK -> setBlock(record, Material.AIR);
            // A missing or unknown material name falls back to air.
            case BLOCK_PLACE -> setBlock(record, material(record.data().get("material")).orElse(Material.AIR));
            case PLAYER_LEFT_CLICK -> applyHandAnimation(record, false);
            // Left clicks always swing the main hand; right clicks use the recorded hand.
            case PLAYER_RIGHT_CLICK -> applyHandAnimation(record, offHand(record));
            case PLAYER_CONSUME -> applyConsume(record);
            case PLAYER_PICKUP_ITEM -> applyPickup(record);
            case PLAYER_DROP_ITEM -> applyDrop(record);
            case PLAYER_HELD_ITEM -> applyHeldItem(record);
            case PLAYER_INVENTORY_CLICK -> applyInventoryClick(record);
            case CONTAINER_OPEN -> applyContainerInteraction(record, true);
            case CONTAINER_CLOSE -> applyContainerInteraction(record, false);
            // Uses the recorded death message, or the localized default when absent, prefixed with
            // a gray color code.
            case PLAYER_DEATH -> viewer.sendMessage(config.message("&7" + record.data().getOrDefault("message", Messages.raw(viewer, Messages.Key.PLAYER_DIED))));
            // Only remembers the stop time; the outage message is sent when the matching
            // SERVER_START is applied.
            case SERVER_STOP -> offlineSinceMillis = record.timestamp();
            case SERVER_START -> applyServerStart(record, viewer);
            default -> {
            }
        }
    }

    private void applyPlayerFrame(ReplayRecord record, Player viewer) {
        Map<String, String> data = record.data();

        UUID playerId;
        try {
            // A missing or malformed uuid makes the whole frame be skipped; missing coordinates
            // below parse as 0.
            playerId = UUID.fromString(data.getOrDefault("uuid", ""));
        } catch (IllegalArgumentException ignored) {
            return;
        }

        Location location = new Location(
                replayWorld,
                number(data.get("x")),
                number(data.get("y")),
                number(data.get("z")),
                (float) number(data.get("yaw")),
                (float) number(data.get("pitch"))
        );

        String name = data.getOrDefault("name", playerId.toString());
        String displayName = data.getOrDefault("displayName", name);

        // The first frame for a player spawns the NPC with its prefetched skins, later frames only
        // update name and location; if spawn returns null, compute stores nothing and the next
        // frame tries again.
        npcs.compute(playerId, (ignored, existing) -> {
            if (existing == null) {
                return npcFactory.spawn(viewer, playerId, name, displayName, skins.getOrDefault(playerId, List.of()), location);
            }

            existing.update(displayName, location);
            return existing;
        });

        // Focus is checked on every frame until the target first appears, so a target that shows
        // up late is still found.
        if (!initialFocusResolved && initialFocusPlayer != null && matchesInitialTarget(viewer, playerId, name, displayName)) {
            teleportNear(viewer, location);
            initialFocusResolved = true;
            Messages.send(config, viewer, Messages.Key.FOCUSED_PLAYER, name);
        }
    }

    private void setBlock(ReplayRecord record, Material material) {
        int x = integer(record.data().get("x"));
        int y = integer(record.data().get("y"));
        int z = integer(record.data().get("z"));
        // Coordinates above or below the world's height limits are skipped instead of passed to
        // getBlockAt.
        if (y < replayWorld.getMinHeight() || y > replayWorld.getMaxHeight()) {
            return;
        }
        Block block = replayWorld.getBlockAt(x, y, z);
        // Passing false turns off physics, so neighbouring blocks do not react to the replayed
        // change.
        block.setType(material, false);
    }

    private void applyHandAnimation(ReplayRecord record, boolean offHand) {
        npc(record).ifPresent(npc -> npc.swingHand(offHand));
    }

    private void applyConsume(ReplayRecord record) {
        // The item name defaults to air's name when the record has none.
        npc(record).ifPresent(npc -> npc.consume(record.data().getOrDefault("item", Material.AIR.name()), offHand(record)));
    }

    private void applyPickup(ReplayRecord record) {
        npc(record).ifPresent(npc -> npc.pickupItem(item(record), amount(record)));
    }

    private void applyDrop(ReplayRecord record) {
        npc(record).ifPresent(npc -> npc.dropItem(item(record), amount(record)));
    }

    private void applyHeldItem(ReplayRecord record) {
        npc(record).ifPresent(npc -> npc.setHeldItem(item(record), false));
    }

    /**
     * Swings the main hand and, unless the clicked item is air (any case), shows it as the held
     * item.
     */
    private void applyInventoryClick(ReplayRecord record) {
        npc(record).ifPresent(npc -> {
            npc.swingHand(false);
            String item = item(record);
            if (!Material.AIR.name().equalsIgnoreCase(item)) {
                npc.setHeldItem(item, false);
            }
        });
    }

    private void applyContainerInteraction(ReplayRecord record, boolean open) {
        Location blockLocation = new Location(
                replayWorld,
                integer(record.data().get("x")),
                integer(record.data().get("y")),
                integer(record.data().get("z"))
        );
        // Coordinates are whole block positions; the material defaults to chest when unrecorded.
        npc(record).ifPresent(npc -> npc.interactContainer(open, blockLocation, record.data().getOrDefault("material", Material.CHEST.name())));
    }

    /**
     * Empty when the uuid is malformed or no frame has spawned that NPC yet, for example just
     * after a time jump.
     */
    private Optional<ReplayNpc> npc(ReplayRecord record) {
        try {
            return Optional.ofNullable(npcs.get(UUID.fromString(record.data().getOrDefault("uuid", ""))));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Resolution order: self aliases or a UUID string look up directly, then the viewer's own name
     * maps to the viewer's NPC, then the first NPC whose plain name matches ignoring case; with
     * duplicate names the HashMap order decides.
     */
    private Optional<ReplayNpc> findNpc(Player viewer, String target) {
        Optional<UUID> targetId = targetUuid(viewer, target);
        if (targetId.isPresent()) {
            return Optional.ofNullable(npcs.get(targetId.get()));
        }

        String normalized = plainText(target);
        if (normalized.equalsIgnoreCase(viewer.getName())) {
            ReplayNpc selfNpc = npcs.get(viewer.getUniqueId());
            if (selfNpc != null) {
                return Optional.of(selfNpc);
            }
        }

        return npcs.values().stream()
                .filter(candidate -> plainText(candidate.playerName()).equalsIgnoreCase(normalized))
                .findFirst();
    }

    /**
     * Same resolution order as findNpc, but works on a frame's data before the NPC exists and also
     * accepts a display name match.
     */
    private boolean matchesInitialTarget(Player viewer, UUID playerId, String name, String displayName) {
        Optional<UUID> targetId = targetUuid(viewer, initialFocusPlayer);
        if (targetId.isPresent()) {
            return playerId.equals(targetId.get());
        }

        String normalized = plainText(initialFocusPlayer);
        if (normalized.equalsIgnoreCase(viewer.getName())) {
            return playerId.equals(viewer.getUniqueId());
        }

        return plainText(name).equalsIgnoreCase(normalized) || plainText(displayName).equalsIgnoreCase(normalized);
    }

    private static Optional<UUID> targetUuid(Player viewer, String target) {
        String normalized = plainText(target);
        if (normalized.equalsIgnoreCase("me") || normalized.equalsIgnoreCase("self") || normalized.equalsIgnoreCase("@s")) {
            return Optional.of(viewer.getUniqueId());
        }

        try {
            return Optional.of(UUID.fromString(normalized));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    private static boolean offHand(ReplayRecord record) {
        // Any value other than "OFF", including a missing hand, counts as the main hand.
        return "OFF".equalsIgnoreCase(record.data().getOrDefault("hand", "MAIN"));
    }

    private static String item(ReplayRecord record) {
        return record.data().getOrDefault("item", Material.AIR.name());
    }

    private static int amount(ReplayRecord record) {
        // Missing, malformed, zero or negative amounts all become 1.
        return Math.max(1, integer(record.data().get("amount")));
    }

    private void applyServerStart(ReplayRecord record, Player viewer) {
        if (offlineSinceMillis == null) {
            return;
        }

        // Example: stop at 0 and start at 150000 ms gives 2 minutes; any outage under a minute
        // reports 1.
        long minutes = Math.max(1L, (record.timestamp() - offlineSinceMillis) / 60000L);
        Messages.send(config, viewer, Messages.Key.SERVER_OFFLINE, minutes);
        offlineSinceMillis = null;
    }

    /**
     * Linear scan over the sorted list; returns the list size when every record is earlier, so
     * tick has nothing left to apply.
     */
    private int firstRecordAtOrAfter(long timestamp) {
        for (int index = 0; index < records.size(); index++) {
            if (records.get(index).timestamp() >= timestamp) {
                return index;
            }
        }
        return records.size();
    }

    /**
     * Cancels only the timer, leaving NPCs and the viewer untouched, which lets start reuse it.
     */
    private void stopTaskOnly() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private static void teleportNear(Player player, Location location) {
        // Offsets by 1.5 blocks on x and z and 1 up so the viewer does not land inside the target.
        player.teleport(location.clone().add(1.5D, 1.0D, 1.5D));
    }

    private static Optional<Material> material(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }

        try {
            // Lookup is case-insensitive by upper-casing with the root locale before the enum
            // match.
            return Optional.of(Material.valueOf(raw.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Missing or unparsable values become 0.0, so a broken coordinate puts things at 0 rather than
     * failing.
     */
    private static double number(String raw) {
        if (raw == null) {
            return 0.0D;
        }

        try {
            return Double.parseDouble(raw);
        } catch (NumberFormatException ignored) {
            return 0.0D;
        }
    }

    /**
     * Missing or unparsable values become 0; decimals such as "3.5" also fail to parse and give 0.
     */
    private static int integer(String raw) {
        if (raw == null) {
            return 0;
        }

        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Trims and strips color and format codes written with § or &, e.g. " &aSteve" becomes
     * "Steve"; null gives an empty string.
     */
    private static String plainText(String raw) {
        if (raw == null) {
            return "";
        }

        return raw.trim()
                .replaceAll("(?i)§[0-9A-FK-OR]", "")
                .replaceAll("(?i)&[0-9A-FK-OR]", "");
    }
}
