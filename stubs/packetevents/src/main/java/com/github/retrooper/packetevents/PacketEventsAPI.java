// Stand-in for PacketEvents: only the members GlobalReplay calls.
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.manager.player.PlayerManager;

public class PacketEventsAPI {
    private final PlayerManager playerManager = new PlayerManager();

    public PlayerManager getPlayerManager() {
        return playerManager;
    }
}
