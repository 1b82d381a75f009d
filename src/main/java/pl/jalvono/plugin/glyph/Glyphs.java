/*
 * Keeps a registry of named custom glyphs, each a PNG in the glify folder and an entry in
 * glify.yml with a private-use codepoint, height, ascent, kind and label. put, resize and remove
 * change the in-memory map and rewrite the YAML immediately, and load rebuilds the map from disk.
 * buildPack turns the current map into a zip resource pack whose bitmap font maps each codepoint
 * to its texture. publish stores that zip, uploads it or uses a configured URL, saves the URL and
 * SHA-1, and pushes the pack to online players. The same URL and hash are sent to each player who
 * joins. Chat messages have :name: replaced by the glyph's character, which relies on that pack
 * being present.
 */
package pl.jalvono.plugin.glyph;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;

import pl.jalvono.plugin.Api;
import pl.jalvono.plugin.Colors;
import pl.jalvono.plugin.NyxPlugin;

/**
 * Własne znaki: {nazwa}.png w glify/, rejestr w glify.yml i zbiorcza paczka zasobów,
 * która mapuje je na punkty kodowe z obszaru prywatnego Unicode (PUA).
 */
public final class Glyphs implements Listener {

    public record Glyph(String name, int codepoint, int height, int ascent, String kind, String label) {

        public String text() {
            // Codepoints above U+FFFF come back as a surrogate pair.
            return new String(Character.toChars(codepoint));
        }
    }

    public static final Pattern NAME = Pattern.compile("[a-z0-9_]{1,32}");
    /**
     * EMOJI uses the same character class and length limit as NAME, so every valid name can be
     * written as :name:.
     */
    private static final Pattern EMOJI = Pattern.compile(":([a-z0-9_]{1,32}):");
    private static final int FIRST = 0xE000; // początek obszaru prywatnego Unicode (PUA)
    /**
     * A name-based UUID, the same on every start, so each send offers the pack under one fixed ID.
     */
    private static final UUID PACK_ID = UUID.nameUUIDFromBytes("jalvono-pack".getBytes(StandardCharsets.UTF_8));

    private final NyxPlugin plugin;
    private final File dir, file, packFile;
    /**
     * Insertion order is kept, so all() and the pack's font providers list glyphs in registration
     * order. The map is also read from the async chat thread.
     */
    private final Map<String, Glyph> glyphs = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * packUrl and packHash are set together by load and publish. hasPack needs both of them.
     */
    private String packUrl;
    private byte[] packHash;

    public Glyphs(NyxPlugin plugin) {
        this.plugin = plugin;
        this.dir = new File(plugin.getDataFolder(), "glify");
        this.file = new File(plugin.getDataFolder(), "glify.yml");
        this.packFile = new File(plugin.getDataFolder(), "paczka.zip");
    }

    /** Czyta glify.yml — tylko znaki, których .png faktycznie istnieje w glify/. */
    public void load() {
        dir.mkdirs();
        // Clearing first means a reload drops entries no longer in the file. A missing znak is
        // read by getInt as 0.
        glyphs.clear();
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection section = yml.getConfigurationSection("glify");
        if (section != null) {
            for (String name : section.getKeys(false)) {
                ConfigurationSection g = section.getConfigurationSection(name);
                if (g == null || !new File(dir, name + ".png").exists())
                    continue; // wpis bez pliku .png jest pomijany
                glyphs.put(name, new Glyph(name, g.getInt("znak"), g.getInt("wysokosc", 9),
                        g.getInt("ascent", 8), g.getString("rodzaj", "grafika"), g.getString("opis", name)));
            }
        }
        packUrl = yml.getString("paczka.url");
        String hash = yml.getString("paczka.sha1");
        // Only a 40-character hex string, the length of a SHA-1, is accepted. Anything else leaves
        // no pack until the next publish.
        packHash = hash != null && hash.length() == 40 ? HexFormat.of().parseHex(hash) : null;
    }

