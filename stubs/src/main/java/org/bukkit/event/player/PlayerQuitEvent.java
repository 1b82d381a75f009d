// Paper API stand-in: org.bukkit.event.player.PlayerQuitEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    /**
     * The quit message is dropped; Bukkit's event keeps it and lets listeners change it.
     */
    public PlayerQuitEvent(Player who, String quitMessage) {
        super(who, false);
    }
}
