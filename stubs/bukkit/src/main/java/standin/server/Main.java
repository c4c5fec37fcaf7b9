// Stand-in for a Minecraft server, the host of this project's plug-in: loads the jars in plugins/,
// ticks 20 times a second, and reads console lines, some of which play the players' part.
package standin.server;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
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
import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

public final class Main {
    private final PrintStream out;
    private final Server server;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final Set<String> ops = new HashSet<>();
    private final Map<String, Inventory> chests = new HashMap<>();
    private final Map<UUID, Inventory> openInventories = new HashMap<>();
    private final Map<UUID, ItemStack> cursors = new HashMap<>();
    private volatile boolean running = true;
    private long resumeAtMillis;

    public Main(PrintStream out) {
        this.out = out;
        this.server = new Server(out);
    }

    public static void main(String[] args) throws Exception {
        new Main(System.out).run(new File(args.length > 0 ? args[0] : "."), System.in);
    }

    public Server server() { return server; }

    /** Runs until a "stop" line, or the end of the input, then disables every plug-in. */
    public void run(File root, InputStream input) throws IOException, ReflectiveOperationException, InterruptedException {
        Bukkit.setServer(server);
        File folder = new File(root, "plugins");
        folder.mkdirs();
        List<JavaPlugin> plugins = JavaPluginLoader.loadPlugins(server, folder);
        for (JavaPlugin plugin : plugins) {
            out.println("Enabling " + plugin.getName());
            try {
                server.getPluginManager().enablePlugin(plugin);
            } catch (RuntimeException | LinkageError exception) {
                out.println("Error enabling " + plugin.getName() + ": " + exception);
                exception.printStackTrace(out);
            }
        }
        Thread reader = new Thread(() -> readLines(input), "Console reader");
        reader.setDaemon(true);
        reader.start();
        out.println("Done. Type console lines; stop ends the server.");

        long nextTick = System.nanoTime();
        while (running) {
            String line;
            while (running && System.currentTimeMillis() >= resumeAtMillis && (line = lines.poll()) != null) {
                execute(line);
            }
            server.getScheduler().tick();
            nextTick += 50_000_000L;
            long sleep = nextTick - System.nanoTime();
            if (sleep > 0) {
                Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            } else {
                nextTick = System.nanoTime();
            }
        }

        List<JavaPlugin> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        for (JavaPlugin plugin : reversed) {
            out.println("Disabling " + plugin.getName());
            server.getPluginManager().disablePlugin(plugin);
        }
        server.getScheduler().shutdown();
        out.println("Server stopped.");
    }

