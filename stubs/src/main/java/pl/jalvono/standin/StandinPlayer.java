// Stand-in for a connected player: keeps what the client would show and prints what it receives as [name] text.
package pl.jalvono.standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.util.RayTraceResult;

final class StandinPlayer implements Player {
    final Map<String, Boolean> perms = new ConcurrentHashMap<>();
    volatile boolean online = true;
    private final StandinServer server;
    private final StandinWorld world;
    private final String name;
    private final boolean op;
    private volatile Location location;
    private String listName, header = "", footer = "", pack = "none";
    private Scoreboard scoreboard;

    StandinPlayer(StandinServer server, StandinWorld world, String name, boolean op) {
        this.server = server;
        this.world = world;
        this.name = name;
        this.op = op;
        this.location = world.spawn();
        this.scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
    }

    void look(double x, double y, double z, float yaw, float pitch) {
        location = new Location(world, x, y, z, yaw, pitch);
    }

    void show() {
        server.print("[" + name + "] header: " + header.replace("\n", " | "));
        server.print("[" + name + "] footer: " + footer.replace("\n", " | "));
        for (Player p : Bukkit.getOnlinePlayers()) server.print("[" + name + "] list: " + p.getPlayerListName());
        ((StandinBoard) scoreboard).printSidebar(line -> server.print("[" + name + "] sidebar: " + line));
        server.print("[" + name + "] pack: " + pack);
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isPermissionSet(String node) {
        return perms.containsKey(node);
    }

    @Override
    public boolean hasPermission(String node) {
        // Unset nodes fall back to the op flag alone, ignoring defaults a plugin declares, which
        // Bukkit honours.
        return perms.getOrDefault(node, op);
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Location getEyeLocation() {
        // Fixed standing eye height; Bukkit's changes with pose, such as sneaking.
        return getLocation().add(0, 1.62, 0);
    }

    @Override
    public UUID getUniqueId() {
        // Derived from the name alone, so the same name always gets the same id; online-mode
        // servers use the account's id.
        return UUID.nameUUIDFromBytes(name.getBytes());
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public int getPing() {
        // Always zero; Paper reports measured latency.
        return 0;
    }

    @Override
    public boolean teleport(Location to) {
        location = to.clone();
        server.print("[" + name + "] teleported to " + to.getX() + " " + to.getY() + " " + to.getZ() + " yaw " + to.getYaw());
        return true;
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location to) {
        // Completes at once with the teleport already done; Paper may complete it later.
        return CompletableFuture.completedFuture(teleport(to));
    }

    @Override
    public RayTraceResult rayTraceBlocks(double maxDistance) {
        return world.rayTraceBlocks(getEyeLocation(), maxDistance);
    }

    @Override
    public String getPlayerListName() {
        return listName != null ? listName : name;
    }

    @Override
    public void setPlayerListName(String listName) {
        this.listName = listName;
    }

    @Override
    public void setPlayerListHeaderFooter(String header, String footer) {
        this.header = header;
        this.footer = footer;
    }

    @Override
    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    @Override
    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }

    @Override
    public void setResourcePack(String url, byte[] hash, String prompt, boolean force) {
        pack = url + " sha1 " + HexFormat.of().formatHex(hash) + (force ? " required" : "");
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent component) {
                StringBuilder line = new StringBuilder("[" + name + "] " + component.toLegacyText());
                clicks(component, line);
                server.print(line.toString());
            }
        };
    }

    private static void clicks(BaseComponent component, StringBuilder line) {
        if (component.getClickEvent() != null) {
            line.append(" {").append(component.getClickEvent().getAction()).append(' ')
                    .append(component.getClickEvent().getValue()).append('}');
        }
        if (component.getExtra() != null) for (BaseComponent extra : component.getExtra()) clicks(extra, line);
    }

    @Override
    public EntityScheduler getScheduler() {
        // Throws here, though Paper itself also provides entity schedulers.
        throw new UnsupportedOperationException("Folia only");
    }
}
