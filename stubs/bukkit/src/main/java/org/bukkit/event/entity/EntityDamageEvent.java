// Stand-in for the Bukkit API.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    /**
     * The damage argument is dropped here.
     */
    public EntityDamageEvent(Entity damagee, double damage) {
        super(damagee);
    }
}
