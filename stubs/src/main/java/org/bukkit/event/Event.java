// Paper API stand-in: org.bukkit.event.Event.
package org.bukkit.event;

public abstract class Event {
    /**
     * isAsync is dropped here; Bukkit's Event keeps it.
     */
    public Event(boolean isAsync) {
    }
}
