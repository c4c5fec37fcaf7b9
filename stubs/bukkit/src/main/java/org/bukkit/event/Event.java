// Stand-in for the Bukkit API: the base of all events. Each event that implements Cancellable
// uses the cancel flag kept here, so those events need no code of their own for it.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    public String getEventName() { return getClass().getSimpleName(); }
}