    private void readLines(InputStream input) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException exception) {
            out.println("Console closed: " + exception);
        }
        lines.add("stop");
    }

    private void execute(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "" -> { }
                case "stop" -> running = false;
                case "wait" -> resumeAtMillis = System.currentTimeMillis() + (long) (Double.parseDouble(w[1]) * 1000);
                case "op" -> op(w[1]);
                case "join" -> join(w[1], w.length > 2 ? w[2] : "en_us");
                case "quit" -> quit(player(w[1]));
                case "skin" -> skin(w[1], w[2], w.length > 3 ? w[3] : null);
                case "as" -> dispatch(player(w[1]), String.join(" ", Arrays.copyOfRange(w, 2, w.length)));
                case "tab" -> tab(player(w[1]), line.stripLeading().split(" ", 3)[2]);
                case "move" -> { Player p = player(w[1]); p.moveTo(location(p.getWorld(), w, 2)); }
                case "tp" -> player(w[1]).teleport(location(world(w[2]), w, 3));
                case "give" -> player(w[1]).getInventory().addItem(new ItemStack(material(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : 1));
                case "hold" -> hold(player(w[1]), Integer.parseInt(w[2]));
                case "break" -> breakBlock(player(w[1]), block(player(w[1]).getWorld(), w, 2));
                case "place" -> place(player(w[1]), block(player(w[1]).getWorld(), w, 2), material(w[5]));
                case "explode" -> explode(world(w[1]), block(world(w[1]), w, 2));
                case "swing" -> call(new PlayerAnimationEvent(player(w[1]), PlayerAnimationType.ARM_SWING));
                case "use" -> use(player(w[1]), w.length > 4 ? block(player(w[1]).getWorld(), w, 2) : null);
                case "eat" -> eat(player(w[1]));
                case "drop" -> drop(player(w[1]));
                case "pickup" -> pickup(player(w[1]), new ItemStack(material(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : 1));
                case "hurt" -> call(w.length > 2 ? new EntityDamageByEntityEvent(player(w[2]), player(w[1]), 1.0)
                        : new EntityDamageEvent(player(w[1]), 1.0));
                // Only the event fires; a real death also drops the inventory, unless
                // keepInventory is on, and broadcasts the message.
                case "die" -> call(new PlayerDeathEvent(player(w[1]), w[1] + " died"));
                case "respawn" -> respawn(player(w[1]));
                case "open" -> open(player(w[1]), block(player(w[1]).getWorld(), w, 2));
                case "click" -> click(player(w[1]), Integer.parseInt(w[2]));
                case "drag" -> drag(player(w[1]));
                case "close" -> close(player(w[1]));
                case "block" -> out.println("block " + String.join(" ", Arrays.copyOfRange(w, 1, 5)) + ": " + block(world(w[1]), w, 2).getType());
                case "entities" -> entities(world(w[1]));
                case "players" -> players();
                default -> dispatch(server.getConsoleSender(), line.trim());
            }
        } catch (RuntimeException exception) {
            out.println("Cannot run '" + line.trim() + "': " + exception);
        }
    }

    private void call(Event event) {
        server.getPluginManager().callEvent(event);
    }

    private void op(String name) {
        ops.add(name.toLowerCase(Locale.ROOT));
        Player player = server.getPlayerExact(name);
        if (player != null) {
            player.setOp(true);
        }
        out.println("Made " + name + " a server operator");
    }

    private void join(String name, String locale) {
        if (server.getPlayerExact(name) != null) {
            throw new IllegalArgumentException(name + " is already online");
        }
        // Always at the first world's spawn; a real server returns a known player to where they
        // logged out.
        Player player = new Player(server, name, locale, server.getWorlds().get(0).getSpawnLocation());
        player.setOp(ops.contains(name.toLowerCase(Locale.ROOT)));
        server.addPlayer(player);
        out.println(name + " joined the game");
        call(new PlayerJoinEvent(player));
    }

    private void quit(Player player) {
        call(new PlayerQuitEvent(player));
        server.removePlayer(player);
        openInventories.remove(player.getUniqueId());
        cursors.remove(player.getUniqueId());
        out.println(player.getName() + " left the game");
    }

    /** Sets the textures of the profile the server keeps for that name, online or not. */
    private void skin(String name, String value, String signature) {
        PlayerProfile profile = server.rememberProfile(Player.offlineId(name), name);
        profile.getProperties().removeIf(property -> property.getName().equals("textures"));
        profile.getProperties().add(new ProfileProperty("textures", value, signature));
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split("\\s+");
        PluginCommand command = command(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + parts[0]);
            return;
        }
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** "replay en" completes the last word; a trailing space asks for the next, empty one. */
    private void tab(Player player, String partial) {
        String[] parts = partial.split(" ", -1);
        PluginCommand command = command(parts[0]);
        List<String> completions = command == null ? List.of() : command.tabComplete(player, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        out.println("[tab " + player.getName() + "] " + completions);
    }

    private PluginCommand command(String label) {
        for (Plugin plugin : server.getPluginManager().getPlugins()) {
            // Only the bare lower-cased name matches; a real server also resolves aliases and the
            // plugin:name form.
            PluginCommand command = ((JavaPlugin) plugin).getCommand(label.toLowerCase(Locale.ROOT));
            if (command != null && plugin.isEnabled()) {
                return command;
            }
        }
        return null;
    }

    private void hold(Player player, int slot) {
        PlayerItemHeldEvent event = new PlayerItemHeldEvent(player, player.getInventory().getHeldItemSlot(), slot);
        call(event);
        if (!event.isCancelled()) {
            player.getInventory().setHeldItemSlot(slot);
        }
    }

    private void breakBlock(Player player, Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        call(event);
        if (!event.isCancelled()) {
            // The block turns to air with no item; a real survival break also drops the block's
            // item.
            block.setType(Material.AIR);
        }
    }

    private void place(Player player, Block block, Material material) {
        Material old = block.getType();
        block.setType(material);
        BlockPlaceEvent event = new BlockPlaceEvent(block, player);
        call(event);
        if (event.isCancelled()) {
            block.setType(old);
        }
    }

    /** A TNT explosion takes the non-air blocks within one block of its centre. */
    private void explode(World world, Block centre) {
        List<Block> blocks = new ArrayList<>();
        // Real TNT has power 4, reaching several blocks, and spares blast-resistant blocks such as
        // obsidian.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    Block block = world.getBlockAt(centre.getX() + dx, centre.getY() + dy, centre.getZ() + dz);
                    if (block.getType() != Material.AIR) {
                        blocks.add(block);
                    }
                }
            }
        }
        Entity tnt = new Entity(EntityType.TNT, centre.getLocation());
        EntityExplodeEvent event = new EntityExplodeEvent(tnt, centre.getLocation(), blocks);
        call(event);
        if (!event.isCancelled()) {
            event.blockList().forEach(block -> block.setType(Material.AIR));
        }
    }

    /** A right click on a chest opens it, unless the interaction is cancelled. */
    private void use(Player player, Block clicked) {
        PlayerInteractEvent event = new PlayerInteractEvent(player, clicked == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK,
                player.getInventory().getItemInMainHand(), clicked, EquipmentSlot.HAND);
        call(event);
        if (!event.isCancelled() && clicked != null && clicked.getType() == Material.CHEST) {
            open(player, clicked);
        }
    }

    private void eat(Player player) {
        ItemStack held = held(player);
        PlayerItemConsumeEvent event = new PlayerItemConsumeEvent(player, held, EquipmentSlot.HAND);
        call(event);
        if (!event.isCancelled()) {
            // One item goes at once, whatever the material; a real server fires this only for a
            // consumable, after the eating time, and also restores hunger for food.
            held.setAmount(held.getAmount() - 1);
            if (held.getAmount() <= 0) {
                player.getInventory().setItemInMainHand(null);
            }
        }
    }

    /** Drops the whole held stack; a cancelled drop puts it back in the hand. */
    private void drop(Player player) {
        ItemStack held = held(player);
        // A real Q press drops one item; only Ctrl+Q drops the stack.
        player.getInventory().setItemInMainHand(null);
        Item item = player.getWorld().dropItem(player.getLocation(), held);
        PlayerDropItemEvent event = new PlayerDropItemEvent(player, item);
        call(event);
        if (event.isCancelled()) {
            item.remove();
            player.getInventory().setItemInMainHand(held);
        }
    }

    /** An item lying at the player's feet is picked up; a cancelled pick-up leaves it there. */
    private void pickup(Player player, ItemStack stack) {
        Item item = player.getWorld().dropItem(player.getLocation(), stack);
        EntityPickupItemEvent event = new EntityPickupItemEvent(player, item);
        call(event);
        if (!event.isCancelled()) {
            player.getInventory().addItem(item.getItemStack());
            // The item is removed whatever addItem could not fit; a real pick-up leaves the part
            // that did not fit on the ground.
            item.remove();
        }
    }

    private void respawn(Player player) {
        PlayerRespawnEvent event = new PlayerRespawnEvent(player, server.getWorlds().get(0).getSpawnLocation());
        call(event);
        World from = player.getWorld();
        player.moveTo(event.getRespawnLocation());
        if (from != player.getWorld()) {
            call(new PlayerChangedWorldEvent(player, from));
        }
    }

    /** Opens the chest at that block, putting one there if the block is something else. */
    private void open(Player player, Block block) {
        if (block.getType() != Material.CHEST) {
            block.setType(Material.CHEST);
        }
        Inventory chest = chests.computeIfAbsent(block.getWorld().getName() + ":" + block.getX() + "," + block.getY() + "," + block.getZ(),
                key -> new ChestHolder(block).inventory);
        InventoryOpenEvent event = new InventoryOpenEvent(chest, player);
        call(event);
        if (!event.isCancelled()) {
            openInventories.put(player.getUniqueId(), chest);
        }
    }

    /** Slots below the open inventory's size are its own; the ones after are the player's. */
    private void click(Player player, int slot) {
        Inventory top = openInventories.getOrDefault(player.getUniqueId(), player.getInventory());
        Inventory clicked = slot < top.getSize() ? top : player.getInventory();
        // With a 27-slot chest open, slot 27 is player index 0 here, the first hotbar slot; in a
        // real chest view raw slots 27-53 are player slots 9-35 and 54-62 the hotbar.
        int index = slot < top.getSize() ? slot : slot - top.getSize();
        ItemStack current = clicked.getItem(index);
        ItemStack cursor = cursors.get(player.getUniqueId());
        InventoryAction action = current == null && cursor == null ? InventoryAction.NOTHING
                : cursor == null ? InventoryAction.PICKUP_ALL : current == null ? InventoryAction.PLACE_ALL : InventoryAction.SWAP_WITH_CURSOR;
        InventoryClickEvent event = new InventoryClickEvent(top, player, index, ClickType.LEFT, action, current, cursor);
        call(event);
        if (!event.isCancelled()) {
            clicked.setItem(index, cursor);
            cursors.compute(player.getUniqueId(), (id, old) -> current);
        }
    }

    private void drag(Player player) {
        Inventory top = openInventories.getOrDefault(player.getUniqueId(), player.getInventory());
        ItemStack cursor = cursors.get(player.getUniqueId());
        if (cursor == null) {
            throw new IllegalStateException(player.getName() + " has nothing on the cursor");
        }
        InventoryDragEvent event = new InventoryDragEvent(top, player, cursor);
        call(event);
        if (!event.isCancelled()) {
            // The cursor goes in as one addItem; a real drag splits it evenly across the dragged
            // slots.
            cursors.compute(player.getUniqueId(), (id, old) -> top.addItem(cursor).values().stream().findFirst().orElse(null));
        }
    }

    private void close(Player player) {
        Inventory top = openInventories.remove(player.getUniqueId());
        call(new InventoryCloseEvent(top == null ? player.getInventory() : top, player));
        ItemStack cursor = cursors.remove(player.getUniqueId());
        if (cursor != null) {
            // Whatever addItem cannot fit is discarded; a real server drops it at the player's
            // feet.
            player.getInventory().addItem(cursor);
        }
    }

    private void entities(World world) {
        List<Entity> entities = new ArrayList<>(world.getEntities());
        server.getOnlinePlayers().stream().filter(player -> player.getWorld() == world).forEach(entities::add);
        out.println(entities.size() + " entities in " + world.getName());
        for (Entity entity : entities) {
            out.println("  " + entity.getType() + " " + entity.getName() + " at " + entity.getLocation());
        }
    }

    private void players() {
        out.println(server.getOnlinePlayers().size() + " players online");
        for (Player player : server.getOnlinePlayers()) {
            out.println("  " + player.getName() + " at " + player.getLocation() + ", " + player.getGameMode()
                    + (player.isOp() ? ", op" : "") + ", inventory " + player.getInventory());
        }
    }

    private ItemStack held(Player player) {
        ItemStack held = player.getInventory().getItemInMainHand();
        if (held == null) {
            throw new IllegalStateException(player.getName() + " holds nothing");
        }
        return held;
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name + " is online");
        }
        return player;
    }

    private World world(String name) {
        World world = server.getWorld(name);
        if (world == null) {
            throw new IllegalArgumentException("no world " + name);
        }
        return world;
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("no material " + name);
        }
        return material;
    }

    private static Block block(World world, String[] w, int from) {
        return world.getBlockAt(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    private static Location location(World world, String[] w, int from) {
        return new Location(world, Double.parseDouble(w[from]), Double.parseDouble(w[from + 1]), Double.parseDouble(w[from + 2]),
                w.length > from + 3 ? Float.parseFloat(w[from + 3]) : 0.0F, w.length > from + 4 ? Float.parseFloat(w[from + 4]) : 0.0F);
    }

    private static final class ChestHolder implements BlockInventoryHolder {
        private final Block block;
        private final Inventory inventory;

        private ChestHolder(Block block) {
            this.block = block;
            this.inventory = new Inventory(this, InventoryType.CHEST, 27);
        }

        @Override public Block getBlock() { return block; }
        @Override public Inventory getInventory() { return inventory; }
    }
}
