// Stand-in for PacketEvents: only the members GlobalReplay calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Lacks the library's getters and setters; only the inherited toString reads these counts.
 */
public class WrapperPlayServerCollectItem extends PacketWrapper<WrapperPlayServerCollectItem> {
    private final int collectedEntityId;
    private final int collectorEntityId;
    private final int pickupItemCount;

    public WrapperPlayServerCollectItem(int collectedEntityId, int collectorEntityId, int pickupItemCount) {
        this.collectedEntityId = collectedEntityId;
        this.collectorEntityId = collectorEntityId;
        this.pickupItemCount = pickupItemCount;
    }
}
