// Paper API stand-in: org.bukkit.event.EventPriority.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
