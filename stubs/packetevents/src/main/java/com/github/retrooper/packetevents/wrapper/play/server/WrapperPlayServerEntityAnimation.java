// Stand-in for PacketEvents: only the members GlobalReplay calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerEntityAnimation extends PacketWrapper<WrapperPlayServerEntityAnimation> {
    private final int entityId;
    private final EntityAnimationType type;

    public WrapperPlayServerEntityAnimation(int entityId, EntityAnimationType type) {
        this.entityId = entityId;
        this.type = type;
    }

    /**
     * The library enum has more types, such as critical hits.
     */
    public enum EntityAnimationType {
        SWING_MAIN_ARM,
        SWING_OFF_HAND
    }
}
