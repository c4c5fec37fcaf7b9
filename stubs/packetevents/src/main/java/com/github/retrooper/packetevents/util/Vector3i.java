// Stand-in for PacketEvents: only the members GlobalReplay calls.
package com.github.retrooper.packetevents.util;

public record Vector3i(int x, int y, int z) {
}
