// Stand-in for PacketEvents: only the members GlobalReplay calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.UUID;

/**
 * Lacks the library's getters; only toString reads profileIds.
 */
public class WrapperPlayServerPlayerInfoRemove extends PacketWrapper<WrapperPlayServerPlayerInfoRemove> {
    private final UUID[] profileIds;

    public WrapperPlayServerPlayerInfoRemove(UUID... profileIds) {
        this.profileIds = profileIds;
    }
}
