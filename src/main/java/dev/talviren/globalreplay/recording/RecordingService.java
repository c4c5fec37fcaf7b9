package dev.talviren.globalreplay.recording;

import dev.talviren.globalreplay.exclusion.ExclusionService;
import dev.talviren.globalreplay.storage.RecordType;
import dev.talviren.globalreplay.storage.ReplayRecord;
import dev.talviren.globalreplay.storage.ReplayStorage;
import dev.talviren.globalreplay.util.WorldKeys;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * 录制监听器：把玩家、方块和容器事件转换为记录并写入存储队列。
 */
public final class RecordingService implements Listener {
    /**
     * Sampling intervals in milliseconds, used to decide which ticks write a player frame.
     */
    private static final long IDLE_SAMPLE_MILLIS = 10_000;
    private static final long MOVING_SAMPLE_MILLIS = 1_000;
    private static final long COMBAT_SAMPLE_MILLIS = 50;
    /**
     * Time a hit keeps a player at the combat rate.
     */
    private static final long COMBAT_WINDOW_MILLIS = 5_000;

    // 玩家采样会访问 Bukkit 实体，因此由主线程定时器驱动。
    private final JavaPlugin plugin;
    private final ReplayStorage storage;
    private final ExclusionService exclusionService;
    private final Map<UUID, SampleState> samples = new ConcurrentHashMap<>();
    /**
     * Null whenever the sampler is not running.
     */
    private BukkitTask samplerTask;

    public RecordingService(JavaPlugin plugin, ReplayStorage storage, ExclusionService exclusionService) {
        this.plugin = plugin;
        this.storage = storage;
        this.exclusionService = exclusionService;
    }

    public void start() {
        // Cancelling first keeps a repeated start from leaving two sampler timers running.
        stopSamplerOnly();
        recordServerMarker(RecordType.SERVER_START);
        // Runs every tick, starting one tick after start. It must run on the main thread because
        // it reads Bukkit entities.
        samplerTask = plugin.getServer().getScheduler().runTaskTimer(plugin, this::samplePlayers, 1L, 1L);
    }

    public void stop() {
        stopSamplerOnly();
        // The sampler is cancelled before the stop marker, so this timer writes no frames after
        // SERVER_STOP.
        recordServerMarker(RecordType.SERVER_STOP);
    }

    private void stopSamplerOnly() {
        if (samplerTask != null) {
            samplerTask.cancel();
            samplerTask = null;
        }
    }

