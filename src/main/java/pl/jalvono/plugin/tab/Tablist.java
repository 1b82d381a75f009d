/*
 * Drives the player list from tablista.json: header and footer, a prefix on each player's list
 * name chosen by permission group, and an optional sidebar. load parses the JSON into immutable
 * fields, and tick, save and clear schedule per-player work through plugin.tasks().entity. Each
 * player gets a private scoreboard in boards, and the last header and footer sent are cached in
 * sent, so unchanged text is not resent. Every text goes through expand for built-in and animation
 * variables, then through Placeholders.apply and Colors.color. onQuit drops the per-player state.
 */
package pl.jalvono.plugin.tab;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

import pl.jalvono.plugin.Colors;
import pl.jalvono.plugin.NyxPlugin;
import pl.jalvono.plugin.Placeholders;

/**
 * Tablista: header/footer, prefiksy grup i sidebar na osobnym scoreboardzie każdego gracza,
 * aktualizowane per team, bez resetowania całej tablicy.
 */
public final class Tablist implements Listener {

    private record Group(String name, String prefix) {}

    private record Animation(int interval, List<String> texts) {}

    /**
     * Matches tokens such as %online% or %animation:name%; the colon lets animation keys through.
     */
    private static final Pattern VAR = Pattern.compile("%([a-zA-Z_:0-9]+)%");
    /**
     * These 15 distinct colour codes serve as invisible sidebar entry names, which caps the
     * sidebar at 15 lines.
     */
    private static final String[] ENTRIES = {"§0", "§1", "§2", "§3", "§4", "§5", "§6", "§7",
        "§8", "§9", "§a", "§b", "§c", "§d", "§e"};

    private final NyxPlugin plugin;
    private final File file;
    /**
     * This is the reference time for animations, so every player sees the same frame at the same
     * moment.
     */
    private final long start = System.currentTimeMillis();
    private final Map<UUID, Scoreboard> boards = new ConcurrentHashMap<>();
    /**
     * Holds the header and footer joined by a NUL, as last sent to each player, keyed by UUID.
     */
    private final Map<UUID, String> sent = new ConcurrentHashMap<>();

    private List<String> header = List.of();
    private List<String> footer = List.of();
    private boolean headerEnabled;
    private List<Group> groups = List.of();
    private boolean sidebar;
    private String title = "";
    private List<String> lines = List.of();
    private Map<String, Animation> animations = Map.of();
    private boolean loaded;

