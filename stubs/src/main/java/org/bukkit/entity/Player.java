// Paper API stand-in: org.bukkit.entity.Player.
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.util.RayTraceResult;

public interface Player extends Entity, CommandSender {
    World getWorld();

    Location getEyeLocation();

    UUID getUniqueId();

    boolean isOnline();

    int getPing();

    boolean teleport(Location location);

    CompletableFuture<Boolean> teleportAsync(Location location);

    RayTraceResult rayTraceBlocks(double maxDistance);

    String getPlayerListName();

    void setPlayerListName(String name);

    void setPlayerListHeaderFooter(String header, String footer);

    Scoreboard getScoreboard();

    void setScoreboard(Scoreboard scoreboard) throws IllegalArgumentException, IllegalStateException;

    void setResourcePack(String url, byte[] hash, String prompt, boolean force);

    Spigot spigot();

    class Spigot {
        public void sendMessage(BaseComponent component) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
