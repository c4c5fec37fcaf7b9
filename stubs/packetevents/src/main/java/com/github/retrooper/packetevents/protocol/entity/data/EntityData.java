// Stand-in for PacketEvents: only the members GlobalReplay calls.
package com.github.retrooper.packetevents.protocol.entity.data;

public record EntityData<T>(int index, EntityDataType<T> type, T value) {
}
