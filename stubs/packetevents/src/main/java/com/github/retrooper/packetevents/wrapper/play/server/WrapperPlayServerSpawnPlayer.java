// Stand-in for PacketEvents: only the members GlobalReplay calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.List;
import java.util.UUID;

/**
 * Lacks the library's getters and setters; the inherited toString alone reads these fields.
 */
public class WrapperPlayServerSpawnPlayer extends PacketWrapper<WrapperPlayServerSpawnPlayer> {
    private final int entityId;
    private final UUID uuid;
    private final Location location;
    private final List<EntityData<?>> entityMetadata;

    public WrapperPlayServerSpawnPlayer(int entityId, UUID uuid, Location location, List<EntityData<?>> entityMetadata) {
        this.entityId = entityId;
        this.uuid = uuid;
        this.location = location;
        this.entityMetadata = entityMetadata;
    }
}
