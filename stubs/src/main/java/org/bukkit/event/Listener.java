// Paper API stand-in: org.bukkit.event.Listener.
package org.bukkit.event;

public interface Listener {
}
