// Stand-in for PacketEvents: only the members GlobalReplay calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Lacks the library's getters and setters; the fields are only printed.
 */
public class WrapperPlayServerEntityTeleport extends PacketWrapper<WrapperPlayServerEntityTeleport> {
    private final int entityId;
    private final Location position;
    private final boolean onGround;

    public WrapperPlayServerEntityTeleport(int entityId, Location position, boolean onGround) {
        this.entityId = entityId;
        this.position = position;
        this.onGround = onGround;
    }
}
