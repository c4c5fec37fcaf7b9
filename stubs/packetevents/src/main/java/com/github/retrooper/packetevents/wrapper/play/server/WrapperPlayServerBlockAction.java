// Stand-in for PacketEvents: only the members GlobalReplay calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * Has none of the library's getters or setters; the fields are read only through PacketWrapper's
 * reflective toString.
 */
public class WrapperPlayServerBlockAction extends PacketWrapper<WrapperPlayServerBlockAction> {
    private final Vector3i blockPosition;
    private final int actionId;
    private final int actionData;
    private final int blockTypeId;

    public WrapperPlayServerBlockAction(Vector3i blockPosition, int actionId, int actionData, int blockTypeId) {
        this.blockPosition = blockPosition;
        this.actionId = actionId;
        this.actionData = actionData;
        this.blockTypeId = blockTypeId;
    }
}
