// Paper API stand-in: org.bukkit.scoreboard.DisplaySlot.
package org.bukkit.scoreboard;

public enum DisplaySlot {
    /**
     * Only the sidebar exists here; Bukkit defines more slots.
     */
    SIDEBAR
}
