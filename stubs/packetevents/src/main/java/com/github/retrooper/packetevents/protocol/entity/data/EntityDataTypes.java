// Stand-in for PacketEvents: only the members GlobalReplay calls.
package com.github.retrooper.packetevents.protocol.entity.data;

public final class EntityDataTypes {
    public static final EntityDataType<Byte> BYTE = new EntityDataType<>("byte");

    private EntityDataTypes() {
    }
}
