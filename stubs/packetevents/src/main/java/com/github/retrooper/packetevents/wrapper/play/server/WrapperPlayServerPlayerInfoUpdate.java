// Stand-in for PacketEvents: only the members GlobalReplay calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.EnumSet;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class WrapperPlayServerPlayerInfoUpdate extends PacketWrapper<WrapperPlayServerPlayerInfoUpdate> {
    private final EnumSet<Action> actions;
    private final List<PlayerInfo> entries;

    public WrapperPlayServerPlayerInfoUpdate(EnumSet<Action> actions, List<PlayerInfo> entries) {
        this.actions = actions;
        this.entries = entries;
    }

    /**
     * The library enum also has actions such as UPDATE_GAME_MODE and UPDATE_LATENCY.
     */
    public enum Action {
        ADD_PLAYER,
        UPDATE_LISTED,
        UPDATE_DISPLAY_NAME
    }

    /**
     * chatSession is a plain Object here, while the library types it as a remote chat session.
     */
    public record PlayerInfo(UserProfile gameProfile, boolean listed, int latency, GameMode gameMode,
                             Component displayName, Object chatSession) {
        /** Shows the display name as legacy section text rather than Adventure's own toString. */
        @Override
        public String toString() {
            String display = displayName == null ? "null" : LegacyComponentSerializer.legacySection().serialize(displayName);
            return "PlayerInfo[gameProfile=" + gameProfile + ", listed=" + listed + ", latency=" + latency
                + ", gameMode=" + gameMode + ", displayName=" + display + ", chatSession=" + chatSession + "]";
        }
    }
}