    private void samplePlayers() {
        long now = System.currentTimeMillis();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (exclusionService.isExcluded(player)) {
                // Dropping the state means an excluded player who later becomes included starts
                // over, with a null lastLocation and an immediate frame.
                samples.remove(player.getUniqueId());
                continue;
            }
            SampleState state = samples.computeIfAbsent(player.getUniqueId(), ignored -> new SampleState());
            // 静止时降低采样频率；移动和战斗会提高采样频率。
            boolean moving = state.lastLocation == null || movedMeaningfully(state.lastLocation, player.getLocation());
            // combatUntilMillis defaults to 0, so a player never marked by markCombat is never in
            // combat.
            boolean combat = state.combatUntilMillis >= now;
            // The timer runs every tick, and the interval only decides which ticks write a frame.
            // The 50 ms combat interval is about one tick, so a player in combat is framed almost
            // every tick, a moving player about once a second, and an idle one every 10 s.
            long interval = combat ? COMBAT_SAMPLE_MILLIS : moving ? MOVING_SAMPLE_MILLIS : IDLE_SAMPLE_MILLIS;
            // A fresh SampleState has lastFrameMillis 0, so a newly seen or newly re-included
            // player is always framed on the first tick.
            if (now - state.lastFrameMillis < interval) {
                continue;
            }
            recordPlayerFrame(player.getUniqueId(), player.getName(), player.getDisplayName(), player.getLocation(), player.getGameMode(), combat);
            state.lastFrameMillis = now;
            // A copy is kept, so the movement test compares against the position at the last frame
            // and not against an object that may change later.
            state.lastLocation = player.getLocation().clone();
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onJoin(PlayerJoinEvent event) {
        if (exclusionService.isExcluded(event.getPlayer())) {
            return;
        }
        Location location = event.getPlayer().getLocation();
        storage.enqueue(ReplayRecord.of(WorldKeys.fromWorld(location.getWorld()), RecordType.PLAYER_JOIN, data(
                "uuid", event.getPlayer().getUniqueId().toString(),
                "name", event.getPlayer().getName(),
                "displayName", event.getPlayer().getDisplayName(),
                "x", number(location.getX()), "y", number(location.getY()), "z", number(location.getZ()))));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // This runs before the exclusion check, so sampling state is cleared for every quitting
        // player, excluded or not.
        samples.remove(event.getPlayer().getUniqueId());
        if (exclusionService.isExcluded(event.getPlayer())) {
            return;
        }
        Location location = event.getPlayer().getLocation();
        storage.enqueue(ReplayRecord.of(WorldKeys.fromWorld(location.getWorld()), RecordType.PLAYER_QUIT, data(
                "uuid", event.getPlayer().getUniqueId().toString(),
                "name", event.getPlayer().getName(),
                "displayName", event.getPlayer().getDisplayName(),
                "x", number(location.getX()), "y", number(location.getY()), "z", number(location.getZ()))));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (exclusionService.isExcluded(event.getPlayer())) {
            return;
        }
        Block block = event.getBlock();
        storage.enqueue(ReplayRecord.of(WorldKeys.fromWorld(block.getWorld()), RecordType.BLOCK_BREAK, blockData(
                block, "player", event.getPlayer().getUniqueId().toString(), "material", block.getType().name())));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (exclusionService.isExcluded(event.getPlayer())) {
            return;
        }
        Block block = event.getBlockPlaced();
        storage.enqueue(ReplayRecord.of(WorldKeys.fromWorld(block.getWorld()), RecordType.BLOCK_PLACE, blockData(
                block, "player", event.getPlayer().getUniqueId().toString(), "material", block.getType().name())));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onExplosion(EntityExplodeEvent event) {
        // One record is written per destroyed block. An explosion with no source entity is tagged
        // "unknown".
        for (Block block : event.blockList()) {
            storage.enqueue(ReplayRecord.of(WorldKeys.fromWorld(block.getWorld()), RecordType.EXPLOSION_BLOCK, blockData(
                    block, "entity", event.getEntity() == null ? "unknown" : event.getEntityType().name(), "material", block.getType().name())));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        scheduleInventorySnapshot(event.getInventory());
        if (event.getWhoClicked() instanceof Player player) {
            recordInventoryClick(player, event.getAction().name(), event.getClick().name(), event.getSlot(), event.getCurrentItem(), event.getCursor());
            // 点击结果在事件处理后才生效，因此在下一 tick 补记玩家库存快照。
            schedulePlayerInventorySnapshot(player.getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryDrag(InventoryDragEvent event) {
        scheduleInventorySnapshot(event.getInventory());
        if (event.getWhoClicked() instanceof Player player) {
            // A drag has no single slot, so -1 is stored. The second item is null, so an empty old
            // cursor records AIR.
            recordInventoryClick(player, "DRAG", "DRAG", -1, event.getOldCursor(), null);
            schedulePlayerInventorySnapshot(player.getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (event.getPlayer() instanceof Player player) {
            recordContainerAccess(event.getInventory(), player, RecordType.CONTAINER_OPEN);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(InventoryCloseEvent event) {
        scheduleInventorySnapshot(event.getInventory());
        if (event.getPlayer() instanceof Player player) {
            recordContainerAccess(event.getInventory(), player, RecordType.CONTAINER_CLOSE);
            schedulePlayerInventorySnapshot(player.getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDamage(EntityDamageEvent event) {
        // No ignoreCancelled here, so damage that another plugin cancelled still extends the
        // victim's combat window. Damage by another entity also arrives here for the victim.
        // onDamageByEntity covers the attacker.
        if (event.getEntity() instanceof Player player && !exclusionService.isExcluded(player)) {
            markCombat(player.getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamageByEntity(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Player player && !exclusionService.isExcluded(player)) {
            markCombat(player.getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerAnimation(PlayerAnimationEvent event) {
        // Only arm swings are recorded, always as the main hand.
        if (event.getAnimationType() != PlayerAnimationType.ARM_SWING || exclusionService.isExcluded(event.getPlayer())) {
            return;
        }
        Location location = event.getPlayer().getLocation();
        storage.enqueue(ReplayRecord.of(WorldKeys.fromWorld(location.getWorld()), RecordType.PLAYER_LEFT_CLICK, data(
                "uuid", event.getPlayer().getUniqueId().toString(),
                "name", event.getPlayer().getName(),
                "hand", "MAIN",
                "item", itemType(event.getPlayer().getInventory().getItemInMainHand()))));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInteract(PlayerInteractEvent event) {
        if (exclusionService.isExcluded(event.getPlayer())) {
            return;
        }
        // Only right clicks are recorded here. Left clicks come from arm-swing animations in
        // onPlayerAnimation. Since ignoreCancelled is off, interactions that arrive cancelled are
        // recorded too.
        if (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            Location location = event.getPlayer().getLocation();
            // getHand() can be null for some interactions, and null is treated as the main hand.
            EquipmentSlot hand = event.getHand() == null ? EquipmentSlot.HAND : event.getHand();
            storage.enqueue(ReplayRecord.of(WorldKeys.fromWorld(location.getWorld()), RecordType.PLAYER_RIGHT_CLICK, data(
                    "uuid", event.getPlayer().getUniqueId().toString(),
                    "name", event.getPlayer().getName(),
                    "hand", hand == EquipmentSlot.OFF_HAND ? "OFF" : "MAIN",
                    "item", itemType(event.getItem()),
                    "target", event.getClickedBlock() == null ? Material.AIR.name() : event.getClickedBlock().getType().name())));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent event) {
        if (exclusionService.isExcluded(event.getPlayer())) {
            return;
        }
        Location location = event.getPlayer().getLocation();
        EquipmentSlot hand = event.getHand() == null ? EquipmentSlot.HAND : event.getHand();
        storage.enqueue(ReplayRecord.of(WorldKeys.fromWorld(location.getWorld()), RecordType.PLAYER_CONSUME, data(
                "uuid", event.getPlayer().getUniqueId().toString(),
                "name", event.getPlayer().getName(),
                "hand", hand == EquipmentSlot.OFF_HAND ? "OFF" : "MAIN",
                "item", itemType(event.getItem()))));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPickupItem(EntityPickupItemEvent event) {
        if (event.getEntity() instanceof Player player && !exclusionService.isExcluded(player)) {
            Location location = player.getLocation();
            ItemStack item = event.getItem().getItemStack();
            storage.enqueue(ReplayRecord.of(WorldKeys.fromWorld(location.getWorld()), RecordType.PLAYER_PICKUP_ITEM, data(
                    "uuid", player.getUniqueId().toString(),
                    "name", player.getName(),
                    "displayName", player.getDisplayName(),
                    "item", itemType(item),
                    "amount", Integer.toString(item == null ? 0 : item.getAmount()))));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDropItem(PlayerDropItemEvent event) {
        if (exclusionService.isExcluded(event.getPlayer())) {
            return;
        }
        Location location = event.getPlayer().getLocation();
        ItemStack item = event.getItemDrop().getItemStack();
        storage.enqueue(ReplayRecord.of(WorldKeys.fromWorld(location.getWorld()), RecordType.PLAYER_DROP_ITEM, data(
                "uuid", event.getPlayer().getUniqueId().toString(),
                "name", event.getPlayer().getName(),
                "displayName", event.getPlayer().getDisplayName(),
                "item", itemType(item),
                "amount", Integer.toString(item == null ? 0 : item.getAmount()))));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHeldItem(PlayerItemHeldEvent event) {
        if (exclusionService.isExcluded(event.getPlayer())) {
            return;
        }
        UUID playerId = event.getPlayer().getUniqueId();
        int previousSlot = event.getPreviousSlot();
        int newSlot = event.getNewSlot();
        // PlayerItemHeldEvent fires before the slot change takes effect, so the item in newSlot is
        // read one tick later. The player is looked up again by UUID and exclusion is rechecked,
        // because they may have quit or become excluded in between.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player player = plugin.getServer().getPlayer(playerId);
            if (player == null || exclusionService.isExcluded(player)) {
                return;
            }
            Location location = player.getLocation();
            ItemStack item = player.getInventory().getItem(newSlot);
            storage.enqueue(ReplayRecord.of(WorldKeys.fromWorld(location.getWorld()), RecordType.PLAYER_HELD_ITEM, data(
                    "uuid", playerId.toString(),
                    "name", player.getName(),
                    "displayName", player.getDisplayName(),
                    "previousSlot", Integer.toString(previousSlot),
                    "newSlot", Integer.toString(newSlot),
                    "item", itemType(item))));
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        if (exclusionService.isExcluded(event.getEntity())) {
            return;
        }
        Location location = event.getEntity().getLocation();
        storage.enqueue(ReplayRecord.of(WorldKeys.fromWorld(location.getWorld()), RecordType.PLAYER_DEATH, data(
                "uuid", event.getEntity().getUniqueId().toString(),
                "name", event.getEntity().getName(),
                "displayName", event.getEntity().getDisplayName(),
                "message", event.getDeathMessage() == null ? "" : event.getDeathMessage(),
                "x", number(location.getX()), "y", number(location.getY()), "z", number(location.getZ()))));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        if (exclusionService.isExcluded(event.getPlayer())) {
            return;
        }
        // The player is still at the death location here, so the event's respawn location is used
        // instead of the player's.
        Location location = event.getRespawnLocation();
        storage.enqueue(ReplayRecord.of(WorldKeys.fromWorld(location.getWorld()), RecordType.PLAYER_RESPAWN, data(
                "uuid", event.getPlayer().getUniqueId().toString(),
                "name", event.getPlayer().getName(),
                "displayName", event.getPlayer().getDisplayName(),
                "x", number(location.getX()), "y", number(location.getY()), "z", number(location.getZ()))));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        // Teleports with no world on either side, or no destination, are ignored.
        if (event.getFrom().getWorld() == null || event.getTo() == null || event.getTo().getWorld() == null) {
            return;
        }
        // A cross-world teleport is stored here under the departure world, with both coordinate
        // sets. onChangedWorld then adds a second DIMENSION_CHANGE under the arrival world, so one
        // world switch by teleport yields two records.
        if (!event.getFrom().getWorld().equals(event.getTo().getWorld()) && !exclusionService.isExcluded(event.getPlayer())) {
            storage.enqueue(ReplayRecord.of(WorldKeys.fromWorld(event.getFrom().getWorld()), RecordType.DIMENSION_CHANGE, data(
                    "uuid", event.getPlayer().getUniqueId().toString(),
                    "name", event.getPlayer().getName(),
                    "fromWorld", WorldKeys.fromWorld(event.getFrom().getWorld()),
                    "toWorld", WorldKeys.fromWorld(event.getTo().getWorld()),
                    "fromX", number(event.getFrom().getX()), "fromY", number(event.getFrom().getY()), "fromZ", number(event.getFrom().getZ()),
                    "toX", number(event.getTo().getX()), "toY", number(event.getTo().getY()), "toZ", number(event.getTo().getZ()))));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChangedWorld(PlayerChangedWorldEvent event) {
        if (exclusionService.isExcluded(event.getPlayer())) {
            return;
        }
        Location location = event.getPlayer().getLocation();
        storage.enqueue(ReplayRecord.of(WorldKeys.fromWorld(location.getWorld()), RecordType.DIMENSION_CHANGE, data(
                "uuid", event.getPlayer().getUniqueId().toString(),
                "name", event.getPlayer().getName(),
                "fromWorld", WorldKeys.fromWorld(event.getFrom()),
                "toWorld", WorldKeys.fromWorld(location.getWorld()),
                "toX", number(location.getX()), "toY", number(location.getY()), "toZ", number(location.getZ()))));
    }

    // 实体生成当前不产生记录。
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntitySpawn(EntitySpawnEvent event) {
        exclusionService.isExcluded(event.getEntity());
    }

    private void recordPlayerFrame(UUID uuid, String name, String displayName, Location location, GameMode gameMode, boolean combat) {
        storage.enqueue(ReplayRecord.of(WorldKeys.fromWorld(location.getWorld()), RecordType.PLAYER_FRAME, data(
                "uuid", uuid.toString(), "name", name, "displayName", displayName,
                "x", number(location.getX()), "y", number(location.getY()), "z", number(location.getZ()),
                "yaw", number(location.getYaw()), "pitch", number(location.getPitch()), "gameMode", gameMode.name(),
                "combat", Boolean.toString(combat))));
    }

    private void scheduleInventorySnapshot(Inventory inventory) {
        // Only inventories backed by a block get a container snapshot. Player and entity
        // inventories are skipped.
        if (!(inventory.getHolder() instanceof BlockInventoryHolder blockHolder)) {
            return;
        }
        // The snapshot runs on the next tick so the contents reflect the finished click, drag or
        // close. If encoding fails, the record is dropped and only a warning is logged.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Block block = blockHolder.getBlock();
            try {
                storage.enqueue(ReplayRecord.of(WorldKeys.fromWorld(block.getWorld()), RecordType.CONTAINER_SNAPSHOT, blockData(
                        block, "snapshot", ItemSnapshotCodec.encode(inventory.getContents()))));
            } catch (IOException exception) {
                plugin.getLogger().log(Level.WARNING, "Failed to encode container snapshot", exception);
            }
        });
    }

    private void schedulePlayerInventorySnapshot(UUID playerId) {
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player player = plugin.getServer().getPlayer(playerId);
            if (player == null || exclusionService.isExcluded(player)) {
                return;
            }
            PlayerInventory inventory = player.getInventory();
            try {
                storage.enqueue(ReplayRecord.of(WorldKeys.fromWorld(player.getWorld()), RecordType.PLAYER_INVENTORY, data(
                        "uuid", playerId.toString(),
                        "name", player.getName(),
                        "storage", ItemSnapshotCodec.encode(inventory.getStorageContents()),
                        "armor", ItemSnapshotCodec.encode(inventory.getArmorContents()),
                        "extra", ItemSnapshotCodec.encode(inventory.getExtraContents()))));
            } catch (IOException exception) {
                plugin.getLogger().log(Level.WARNING, "Failed to encode player inventory snapshot", exception);
            }
        });
    }

    private void recordInventoryClick(Player player, String action, String click, int slot, ItemStack currentItem, ItemStack cursorItem) {
        if (exclusionService.isExcluded(player)) {
            return;
        }
        Location location = player.getLocation();
        storage.enqueue(ReplayRecord.of(WorldKeys.fromWorld(location.getWorld()), RecordType.PLAYER_INVENTORY_CLICK, data(
                "uuid", player.getUniqueId().toString(), "name", player.getName(), "displayName", player.getDisplayName(),
                "action", action, "click", click, "slot", Integer.toString(slot), "item", firstItemType(currentItem, cursorItem))));
    }

    private void recordContainerAccess(Inventory inventory, Player player, RecordType type) {
        // Container open and close are recorded only for block-backed inventories, and only for
        // included players.
        if (exclusionService.isExcluded(player) || !(inventory.getHolder() instanceof BlockInventoryHolder blockHolder)) {
            return;
        }
        Block block = blockHolder.getBlock();
        storage.enqueue(ReplayRecord.of(WorldKeys.fromWorld(block.getWorld()), type, blockData(
                block, "uuid", player.getUniqueId().toString(), "name", player.getName(), "displayName", player.getDisplayName(),
                "container", inventory.getType().name(), "material", block.getType().name())));
    }

    private void markCombat(UUID uuid) {
        // Every hit resets the window to now plus 5 s, so sustained combat keeps the fast rate
        // until 5 s after the last hit. The state is created if the sampler has not seen this
        // player yet.
        samples.computeIfAbsent(uuid, ignored -> new SampleState()).combatUntilMillis = System.currentTimeMillis() + COMBAT_WINDOW_MILLIS;
    }

    private void recordServerMarker(RecordType type) {
        // Server markers go under the "_server" key instead of a world key.
        storage.enqueue(ReplayRecord.of("_server", type, data(
                "server", plugin.getServer().getName(),
                "onlinePlayers", Integer.toString(plugin.getServer().getOnlinePlayers().size()))));
    }

    private static boolean movedMeaningfully(Location previous, Location current) {
        // A missing or different world counts as movement, which forces the moving rate rather
        // than comparing coordinates across worlds.
        if (previous.getWorld() == null || current.getWorld() == null || !previous.getWorld().equals(current.getWorld())) {
            return true;
        }
        // Movement means more than 0.01 blocks of travel (squared distance 0.0001) or more than 1
        // degree of yaw or pitch. Yaw is compared without wrap-around, so 359 to 1 counts as
        // turning.
        return previous.distanceSquared(current) > 0.0001
                || Math.abs(previous.getYaw() - current.getYaw()) > 1.0f
                || Math.abs(previous.getPitch() - current.getPitch()) > 1.0f;
    }

    private static Map<String, String> blockData(Block block, String... pairs) {
        // Block coordinates are whole numbers. Pairs passed with keys x, y or z overwrite them.
        Map<String, String> data = data("x", Integer.toString(block.getX()), "y", Integer.toString(block.getY()), "z", Integer.toString(block.getZ()));
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        return data;
    }

    /**
     * Arguments are read as key/value pairs. An odd trailing key is dropped, and a repeated key
     * keeps its last value.
     */
    private static Map<String, String> data(String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        return data;
    }

    private static String number(double value) {
        // Locale.ROOT keeps '.' as the decimal separator whatever the server locale. For example,
        // 12.5 becomes "12.5000" and -0.00004 becomes "-0.0000".
        return String.format(Locale.ROOT, "%.4f", value);
    }

    private static String itemType(ItemStack item) {
        // A null stack is recorded as AIR.
        return item == null ? Material.AIR.name() : item.getType().name();
    }

    private static String firstItemType(ItemStack first, ItemStack second) {
        String firstType = itemType(first);
        // The current item is used unless it is AIR or null, then the cursor item is used. If both
        // are empty, the result is AIR.
        return Material.AIR.name().equals(firstType) ? itemType(second) : firstType;
    }

    /**
     * Per-player sampling state, created on first sample or first combat mark and removed on quit
     * or exclusion.
     */
    private static final class SampleState {
        private Location lastLocation;
        private long lastFrameMillis;
        private long combatUntilMillis;
    }
}
