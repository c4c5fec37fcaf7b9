// Stand-in for PacketEvents: only the members GlobalReplay calls.
package io.github.retrooper.packetevents;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;

import org.bukkit.plugin.java.JavaPlugin;

public class PacketEventsPlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        PacketEvents.setAPI(new PacketEventsAPI());
    }
}