    private void save() {
        // The file is rebuilt from the map alone. The paczka section is written only when both URL
        // and hash are known.
        YamlConfiguration yml = new YamlConfiguration();
        for (Glyph g : glyphs.values()) {
            String path = "glify." + g.name();
            yml.set(path + ".znak", g.codepoint());
            yml.set(path + ".wysokosc", g.height());
            yml.set(path + ".ascent", g.ascent());
            yml.set(path + ".rodzaj", g.kind());
            yml.set(path + ".opis", g.label());
        }
        if (packUrl != null && packHash != null) {
            yml.set("paczka.url", packUrl);
            yml.set("paczka.sha1", HexFormat.of().formatHex(packHash));
        }
        try {
            yml.save(file);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "nie mogę zapisać glify.yml", e);
        }
    }

    public List<Glyph> all() {
        // Returns a copy, so callers can iterate without holding the synchronized map's lock.
        return new ArrayList<>(glyphs.values());
    }

    public Glyph get(String name) {
        return glyphs.get(name);
    }

    public String glyph(String name) {
        Glyph g = glyphs.get(name);
        return g == null ? null : g.text();
    }

    /** Najwyższy zajęty punkt kodowy + 1, nie mniej niż FIRST. */
    private int nextCodepoint() {
        // Freed codepoints are never reused. With E000 and E005 taken the result is E006, and an
        // empty registry gives E000.
        int next = FIRST;
        for (Glyph g : glyphs.values())
            next = Math.max(next, g.codepoint() + 1);
        return next;
    }

    /**
     * Dodaje albo nadpisuje znak. Nadpisany znak zachowuje swój dotychczasowy punkt kodowy.
     */
    public synchronized Glyph put(String name, byte[] png, int height, int ascent, String kind, String label)
            throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        // ImageIO.read returns null when no reader recognises the bytes.
        if (image == null)
            throw new IOException("plik " + name + " nie jest obrazkiem PNG");
        if (image.getWidth() > 256 || image.getHeight() > 256)
            throw new IOException("grafika " + name + " jest za duża (max 256×256 px)");
        // The original bytes are written as they are, not re-encoded.
        Files.write(new File(dir, name + ".png").toPath(), png);
        Glyph old = glyphs.get(name);
        // Height is kept in 1..64 and ascent in -32..height. For example, height 100 with ascent
        // 80 becomes 64 and 64.
        int h = Math.max(1, Math.min(64, height));
        // Keeping the old codepoint means text that already contains this glyph's character still
        // shows it.
        Glyph glyph = new Glyph(name, old != null ? old.codepoint() : nextCodepoint(),
                h, Math.max(-32, Math.min(h, ascent)), kind, label);
        glyphs.put(name, glyph);
        save();
        return glyph;
    }

    /** Zmienia wysokość znaku. ascent skaluje się proporcjonalnie, chyba że podano go wprost. */
    public synchronized Glyph resize(String name, int height, Integer ascent) {
        Glyph old = glyphs.get(name);
        if (old == null)
            return null;
        int h = Math.max(1, Math.min(64, height));
        // The ascent keeps its ratio to the height: old 9/8 resized to 18 gives round(18*8/9) =
        // 16. Math.max(1, …) guards against division by zero.
        int a = ascent != null ? ascent : Math.round((float) h * old.ascent() / Math.max(1, old.height()));
        Glyph glyph = new Glyph(name, old.codepoint(), h, Math.max(-32, Math.min(h, a)), old.kind(), old.label());
        glyphs.put(name, glyph);
        save();
        return glyph;
    }

    public synchronized boolean remove(String name) {
        if (glyphs.remove(name) == null)
            return false;
        // The entry leaves the map whatever delete returns.
        new File(dir, name + ".png").delete();
        save();
        return true;
    }

    /** Importuje znaki z manifestu eksportu; nazwy niezgodne z NAME są pomijane. */
    public List<Glyph> importExport(Api api, String code, JsonObject data) throws Exception {
        List<Glyph> out = new ArrayList<>();
        JsonArray list = data.getAsJsonArray("glyphs");
        if (list == null)
            return out;
        for (JsonElement element : list) {
            JsonObject g = element.getAsJsonObject();
            // The name is lower-cased before the NAME check, so "Smile" imports as smile. Each
            // entry needs both name and file fields.
            String name = g.get("name").getAsString().toLowerCase();
            if (!NAME.matcher(name).matches())
                continue;
            // Each glyph goes through put, which locks, checks the image, writes the file and
            // saves, so glyphs imported before a failing entry stay registered.
            byte[] png = api.file(code, g.get("file").getAsString());
            out.add(put(name, png,
                    g.has("height") ? g.get("height").getAsInt() : 9,
                    g.has("ascent") ? g.get("ascent").getAsInt() : 8,
                    g.has("kind") ? g.get("kind").getAsString() : "grafika",
                    g.has("label") ? g.get("label").getAsString() : name));
        }
        return out;
    }

    /** Skleja paczkę zasobów w pamięci: pack.mcmeta + tekstury:<nazwa> + bitmapowa czcionka na minecraft:default. */
    public byte[] buildPack() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            JsonObject pack = new JsonObject();
            // The pack metadata is written in two forms, supported_formats and
            // min_format/max_format, each covering the same range.
            pack.addProperty("pack_format", 15);
            JsonObject supported = new JsonObject();
            supported.addProperty("min_inclusive", 15);
            supported.addProperty("max_inclusive", 999);
            pack.add("supported_formats", supported);
            pack.addProperty("min_format", 15);
            pack.addProperty("max_format", 999);
            pack.addProperty("description", "§dJalvoNo §7· rangi i grafiki");
            JsonObject meta = new JsonObject();
            meta.add("pack", pack);
            put(zip, "pack.mcmeta", meta.toString().getBytes(StandardCharsets.UTF_8));

            // Each glyph gets its own bitmap provider with a single character. The font is written
            // as minecraft:default, so the characters render in ordinary text.
            JsonArray providers = new JsonArray();
            for (Glyph g : glyphs.values()) {
                put(zip, "assets/jalvono/textures/font/" + g.name() + ".png",
                        Files.readAllBytes(new File(dir, g.name() + ".png").toPath()));
                JsonObject provider = new JsonObject();
                provider.addProperty("type", "bitmap");
                provider.addProperty("file", "jalvono:font/" + g.name() + ".png");
                provider.addProperty("ascent", g.ascent());
                provider.addProperty("height", g.height());
                JsonArray chars = new JsonArray();
                chars.add(g.text());
                provider.add("chars", chars);
                providers.add(provider);
            }
            JsonObject font = new JsonObject();
            font.add("providers", providers);
            put(zip, "assets/minecraft/font/default.json", font.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Read only after the try block has closed the zip, which writes the archive's central
        // directory.
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(0); // bez znacznika czasu: ta sama paczka po przebudowie ma ten sam sha
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }

    /** Buduje paczkę, wysyła ją (jeśli trzeba), zapisuje rejestr i rozsyła graczom online. Zwraca adres. */
    public String publish() throws Exception {
        byte[] zip = buildPack();
        // A local copy of the zip is written before any upload.
        Files.write(packFile.toPath(), zip);
        String custom = plugin.getConfig().getString("pack.url", "");
        if (custom == null || custom.isBlank()) {
            JsonObject res = plugin.api().uploadPack(zip);
            // The upload response supplies a URL that is appended to the API base, and the SHA-1
            // the server reports.
            packUrl = plugin.api().base() + res.get("url").getAsString();
            packHash = HexFormat.of().parseHex(res.get("sha1").getAsString());
        } else { // własny hosting: bierzemy URL jak leci, lokalny sha liczymy z tego samego zipa
            packUrl = custom;
            packHash = MessageDigest.getInstance("SHA-1").digest(zip);
        }
        // The URL and hash are saved to the YAML, so load restores them on the next start.
        save();
        for (Player player : Bukkit.getOnlinePlayers())
            plugin.tasks().entity(player, () -> send(player));
        return packUrl;
    }

    public boolean hasPack() {
        // An empty registry counts as no pack, even when a URL and hash are stored.
        return packUrl != null && packHash != null && !glyphs.isEmpty();
    }

    /** Wysyła paczkę graczowi, jeśli paczka istnieje i wysyłanie jest włączone w konfiguracji. */
    public void send(Player player) {
        if (!hasPack() || !plugin.getConfig().getBoolean("pack.send", true))
            return;
        String prompt = Colors.color(plugin.getConfig().getString("pack.prompt", ""));
        boolean required = plugin.getConfig().getBoolean("pack.required", false);
        try { // addResourcePack z UUID-em nie we wszystkich wersjach API -> wtedy setResourcePack
            // The method is looked up on the player's runtime class. Any
            // ReflectiveOperationException, including a failed invoke, falls back to
            // setResourcePack.
            Method add = player.getClass().getMethod("addResourcePack",
                    UUID.class, String.class, byte[].class, String.class, boolean.class);
            add.invoke(player, PACK_ID, packUrl, packHash, prompt, required);
        } catch (ReflectiveOperationException e) {
            player.setResourcePack(packUrl, packHash, prompt, required);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Sending goes through the same per-player task as in publish.
        plugin.tasks().entity(player, () -> send(player));
    }

    /**
     * Zamienia :nazwa: w wiadomości czatu na znak z paczki. Znaki rodzaju "ranga" zostają
     * jako zwykły tekst :nazwa:.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        if (glyphs.isEmpty() || !plugin.getConfig().getBoolean("chat.emoji", true))
            return;
        String message = event.getMessage();
        // Cheap early exit: without a colon, no :name: can match.
        if (message.indexOf(':') < 0)
            return;
        Matcher m = EMOJI.matcher(message);
        StringBuilder out = new StringBuilder();
        boolean changed = false;
        // Unknown names and glyphs of kind ranga are copied unchanged. quoteReplacement stops $ or
        // \ in the text from being read as group references. For example, with smile registered,
        // "hi :smile: :nope:" becomes "hi §f<char>§r :nope:".
        while (m.find()) {
            Glyph g = glyphs.get(m.group(1));
            if (g == null || g.kind().equals("ranga")) // rangi nie są podmieniane w czacie
                m.appendReplacement(out, Matcher.quoteReplacement(m.group()));
            else {
                m.appendReplacement(out, Matcher.quoteReplacement("§f" + g.text() + "§r"));
                changed = true;
            }
        }
        m.appendTail(out);
        // The message is replaced only when at least one glyph was inserted.
        if (changed) event.setMessage(out.toString());
    }
}
