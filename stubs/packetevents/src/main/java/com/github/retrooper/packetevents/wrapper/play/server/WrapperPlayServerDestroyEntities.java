// Stand-in for PacketEvents: only the members GlobalReplay calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerDestroyEntities extends PacketWrapper<WrapperPlayServerDestroyEntities> {
    private final int[] entityIds;

    public WrapperPlayServerDestroyEntities(int... entityIds) {
        this.entityIds = entityIds;
    }
}
