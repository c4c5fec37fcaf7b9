// Stand-in for PacketEvents: only the members GlobalReplay calls.
package com.github.retrooper.packetevents.protocol.entity.data;

public record EntityDataType<T>(String name) {
}
