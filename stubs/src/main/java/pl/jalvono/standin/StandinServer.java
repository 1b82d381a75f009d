// Stand-in for a Paper server: loads JalvoNo from plugin.yml, runs a main thread and an async pool, and reads console lines.
package pl.jalvono.standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.map.MapView;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.util.CachedServerIcon;
import org.yaml.snakeyaml.Yaml;

public final class StandinServer implements Server, PluginManager, BukkitScheduler, ScoreboardManager, ConsoleCommandSender {
    private static final Logger LOG = Logger.getLogger("Server");
    /**
     * Every scheduling call returns this one shared task, with no id and no way to cancel; Bukkit
     * returns a cancellable task per call.
     */
    private static final BukkitTask TASK = new BukkitTask() {};
    private static final Pattern LP_PREFIX = Pattern.compile("lp group (\\S+) meta setprefix (\\d+) \"(.*)\"");

    private record Handler(Listener listener, Method method, EventHandler info) {}

    private final File folder;
    private final boolean luckPerms, placeholderApi;
    private final Consumer<String> out;
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Server thread"));
    private final ExecutorService async = Executors.newCachedThreadPool();
    private final Map<String, StandinPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final StandinBoard mainBoard = new StandinBoard();
    private final StandinWorld world;
    private String pluginName;
    private JavaPlugin plugin;

