// Paper API stand-in: org.bukkit.event.player.AsyncPlayerChatEvent.
package org.bukkit.event.player;

import java.util.Set;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class AsyncPlayerChatEvent extends PlayerEvent implements Cancellable {
    private String message;

    /**
     * players is dropped and isCancelled is fixed at false here, unlike Bukkit's event.
     */
    public AsyncPlayerChatEvent(boolean async, Player who, String message, Set<Player> players) {
        super(who, async);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }
}
