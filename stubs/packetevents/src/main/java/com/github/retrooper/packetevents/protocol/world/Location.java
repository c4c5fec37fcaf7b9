// Stand-in for PacketEvents: only the members GlobalReplay calls.
package com.github.retrooper.packetevents.protocol.world;

public record Location(double x, double y, double z, float yaw, float pitch) {
}
