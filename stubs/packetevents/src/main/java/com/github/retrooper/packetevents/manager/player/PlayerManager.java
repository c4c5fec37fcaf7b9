// Stand-in for PacketEvents: only the members GlobalReplay calls.
package com.github.retrooper.packetevents.manager.player;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class PlayerManager {
    /** Prints the packet on the server console instead of sending it. */
    public void sendPacket(Object user, PacketWrapper<?> wrapper) {
        Bukkit.getConsoleSender().sendMessage("[packet to " + ((Player) user).getName() + "] " + wrapper);
    }
}
