// Stand-in for PacketEvents: only the members GlobalReplay calls.
package com.github.retrooper.packetevents.protocol.player;

public record TextureProperty(String name, String value, String signature) {
}
