// Paper API stand-in: org.bukkit.event.server.ServerListPingEvent.
package org.bukkit.event.server;

import java.net.InetAddress;
import org.bukkit.event.Event;
import org.bukkit.util.CachedServerIcon;

public class ServerListPingEvent extends Event {
    private String motd;

    /**
     * Hostname, address and player counts are dropped; Bukkit's event exposes them.
     */
    public ServerListPingEvent(String hostname, InetAddress address, String motd, int numPlayers, int maxPlayers) {
        super(false);
        this.motd = motd;
    }

    public String getMotd() {
        return motd;
    }

    public void setMotd(String motd) {
        this.motd = motd;
    }

    public void setServerIcon(CachedServerIcon icon) throws IllegalArgumentException, UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }
}
