/*
 * Shows a replayed player to one viewer as a client-side fake player built only from PacketEvents
 * packets, with no server entity behind it. spawn reserves an entity id, derives a profile UUID
 * and sends the player-info and spawn packets. The other methods then send more packets addressed
 * to that id, and remove destroys it. Packet senders look the viewer up by UUID and skip sending
 * while the viewer is offline. Pickup and drop differ: they spawn short-lived real item entities
 * in the NPC's world. lastLocation is the only mutable state, read by location() and by the item
 * effects.
 */
package dev.talviren.globalreplay.replay;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes;
import com.github.retrooper.packetevents.protocol.item.ItemStack;
import com.github.retrooper.packetevents.protocol.player.Equipment;
import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.TextureProperty;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerBlockAction;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerCollectItem;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityAnimation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityEquipment;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityHeadLook;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityTeleport;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoRemove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnPlayer;

import dev.talviren.globalreplay.exclusion.ExclusionService;

import io.github.retrooper.packetevents.util.SpigotConversionUtil;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public final class PacketEventsReplayNpc implements ReplayNpc {
    /**
     * This counter is shared by all NPCs. incrementAndGet makes the first id 1_500_001 and gives
     * each spawn a new one, so NPCs get distinct ids within one run.
     */
    private static final AtomicInteger ENTITY_IDS = new AtomicInteger(1_500_000);

    private final JavaPlugin plugin;
    private final UUID viewerId;
    private final UUID playerId;
    /**
     * This is the profile UUID sent to the client, kept separate from playerId so the fake profile
     * does not reuse the recorded player's UUID.
     */
    private final UUID clientProfileId;
    private final String playerName;
    private final int entityId;
    /**
     * Holds the last position sent. It is cloned on the way in and out, so callers cannot mutate
     * it.
     */
    private Location lastLocation;

    private PacketEventsReplayNpc(JavaPlugin plugin, Player viewer, UUID playerId, String playerName, int entityId, Location location) {
        this.plugin = plugin;
        this.viewerId = viewer.getUniqueId();
        this.playerId = playerId;
        // A name-based UUID built from viewer, player and entity id. Because entityId is fresh per
        // NPC, two NPCs of the same player for the same viewer still get different profile ids.
        this.clientProfileId = UUID.nameUUIDFromBytes(("globalreplay:" + viewer.getUniqueId() + ":" + playerId + ":" + entityId)
            .getBytes(StandardCharsets.UTF_8));
        this.playerName = playerName;
        this.entityId = entityId;
        this.lastLocation = location.clone();
    }

    public static PacketEventsReplayNpc spawn(JavaPlugin plugin, Player viewer, UUID playerId, String playerName, String displayName, List<SkinTextures> textures, Location location) {
        // The id is reserved before construction because the profile UUID depends on it. Packets
        // go to the passed viewer immediately, with no online check.
        int entityId = ENTITY_IDS.incrementAndGet();
        PacketEventsReplayNpc npc = new PacketEventsReplayNpc(plugin, viewer, playerId, playerName, entityId, location);
        npc.spawnPackets(viewer, displayName, textures);
        return npc;
    }

    @Override public UUID playerId() { return playerId; }
    @Override public String playerName() { return playerName; }
    @Override public Location location() { return lastLocation.clone(); }

    @Override
    public void update(String displayName, Location location) {
        // Stored before the viewer check, so location() and later item effects follow the replay
        // even while the viewer is offline.
        this.lastLocation = location.clone();
        Player viewer = plugin.getServer().getPlayer(viewerId);
        if (viewer == null) return;
        // Head yaw goes in its own packet, so every update sends both a teleport and a head look.
        send(viewer, new WrapperPlayServerEntityTeleport(entityId, toPacketLocation(location), true));
        send(viewer, new WrapperPlayServerEntityHeadLook(entityId, location.getYaw()));
    }

    @Override
    public void swingHand(boolean offHand) {
        Player viewer = plugin.getServer().getPlayer(viewerId);
        if (viewer == null) return;
        send(viewer, new WrapperPlayServerEntityAnimation(entityId, offHand
            ? WrapperPlayServerEntityAnimation.EntityAnimationType.SWING_OFF_HAND
            : WrapperPlayServerEntityAnimation.EntityAnimationType.SWING_MAIN_ARM));
    }

    @Override
    public void setHeldItem(String itemType, boolean offHand) {
        Player viewer = plugin.getServer().getPlayer(viewerId);
        if (viewer == null) return;
        send(viewer, equipmentPacket(itemType, offHand));
    }

    @Override
    public void pickupItem(String itemType, int amount) {
        // Air is matched by name, ignoring case. Picking up air produces nothing, not even a
        // swing.
        if (Material.AIR.name().equalsIgnoreCase(itemType)) return;
        // The viewer sees this order: the swing, the item appearing in the main hand, then the
        // hovering item flying into the NPC.
        swingHand(false);
        setHeldItem(itemType, false);
        spawnPickupAnimation(itemType, amount);
    }

    @Override
    public void dropItem(String itemType, int amount) {
        if (Material.AIR.name().equalsIgnoreCase(itemType)) return;
        swingHand(false);
        spawnDroppedItem(itemType, amount);
        // The main hand is emptied after the throw, so a drop leaves that hand showing nothing.
        setHeldItem(Material.AIR.name(), false);
    }

    @Override
    public void interactContainer(boolean open, Location blockLocation, String material) {
        // The swing goes out even when blockLocation is null, because swingHand does its own
        // viewer check.
        swingHand(false);
        Player viewer = plugin.getServer().getPlayer(viewerId);
        if (viewer == null || blockLocation == null) return;
        // Material names become namespaced ids, for example "CHEST" becomes "minecraft:chest". A
        // null or blank material defaults to CHEST, and if no state is found nothing is sent.
        WrappedBlockState blockState = WrappedBlockState.getByString("minecraft:" + materialName(material).toLowerCase(Locale.ROOT));
        if (blockState == null) return;
        // The action targets the block's integer coordinates. The third value is 1 for open and 0
        // for close, and the global state id identifies the block.
        send(viewer, new WrapperPlayServerBlockAction(
            new Vector3i(blockLocation.getBlockX(), blockLocation.getBlockY(), blockLocation.getBlockZ()),
            1,
            open ? 1 : 0,
            blockState.getGlobalId()
        ));
    }

    @Override
    public void consume(String itemType, boolean offHand) {
        Player viewer = plugin.getServer().getPlayer(viewerId);
        if (viewer == null) return;
        // Swing, show the item in the chosen hand, then set the byte at index 8 (1 for main hand,
        // 3 for off hand), which stays until the delayed reset.
        swingHand(offHand);
        send(viewer, equipmentPacket(itemType, offHand));
        send(viewer, new WrapperPlayServerEntityMetadata(entityId, livingHandMetadata(offHand)));
        // After 32 ticks the byte returns to 0 and the same hand is emptied, whatever it held
        // before consume.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            Player onlineViewer = plugin.getServer().getPlayer(viewerId);
            if (onlineViewer == null) return;
            send(onlineViewer, new WrapperPlayServerEntityMetadata(entityId, livingHandMetadata(false, (byte) 0)));
            send(onlineViewer, equipmentPacket(Material.AIR.name(), offHand));
        }, 32L);
    }

    @Override
    public void remove() {
        Player viewer = plugin.getServer().getPlayer(viewerId);
        if (viewer == null) return;
        send(viewer, new WrapperPlayServerDestroyEntities(entityId));
        send(viewer, new WrapperPlayServerPlayerInfoRemove(clientProfileId));
    }

    private void spawnPackets(Player viewer, String displayName, List<SkinTextures> textures) {
        // The profile uses the generated UUID, a name cleaned by safeProfileName, and the
        // converted skin properties.
        UserProfile profile = new UserProfile(clientProfileId, safeProfileName(playerName), toTextureProperties(textures));
        // Section-sign colour codes in the display name are parsed into a component. A blank name
        // falls back to playerName.
        Component display = LegacyComponentSerializer.legacySection().deserialize(displayName == null || displayName.isBlank() ? playerName : displayName);
        WrapperPlayServerPlayerInfoUpdate.PlayerInfo playerInfo = new WrapperPlayServerPlayerInfoUpdate.PlayerInfo(
            profile,
            true,
            0,
            GameMode.CREATIVE,
            display,
            null
        );
        // Player info is sent before the spawn packet, which refers to the profile by
        // clientProfileId.
        send(viewer, new WrapperPlayServerPlayerInfoUpdate(EnumSet.of(
            WrapperPlayServerPlayerInfoUpdate.Action.ADD_PLAYER,
            WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LISTED,
            WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_DISPLAY_NAME
        ), List.of(playerInfo)));
        send(viewer, new WrapperPlayServerSpawnPlayer(entityId, clientProfileId, toPacketLocation(lastLocation), playerMetadata()));
        // Metadata is sent again after the spawn, and the position is repeated with a teleport and
        // a head look taken from lastLocation.
        send(viewer, new WrapperPlayServerEntityMetadata(entityId, playerMetadata()));
        send(viewer, new WrapperPlayServerEntityTeleport(entityId, toPacketLocation(lastLocation), true));
        send(viewer, new WrapperPlayServerEntityHeadLook(entityId, lastLocation.getYaw()));
        // After 60 ticks only the player-info entry is removed, while the entity stays until
        // remove() destroys it. remove() sends the info removal again, which covers an NPC removed
        // before this task runs.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            Player onlineViewer = plugin.getServer().getPlayer(viewerId);
            if (onlineViewer != null) {
                send(onlineViewer, new WrapperPlayServerPlayerInfoRemove(clientProfileId));
            }
        }, 60L);
    }

    /**
     * A fresh list is built on each call, and spawnPackets sends it both inside the spawn packet
     * and as a separate metadata packet.
     */
    private static List<EntityData<?>> playerMetadata() {
        return List.of(
            new EntityData<>(0, EntityDataTypes.BYTE, (byte) 0),
            new EntityData<>(17, EntityDataTypes.BYTE, (byte) 127)
        );
    }

    private static List<EntityData<?>> livingHandMetadata(boolean offHand) {
        // Main hand maps to 1 and off hand to 3. In the two-argument form only value reaches the
        // packet, at index 8.
        return livingHandMetadata(offHand, (byte) (offHand ? 3 : 1));
    }

    private static List<EntityData<?>> livingHandMetadata(boolean offHand, byte value) {
        return List.of(new EntityData<>(8, EntityDataTypes.BYTE, value));
    }

    /**
     * Builds a one-slot equipment packet. Null or unknown item types arrive as air through
     * bukkitItemStack, which clears the slot.
     */
    private WrapperPlayServerEntityEquipment equipmentPacket(String itemType, boolean offHand) {
        return new WrapperPlayServerEntityEquipment(entityId, List.of(
            new Equipment(offHand ? EquipmentSlot.OFF_HAND : EquipmentSlot.MAIN_HAND, itemStack(itemType))
        ));
    }

    private void spawnPickupAnimation(String itemType, int amount) {
        // Item effects need a world to spawn in. Without one the animation is skipped, though the
        // swing and held item were already sent.
        if (lastLocation.getWorld() == null) return;
        // This is a real world entity, not a per-viewer packet, placed beside the NPC at an offset
        // of +0.35, +0.25, +0.35.
        Item item = lastLocation.getWorld().dropItem(
            lastLocation.clone().add(0.35, 0.25, 0.35),
            bukkitItemStack(itemType, amount)
        );
        // A maximal pickup delay, no gravity and zero velocity keep the item hovering where it
        // spawned. The metadata tag uses the same key as the armor stand markers.
        item.setPickupDelay(Integer.MAX_VALUE);
        item.setGravity(false);
        item.setVelocity(new Vector(0, 0, 0));
        item.setMetadata(ExclusionService.REPLAY_NPC_METADATA, new FixedMetadataValue(plugin, true));
        // Two ticks later the collect packet moves the item into the NPC for the viewer, with a
        // count of at least 1. The item is removed whether or not the packet went out.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            Player viewer = plugin.getServer().getPlayer(viewerId);
            if (viewer != null && item.isValid()) {
                send(viewer, new WrapperPlayServerCollectItem(item.getEntityId(), entityId, Math.max(1, amount)));
            }
            item.remove();
        }, 2L);
    }

    private void spawnDroppedItem(String itemType, int amount) {
        if (lastLocation.getWorld() == null) return;
        Item item = lastLocation.getWorld().dropItem(
            lastLocation.clone().add(0, 1.25, 0),
            bukkitItemStack(itemType, amount)
        );
        item.setPickupDelay(Integer.MAX_VALUE);
        item.setMetadata(ExclusionService.REPLAY_NPC_METADATA, new FixedMetadataValue(plugin, true));
        // The throw vector is the facing direction scaled to 0.22, with its vertical part replaced
        // by 0.15. For example, facing level toward north gives (0, 0.15, -0.22).
        Vector direction = lastLocation.getDirection().multiply(0.22);
        direction.setY(0.15);
        item.setVelocity(direction);
        // The thrown item is deleted after 80 ticks, wherever it has landed.
        plugin.getServer().getScheduler().runTaskLater(plugin, item::remove, 80L);
    }

    private static List<TextureProperty> toTextureProperties(List<SkinTextures> textures) {
        // Null or empty textures give a profile with no properties.
        if (textures == null || textures.isEmpty()) return List.of();
        return textures.stream()
            .map(texture -> new TextureProperty("textures", texture.value(), texture.signature()))
            .toList();
    }

    /**
     * Copies coordinates, yaw and pitch; the Bukkit world is not carried into the packet location.
     */
    private static com.github.retrooper.packetevents.protocol.world.Location toPacketLocation(Location location) {
        return new com.github.retrooper.packetevents.protocol.world.Location(
            location.getX(),
            location.getY(),
            location.getZ(),
            location.getYaw(),
            location.getPitch()
        );
    }

    private static ItemStack itemStack(String itemType) {
        // Equipment packets always show a stack of one.
        return SpigotConversionUtil.fromBukkitItemStack(bukkitItemStack(itemType, 1));
    }

    private static org.bukkit.inventory.ItemStack bukkitItemStack(String itemType, int amount) {
        // A null item type becomes AIR, and so does any name Material.matchMaterial cannot
        // resolve.
        Material material = Material.matchMaterial(itemType == null ? Material.AIR.name() : itemType);
        if (material == null) material = Material.AIR;
        // The amount is clamped to 1..64: for example, 0 gives 1 and 200 gives 64.
        return new org.bukkit.inventory.ItemStack(material, Math.max(1, Math.min(64, amount)));
    }

    private static String materialName(String material) {
        return material == null || material.isBlank() ? Material.CHEST.name() : material;
    }

    private static String safeProfileName(String raw) {
        // Keeps only letters, digits and underscores, so "Dr. Who!" becomes "DrWho". Null, blank
        // or fully stripped input becomes ReplayNPC.
        String clean = raw == null || raw.isBlank() ? "ReplayNPC" : raw.replaceAll("[^A-Za-z0-9_]", "");
        if (clean.isBlank()) clean = "ReplayNPC";
        // Capped at 16 characters, so "a_very_long_name_here" becomes "a_very_long_name".
        return clean.length() <= 16 ? clean : clean.substring(0, 16);
    }

    private static void send(Player viewer, PacketWrapper<?> packet) {
        // Every packet goes through the PacketEvents API singleton, so PacketEvents must be loaded
        // whenever this class sends.
        PacketEvents.getAPI().getPlayerManager().sendPacket(viewer, packet);
    }
}
