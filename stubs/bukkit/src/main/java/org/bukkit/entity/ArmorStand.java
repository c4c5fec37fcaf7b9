// Stand-in for the Bukkit API.
package org.bukkit.entity;

import org.bukkit.Location;

public class ArmorStand extends Entity {
    private boolean visible = true;
    private boolean marker;

    public ArmorStand(Location location) {
        super(EntityType.ARMOR_STAND, location);
    }

    /**
     * Only stored; Bukkit's ArmorStand also has getters.
     */
    public void setVisible(boolean value) { visible = value; }
    public void setMarker(boolean value) { marker = value; }
}