    public Tablist(NyxPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "tablista.json");
    }

    public boolean active() {
        return loaded;
    }

    /** Wczytuje konfigurację z tablista.json; błędy są tylko logowane. */
    public void load() {
        // loaded becomes true only after every section has parsed, so a failed read leaves tick
        // doing nothing.
        loaded = false;
        if (!file.exists()) return;
        try {
            JsonObject doc = JsonParser.parseString(Files.readString(file.toPath(), StandardCharsets.UTF_8))
                    .getAsJsonObject();

            header = strings(doc.getAsJsonArray("header"));
            footer = strings(doc.getAsJsonArray("footer"));
            // The header is on unless headerEnabled is explicitly false.
            headerEnabled = !doc.has("headerEnabled") || doc.get("headerEnabled").getAsBoolean();

            List<Group> g = new ArrayList<>();
            if (doc.has("groups")) {
                for (JsonElement e : doc.getAsJsonArray("groups")) {
                    g.add(new Group(e.getAsJsonObject().get("name").getAsString(),
                            e.getAsJsonObject().get("prefix").getAsString()));
                }
            }
            groups = g;

            JsonObject sb = doc.has("scoreboard") ? doc.getAsJsonObject("scoreboard") : new JsonObject();
            // Unlike the header, the sidebar is off unless enabled is explicitly true.
            sidebar = sb.has("enabled") && sb.get("enabled").getAsBoolean();
            title = sb.has("title") ? sb.get("title").getAsString() : "";
            lines = strings(sb.getAsJsonArray("lines"));

            Map<String, Animation> anims = new HashMap<>();
            if (doc.has("animations")) {
                for (JsonElement e : doc.getAsJsonArray("animations")) {
                    JsonObject a = e.getAsJsonObject();
                    // Intervals below 50 ms are raised to 50, which also keeps the division in
                    // expand away from zero or negative values.
                    anims.put(a.get("name").getAsString(), new Animation(
                            Math.max(50, a.get("interval").getAsInt()), // interwał pokazu liczony z czasu, nie z cykli
                            strings(a.getAsJsonArray("texts"))
                    ));
                }
            }
            animations = anims;
            loaded = true;
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "nie mogę wczytać tablista.json", e);
        }
    }

    /** Zapisuje surowy JSON bez walidacji i od razu odświeża tablistę graczom. */
    public void save(String json) throws IOException {
        // The file is written first, so a JSON document that fails to parse is still stored; load
        // only logs the error.
        Files.writeString(file.toPath(), json, StandardCharsets.UTF_8);
        load();
        for (Player player : Bukkit.getOnlinePlayers()) {
            plugin.tasks().entity(player, () -> update(player));
        }
    }

    /** Usuwa tablistę i przywraca każdemu wygląd sprzed zmiany. */
    public void clear() {
        // loaded is cleared before the resets are queued, so tick stops repainting the list while
        // they run.
        file.delete();
        loaded = false;
        for (Player player : Bukkit.getOnlinePlayers()) {
            plugin.tasks().entity(player, () -> reset(player));
        }
    }

    /**
     * A missing array gives an empty list, while a non-string element throws and fails the whole
     * load.
     */
    private static List<String> strings(JsonArray array) {
        List<String> out = new ArrayList<>();
        if (array == null) return out;
        for (JsonElement e : array) out.add(e.getAsString());
        return out;
    }

    /** Aktualizacja każdego gracza jest planowana na jego własnym wątku. */
    public void tick() {
        // Nothing runs until a load has succeeded and while tablist.enabled is false.
        if (!loaded || !plugin.getConfig().getBoolean("tablist.enabled", true)) return;
        for (Player player : Bukkit.getOnlinePlayers()) {
            plugin.tasks().entity(player, () -> update(player));
        }
    }

    private boolean boardsAllowed() {
        // Na Folii osobne scoreboardy graczy są wyłączone.
        return !plugin.tasks().folia() && plugin.getConfig().getBoolean("tablist.scoreboard", true);
    }

    private void reset(Player player) {
        // Dropping the cached header makes the next update send it again even if the text is the
        // same.
        sent.remove(player.getUniqueId());
        player.setPlayerListHeaderFooter("", "");
        player.setPlayerListName(null);
        // The main scoreboard is restored only for players who had a private board, and never on
        // Folia.
        if (boards.remove(player.getUniqueId()) != null && !plugin.tasks().folia()) {
            player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
        }
    }

    /**
     * Wysyła header/footer tylko, gdy po zastosowaniu placeholderów zmieniła się treść.
     */
    private void update(Player player) {
        if (!player.isOnline()) return;
        if (headerEnabled) {
            String top = text(String.join("\n", header), player);
            String bottom = text(String.join("\n", footer), player);
            // put returns the previous value, so one call both stores and compares. The NUL keeps
            // "a"+"bc" distinct from "ab"+"c".
            if (!(top + "\0" + bottom).equals(sent.put(player.getUniqueId(), top + "\0" + bottom))) {
                player.setPlayerListHeaderFooter(top, bottom);
            }
        }

        Group group = groupOf(player);
        // Players with no matching group keep their current list name.
        if (plugin.getConfig().getBoolean("tablist.names", true) && group != null) {
            String name = text(group.prefix(), player) + player.getName();
            if (!name.equals(player.getPlayerListName())) player.setPlayerListName(name);
        }
        // A board that exists already is still visited, so turning the sidebar off takes it down.
        if (boardsAllowed() || boards.containsKey(player.getUniqueId())) board(player);
    }

    /**
     * Groups are checked in file order, so the first listed group the player holds wins.
     */
    private Group groupOf(Player player) {
        // Pierwsza grupa z jawnie ustawioną i przyznaną permisją group.<nazwa> wygrywa;
        // "default" służy tylko jako fallback, gdy nie pasuje żadna inna.
        Group fallback = null;
        for (Group group : groups) {
            if (group.name().equals("default")) {
                fallback = group;
                continue;
            }
            String node = "group." + group.name();
            if (player.isPermissionSet(node) && player.hasPermission(node)) return group;
        }
        return fallback;
    }

    private void board(Player player) {
        // The board is created the first time it is needed and then reused, so the teams and
        // objective persist between ticks.
        Scoreboard board = boards.computeIfAbsent(player.getUniqueId(),
                id -> Bukkit.getScoreboardManager().getNewScoreboard());
        if (player.getScoreboard() != board) player.setScoreboard(board);

        for (Player other : Bukkit.getOnlinePlayers()) {
            Group group = groupOf(other);
            if (group == null) continue;
            // Teams are named from the group's list position, so the third group becomes nyx02.
            String name = String.format("nyx%02d", groups.indexOf(group));
            Team team = board.getTeam(name);
            if (team == null) team = board.registerNewTeam(name);
            if (!team.hasEntry(other.getName())) team.addEntry(other.getName());
        }

        Objective objective = board.getObjective("nyx");
        // Wyłączony sidebar jest od razu zdejmowany.
        if (!sidebar || !plugin.getConfig().getBoolean("tablist.scoreboard", true)) {
            if (objective != null) objective.unregister();
            return;
        }
        if (objective == null) {
            objective = board.registerNewObjective("nyx", "dummy", "nyx");
            objective.setDisplaySlot(DisplaySlot.SIDEBAR);
            hideNumbers(objective);
        }

        String heading = text(title, player);
        if (!heading.equals(objective.getDisplayName())) objective.setDisplayName(heading);

        // Lines beyond 15 are dropped because there are only 15 entries.
        int count = Math.min(lines.size(), ENTRIES.length);
        for (int i = 0; i < ENTRIES.length; i++) {
            // The entry text stays the same while the visible line is the team prefix, so a
            // changed line only updates the prefix.
            String entry = ENTRIES[i] + "§r";
            Team team = board.getTeam("nyxl" + i);
            // Slots beyond the line count lose their score and team, so shortening the list
            // removes the old rows.
            if (i >= count) {
                board.resetScores(entry);
                if (team != null) team.unregister();
                continue;
            }
            if (team == null) {
                team = board.registerNewTeam("nyxl" + i);
                team.addEntry(entry);
            }
            String line = text(lines.get(i), player);
            if (!line.equals(team.getPrefix())) team.setPrefix(line);
            // Scores count down so the first line is on top; with 3 lines the scores are 3, 2 and
            // 1.
            if (objective.getScore(entry).getScore() != count - i) objective.getScore(entry).setScore(count - i);
        }
    }

    private static void hideNumbers(Objective objective) {
        // Ukrywa liczby przy sidebarze przez NumberFormat Papera, jeśli to API jest dostępne.
        try {
            // If Paper's NumberFormat API is missing, the exception is swallowed and the score
            // numbers stay visible.
            Class<?> format = Class.forName("io.papermc.paper.scoreboard.numbers.NumberFormat");
            Object blank = format.getMethod("blank").invoke(null);
            Objective.class.getMethod("numberFormat", format).invoke(objective, blank);
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
    }

    private String text(String raw, Player player) {
        // expand runs twice, so variables inside an animation frame, such as %player%, are
        // resolved in the second pass.
        return Colors.color(Placeholders.apply(player, expand(expand(raw, player), player)));
    }

    private String expand(String raw, Player player) {
        long elapsed = System.currentTimeMillis() - start;
        Matcher m = VAR.matcher(raw);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String key = m.group(1);
            String value = switch (key.toLowerCase()) {
                case "player" -> player.getName();
                case "online" -> String.valueOf(Bukkit.getOnlinePlayers().size());
                case "max" -> String.valueOf(Bukkit.getMaxPlayers());
                case "ping" -> String.valueOf(player.getPing());
                case "world" -> player.getWorld().getName();
                // A new formatter is built for each match because SimpleDateFormat is not
                // thread-safe and updates run on per-player threads.
                case "date" -> new SimpleDateFormat("dd.MM.yyyy").format(new Date());
                case "time" -> new SimpleDateFormat("HH:mm").format(new Date());
                default -> null;
            };
            if (value == null && key.startsWith("animation:")) {
                Animation anim = animations.get(key.substring("animation:".length()));
                if (anim != null && !anim.texts().isEmpty()) {
                    // With an interval of 500 ms, 3 frames and 1700 ms elapsed, 1700/500 = 3 and 3
                    // % 3 = 0, so the first frame is shown.
                    value = anim.texts().get((int) ((elapsed / anim.interval()) % anim.texts().size()));
                }
            }
            // Unknown tokens stay as written, and quoteReplacement keeps $ or \ in a value from
            // being read as group references.
            m.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(out);
        return out.toString();
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // The entries are removed so that a player who rejoins gets a new board and a freshly sent
        // header.
        boards.remove(event.getPlayer().getUniqueId());
        sent.remove(event.getPlayer().getUniqueId());
    }
}