    public StandinServer(File folder, boolean luckPerms, boolean placeholderApi, Consumer<String> out) {
        this.folder = folder;
        this.luckPerms = luckPerms;
        this.placeholderApi = placeholderApi;
        this.out = out;
        this.world = new StandinWorld(new File(folder, "world.txt"));
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %3$s: %5$s%6$s%n");
        List<String> options = Arrays.asList(args);
        String dir = options.stream().filter(a -> !a.startsWith("--")).findFirst().orElse("serwer");
        StandinServer server = new StandinServer(new File(dir), !options.contains("--no-luckperms"),
                !options.contains("--no-placeholderapi"), System.out::println);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.strip().equals("stop")) {
            try {
                if (!line.isBlank()) server.console(line.stripLeading());
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Could not run: " + line, e);
            }
        }
        server.console("stop");
        System.exit(0);
    }

    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Bukkit.setServer(this);
        me.clip.placeholderapi.PlaceholderAPI.EXPANSIONS.clear();
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        pluginName = (String) description.get("name");
        ((Map<String, Map<String, Object>>) description.get("commands")).forEach((name, command) -> {
            PluginCommand c = new PluginCommand(name);
            commands.put(name, c);
            for (Object alias : (List<Object>) command.getOrDefault("aliases", List.of())) commands.put(alias.toString(), c);
        });
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(pluginName, new File(folder, "plugins/" + pluginName));
        // An exception from onEnable escapes start and halts startup; Bukkit logs it and disables
        // only that plugin.
        onMain(plugin::onEnable);
        out.accept(pluginName + " enabled; LuckPerms " + (luckPerms ? "on" : "off")
                + ", PlaceholderAPI " + (placeholderApi ? "on" : "off"));
    }

    private void onMain(Runnable task) throws Exception {
        main.submit(task).get();
    }

    public void console(String line) throws Exception {
        String[] w = line.split(" ");
        String rest = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1);
        switch (w[0]) {
            case "join" -> onMain(() -> {
                StandinPlayer p = new StandinPlayer(this, world, w[1], w.length > 2 && w[2].equals("op"));
                players.put(w[1], p);
                out.accept(w[1] + " joined the game");
                // The join line prints before the event, so listeners cannot change it; a real
                // server broadcasts the event's join message.
                call(new PlayerJoinEvent(p, null));
            });
            case "quit" -> onMain(() -> {
                StandinPlayer p = players.remove(w[1]);
                p.online = false;
                out.accept(w[1] + " left the game");
                call(new PlayerQuitEvent(p, null));
            });
            case "perm" -> players.get(w[1]).perms.put(w[2], Boolean.parseBoolean(w[3]));
            case "as" -> onMain(() -> dispatchCommand(players.get(w[1]), rest.substring(w[1].length() + 1)));
            case "look" -> players.get(w[1]).look(Double.parseDouble(w[2]), Double.parseDouble(w[3]),
                    Double.parseDouble(w[4]), Float.parseFloat(w[5]), Float.parseFloat(w[6]));
            case "chat" -> async.submit(() -> {
                AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, players.get(w[1]),
                        rest.substring(w[1].length() + 1), new HashSet<>(players.values()));
                call(event);
                if (!event.isCancelled()) {
                    // Every player gets the text whatever the recipients set holds, and the
                    // event's format is ignored; a real server sends the formatted line only to
                    // recipients.
                    for (String to : players.keySet()) out.accept("[" + to + "] <" + w[1] + "> " + event.getMessage());
                }
            }).get();
            case "ping" -> onMain(this::ping);
            case "show" -> onMain(() -> players.get(w[1]).show());
            case "frames" -> onMain(() -> world.printFrames(out));
            case "map" -> main.submit(() -> {
                world.drawMap(Integer.parseInt(w[1]), new File(w[2]), out);
                return null;
            }).get();
            case "complete" -> onMain(() -> complete(w[1].equals("console") ? this : players.get(w[1]),
                    rest.substring(w[1].length() + 1)));
            case "stop" -> {
                main.submit(() -> {
                    plugin.onDisable();
                    world.save();
                    return null;
                }).get();
                async.shutdown();
                async.awaitTermination(5, TimeUnit.SECONDS);
                main.shutdownNow();
                out.accept("server stopped");
            }
            default -> onMain(() -> dispatchCommand(this, line));
        }
    }

    void print(String line) {
        out.accept(line);
    }

    private void ping() {
        boolean[] icon = {false};
        ServerListPingEvent event = new ServerListPingEvent("localhost", InetAddress.getLoopbackAddress(),
                "A Minecraft Server", players.size(), getMaxPlayers()) {
            @Override
            public void setServerIcon(CachedServerIcon cached) {
                icon[0] = true;
            }
        };
        call(event);
        out.accept("motd: " + event.getMotd().replace("\n", "\nmotd: "));
        out.accept("icon: " + (icon[0] ? "yes" : "no"));
    }

    private void complete(CommandSender sender, String partial) {
        String[] parts = partial.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase());
        List<String> options = command == null ? List.of() : command.getTabCompleter()
                .onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        out.accept("completions: " + String.join(", ", options));
    }

    /**
     * Handlers run on whichever thread fires the event; Bukkit rejects a synchronous event fired
     * off the main thread.
     */
    private void call(Event event) {
        for (Handler h : handlers) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            if (h.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (ReflectiveOperationException e) {
                LOG.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), e);
            }
        }
    }

    private static Runnable guarded(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                LOG.log(Level.WARNING, "A task generated an exception", t);
            }
        };
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts[0].toLowerCase();
        PluginCommand command = commands.get(label);
        if (command != null) {
            // The executor is called directly, so no command permission is tested and a false
            // return sends no usage message, as Bukkit's command would.
            return command.getExecutor().onCommand(sender, command, label, Arrays.copyOfRange(parts, 1, parts.length));
        }
        Matcher lp = LP_PREFIX.matcher(commandLine);
        if (luckPerms && lp.matches()) {
            out.accept("[LuckPerms] group " + lp.group(1) + ": prefix " + lp.group(2) + " \"" + lp.group(3) + "\"");
            return true;
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public boolean isPluginEnabled(String name) {
        return name.equals(pluginName) || luckPerms && name.equals("LuckPerms") || placeholderApi && name.equals("PlaceholderAPI");
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods are found; Bukkit also registers handlers declared non-public in the
        // listener's own class.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            if (info != null && m.getParameterCount() == 1) handlers.add(new Handler(listener, m, info));
        }
        List<Handler> sorted = new ArrayList<>(handlers);
        sorted.sort(Comparator.comparing(h -> h.info().priority()));
        handlers.clear();
        handlers.addAll(sorted);
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public int getMaxPlayers() {
        return 20;
    }

    @Override
    public CachedServerIcon loadServerIcon(BufferedImage image) {
        if (image.getWidth() != 64 || image.getHeight() != 64) throw new IllegalArgumentException("Must be 64x64 pixels");
        return new CachedServerIcon() {};
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        return this;
    }

    @Override
    public Scoreboard getMainScoreboard() {
        return mainBoard;
    }

    @Override
    public Scoreboard getNewScoreboard() {
        return new StandinBoard();
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public BukkitTask runTask(Plugin owner, Runnable task) {
        main.execute(guarded(task));
        return TASK;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin owner, Runnable task) {
        async.execute(guarded(task));
        return TASK;
    }

    @Override
    public BukkitTask runTaskTimer(Plugin owner, Runnable task, long delay, long period) {
        // Ticks become 50 ms of wall time; a period of zero or less makes the executor throw,
        // while Bukkit runs zero as one tick and a negative period once.
        main.scheduleAtFixedRate(guarded(task), delay * 50, period * 50, TimeUnit.MILLISECONDS);
        return TASK;
    }

    @Override
    public World getWorld(String name) {
        return name.equals(world.getName()) ? world : null;
    }

    @Override
    public MapView createMap(World in) {
        // The given world is ignored; every map belongs to the single world this server holds.
        return world.createMap();
    }

    @Override
    public MapView getMap(int id) {
        return world.getMap(id);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        // These three schedulers throw here, though Paper itself provides them.
        throw new UnsupportedOperationException("Folia only");
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        throw new UnsupportedOperationException("Folia only");
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        throw new UnsupportedOperationException("Folia only");
    }

    @Override
    public void sendMessage(String message) {
        out.accept(message);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    /**
     * Always true here; Bukkit's console reports unset nodes as unset and is denied nodes whose
     * declared default is false.
     */
    @Override
    public boolean isPermissionSet(String name) {
        return true;
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }
}
