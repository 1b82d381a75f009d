/*
 * Routes the admin subcommands of one command to handlers that do several jobs. These handlers
 * paste content fetched by a six-character code, place local images on walls as map art, and
 * manage chat glyphs and their resource pack. They also set LuckPerms prefixes, list, teleport to
 * and remove placed banners, and toggle the MOTD and tab list options. onCommand checks the admin
 * permission and then dispatches on the first argument, with help as the fallback. Slow work
 * (fetching, image decoding, pack publishing) goes through plugin.tasks().async and replies
 * through later(), while world changes are handed to plugin.tasks().at with the wall or frame
 * location. onTabComplete offers the same subcommand names and fills later arguments from the
 * image folder, banner ids, glyph names and the on/off words.
 */
package pl.jalvono.plugin;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;

import pl.jalvono.plugin.banner.Banners;
import pl.jalvono.plugin.banner.MapArt;
import pl.jalvono.plugin.glyph.Glyphs;

/**
 * Komenda admina: wklejanie wzorów ze strony, własne obrazy i grafiki,
 * prefiksy rang w LuckPerms.
 */
public final class NyxCommand implements TabExecutor {

    /** Prefiks wiadomości pluginu. */
    private static final String P = "§d§lNyx §8» §7";
    /**
     * Paste codes are exactly six characters from lowercase letters and the digits 2 to 9. paste
     * lowercases the argument before matching, so K7X2PQ is accepted, but any code containing 0 or
     * 1 is rejected.
     */
    private static final Pattern CODE = Pattern.compile("[a-z2-9]{6}");
    /** Największa liczba map w jednym wymiarze banera. */
    private static final int MAX_FRAMES = 16;
    /**
     * Suggestions for the first argument in tab completion only. "pomoc" has no case in onCommand
     * and reaches help through the default branch, so this list and the switch must be kept in
     * step by hand.
     */
    private static final List<String> SUBS = List.of(
            "pomoc", "wklej", "obraz", "grafika", "glify", "ranga", "rozmiar",
            "usunglif", "usun", "banery", "tp", "paczka", "motd", "tab", "przeladuj");

    /**
     * Source of every service used here: scheduling, the web API, glyphs, banners, tab list, MOTD
     * and config.
     */
    private final NyxPlugin plugin;

    public NyxCommand(NyxPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Sends at once on the calling thread. Async callbacks use later() instead.
     */
    private static void msg(CommandSender to, String text) {
        to.sendMessage(P + text);
    }

    /** Odpowiedź asynchroniczna — gracz dostaje wiadomość na swoim wątku, reszta na globalnym. */
    private void later(CommandSender to, String text) {
        // Used from async work and region tasks so that the reply is scheduled, not sent from the
        // worker thread.
        if (to instanceof Player p) plugin.tasks().entity(p, () -> msg(p, text));
        else plugin.tasks().global(() -> msg(to, text));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission gate covers every subcommand, including help and tab completion.
        if (!sender.hasPermission("jalvono.admin")) {
            msg(sender, "§cnie masz uprawnień (jalvono.admin)");
            return true;
        }
        // No arguments map to "pomoc", which falls into default. Lowercasing with Locale.ROOT
        // keeps matching independent of the server locale.
        String sub = args.length == 0 ? "pomoc" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "wklej" -> paste(sender, args);
            case "obraz" -> image(sender, args);
            case "grafika" -> graphic(sender, args);
            case "glify" -> listGlyphs(sender);
            case "ranga" -> rank(sender, args);
            case "usunglif" -> removeGlyph(sender, args);
            case "usun" -> removeBanner(sender, args, label);
            case "banery" -> listBanners(sender, label);
            case "tp" -> teleport(sender, args);
            case "rozmiar" -> resize(sender, args);
            case "paczka" -> publish(sender);
            case "motd" -> toggle(sender, "motd.enabled", args, "MOTD");
            case "tab" -> toggle(sender, "tablist.enabled", args, "tablista");
            // Reload runs and answers on the calling thread. Nothing here is deferred.
            case "przeladuj" -> {
                plugin.reload();
                msg(sender, "przeładowane");
            }
            default -> help(sender, label);
        }
        // Always true, so Bukkit never prints the usage text itself; each handler writes its own
        // error message instead.
        return true;
    }

    private void help(CommandSender sender, String label) {
        // The label is what the sender typed, so help lists the alias actually used.
        String c = "§f/" + label.toLowerCase(Locale.ROOT);
        sender.sendMessage("§d§lJalvoNo §7· grafiki z §fpixelart.example");
        sender.sendMessage(c + " wklej <kod> §7— wklej baner, MOTD, tablistę albo rangi ze strony");
        sender.sendMessage(c + " obraz <plik.png> [szer] [wys] §7— postaw obraz z folderu obrazy/ na ścianie");
        sender.sendMessage(c + " grafika <plik.png> [nazwa] [wysokość] §7— własna grafika do czatu (:nazwa:)");
        sender.sendMessage(c + " glify §7— lista rang i grafik");
        sender.sendMessage(c + " ranga <glif> <grupa> [priorytet] §7— ustaw prefiks w LuckPerms");
        sender.sendMessage(c + " rozmiar <glif> <px> §7— zmień wysokość rangi albo grafiki");
        sender.sendMessage(c + " banery §7— lista banerów z teleportem i usuwaniem");
        sender.sendMessage(c + " usun [id] §7— usuń baner, na który patrzysz, albo po id z listy");
        sender.sendMessage(c + " tp <id> §7· " + c + " paczka §7· " + c + " motd|tab wlacz|wylacz §7· " + c + " przeladuj");
    }

    // ===== /nyx wklej <kod> =====

    private void paste(CommandSender sender, String[] args) {
        // Validation lowercases before matching. The next line lowercases again, so the value used
        // for fetching is the same one that was checked.
        if (args.length < 2 || !CODE.matcher(args[1].toLowerCase(Locale.ROOT)).matches()) {
            msg(sender, "§cpodaj 6-znakowy kod ze strony, np. §f/nyx wklej k7x2pq");
            return;
        }
        String code = args[1].toLowerCase(Locale.ROOT);
        // Cel (ścianę) łapiemy jeszcze przed przejściem na wątek async.
        Banners.Target target = sender instanceof Player p ? Banners.target(p) : null;
        // Acknowledges immediately, because the fetch below runs later.
        msg(sender, "pobieram §f" + code + "§7…");
        plugin.tasks().async(() -> {
            try {
                // The manifest must carry kind, title and data. A missing field throws from
                // get(...).getAsString(), lands in the generic catch, is logged and is reported to
                // the sender.
                JsonObject manifest = plugin.api().manifest(code);
                String kind = manifest.get("kind").getAsString();
                String title = manifest.get("title").getAsString();
                JsonObject data = manifest.getAsJsonObject("data");

                switch (kind) {
                    case "banner" -> pasteBanner(sender, target, code, title, data);
                    case "tablist" -> {
                        // The data object is re-serialised as pretty-printed JSON and saved in a
                        // global task. Save errors are caught inside that task, because the outer
                        // catch has already finished by the time it runs.
                        String json = new GsonBuilder().setPrettyPrinting().create().toJson(data);
                        plugin.tasks().global(() -> {
                            try {
                                plugin.tablist().save(json);
                                msg(sender, "§atablista ustawiona§7: §f" + title);
                            } catch (Exception e) {
                                msg(sender, "§cnie udało się zapisać tablisty: " + e.getMessage());
                            }
                        });
                    }
                    case "motd" -> {
                        // The icon is downloaded only when the manifest's files array lists
                        // ikona.png. Otherwise null is saved and the reply omits the "(z ikoną)"
                        // suffix.
                        byte[] icon = hasFile(manifest, "ikona.png") ? plugin.api().file(code, "ikona.png") : null;
                        plugin.motd().save(data.get("line1").getAsString(), data.get("line2").getAsString(), icon);
                        later(sender, "§aMOTD ustawione§7 — odśwież listę serwerów"
                                + (icon != null ? " (z ikoną)" : ""));
                    }
                    case "glyphs" -> {
                        // The import and the pack publish both run inside this async task. The
                        // names are joined with a grey comma, so glyphs vip and mod give "§fvip§7,
                        // §fmod".
                        List<Glyphs.Glyph> added = plugin.glyphs().importExport(plugin.api(), code, data);
                        plugin.glyphs().publish();
                        StringBuilder names = new StringBuilder();
                        for (Glyphs.Glyph g : added) {
                            names.append(names.length() > 0 ? "§7, §f" : "§f").append(g.name());
                        }
                        later(sender, "§adodane: " + names + "§7 · paczka wysłana graczom");
                        // The example uses the first added glyph's name both as glyph and as
                        // group. For example, if the first added glyph is vip, the hint reads
                        // "/nyx ranga vip vip".
                        if (added.stream().anyMatch(g -> g.kind().equals("ranga"))) {
                            later(sender, "prefiks w LuckPerms: §f/nyx ranga <glif> <grupa>§7, np. "
                                    + "§f/nyx ranga " + added.get(0).name() + " " + added.get(0).name());
                        }
                    }
                    // Any kind not handled above ends here, and the reply names the unknown kind.
                    default -> later(sender, "§cten plugin nie zna jeszcze rodzaju „" + kind + "” — zaktualizuj go ze strony");
                }
            } catch (Api.ApiException e) {
                // API errors are shown by their message alone. Any other exception is also logged
                // at WARNING with the code and stack trace.
                later(sender, "§c" + e.getMessage());
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "błąd przy wklejaniu " + code, e);
                later(sender, "§cnie wyszło: " + e.getMessage());
            }
        });
    }

    /**
     * Compares each entry's "name" exactly and case-sensitively, and returns on the first match.
     */
    private static boolean hasFile(JsonObject manifest, String name) {
        for (JsonElement f : manifest.getAsJsonArray("files")) {
            if (f.getAsJsonObject().get("name").getAsString().equals(name)) return true;
        }
        return false;
    }

    private void pasteBanner(CommandSender sender, Banners.Target target, String code, String title, JsonObject data)
            throws Exception {
        // Console senders have nothing to aim at. later() is used because this runs on the async
        // worker.
        if (!(sender instanceof Player)) {
            later(sender, "§cbaner wklejasz w grze — spójrz na ścianę i wpisz komendę");
            return;
        }
        // The target was captured on the command thread before the async hop. Null means no wall
        // was found there.
        if (target == null) {
            later(sender, "§cspójrz na ścianę (max 24 bloki), na której ma wisieć baner");
            return;
        }
        // Sizes from the page are clamped: 20 becomes 16, and 0 or -3 becomes 1.
        int width = clampFrames(data.get("width").getAsInt());
        int height = clampFrames(data.get("height").getAsInt());
        // ImageIO.read returns null when no reader recognises the bytes. That case becomes an
        // exception whose message reaches the sender.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(plugin.api().file(code, "obraz.png")));
        if (image == null) throw new IllegalStateException("obraz jest uszkodzony");
        // Dithering defaults to on when data has no "dither" key.
        boolean dither = !data.has("dither") || data.get("dither").getAsBoolean();
        // Scaling and tile conversion happen off-thread. Only the finished tiles are captured into
        // the task scheduled at the wall.
        byte[][] tiles = MapArt.tiles(MapArt.fit(image, width, height), width, height, dither);
        // Dalej na wątku regionu ściany.
        plugin.tasks().at(target.wall().getLocation(), () -> {
            // The check runs in the task scheduled at the wall, right before place. A non-null
            // string is the reason shown to the sender, and nothing is placed.
            String problem = Banners.check(target, width, height);
            if (problem != null) {
                later(sender, "§c" + problem);
                return;
            }
            // The paste code is stored as the banner's source alongside its title.
            plugin.banners().place(target, tiles, width, height, title, code);
            later(sender, "§abaner postawiony§7: §f" + title + " §7(" + width + "×" + height + " map)");
        });
    }

    /**
     * Keeps any frame count in the range 1 to MAX_FRAMES.
     */
    private static int clampFrames(int value) {
        return Math.max(1, Math.min(MAX_FRAMES, value));
    }

    // ===== /nyx obraz <plik> [szer] [wys] =====

    /** Plik tylko z folderu obrazy/ — bez możliwości wyjścia poza niego (../). */
    private File local(String name) {
        // Canonical paths resolve "..", so "../config.yml" resolves outside obrazy and is
        // rejected. Appending the separator also stops a sibling folder such as "obrazy2" from
        // passing the prefix test.
        File dir = new File(plugin.getDataFolder(), "obrazy");
        File file = new File(dir, name);
        try {
            // An empty name resolves to the folder itself, which lacks the trailing separator and
            // is rejected.
            if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) return null;
        } catch (Exception e) {
            return null;
        }
        // Only regular files are returned. Directories, missing files and IO errors all give null.
        return file.isFile() ? file : null;
    }

    /**
     * The player, file and target checks run on the command thread. Decoding and tile building run
     * async, and placing runs at the wall.
     */
    private void image(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            msg(sender, "§cobraz stawiasz w grze");
            return;
        }
        if (args.length < 2) {
            msg(sender, "§cpodaj plik z folderu §fplugins/JalvoNo/obrazy/§c, np. §f/nyx obraz lobby.png 4 2");
            return;
        }
        File file = local(args[1]);
        if (file == null) {
            msg(sender, "§cnie ma pliku §f" + args[1] + "§c w plugins/JalvoNo/obrazy/");
            return;
        }
        Banners.Target target = Banners.target(player);
        if (target == null) {
            msg(sender, "§cspójrz na ścianę, na której ma wisieć obraz");
            return;
        }
        plugin.tasks().async(() -> {
            try {
                BufferedImage image = ImageIO.read(file);
                if (image == null) throw new IllegalStateException("to nie jest obraz PNG/JPG");
                // Domyślnie szerokość = 1 mapa na 128 px, wysokość zachowuje proporcje.
                int width = args.length > 2 ? clampFrames(Integer.parseInt(args[2]))
                        : clampFrames((int) Math.ceil(image.getWidth() / (double) MapArt.TILE));
                // When no height is given, it follows the image's proportions. A 300×150 image at
                // width 3 gives round(3×150/300) = round(1.5) = 2 maps.
                int height = args.length > 3 ? clampFrames(Integer.parseInt(args[3]))
                        : clampFrames((int) Math.round(width * (double) image.getHeight() / image.getWidth()));
                // Local images are always dithered, unlike pasted banners, where the data decides.
                byte[][] tiles = MapArt.tiles(MapArt.fit(image, width, height), width, height, true);
                plugin.tasks().at(target.wall().getLocation(), () -> {
                    String problem = Banners.check(target, width, height);
                    if (problem != null) {
                        later(player, "§c" + problem);
                        return;
                    }
                    // The file name serves as the title, and "plik" is stored as the source
                    // instead of a paste code.
                    plugin.banners().place(target, tiles, width, height, file.getName(), "plik");
                    later(player, "§aobraz postawiony§7: §f" + file.getName() + " §7(" + width + "×" + height + " map)");
                });
            } catch (NumberFormatException e) {
                // Thrown when either explicit size argument is not an integer. Other failures,
                // including an undecodable file, fall to the next catch.
                later(player, "§cszerokość i wysokość to liczby map, np. §f/nyx obraz lobby.png 4 2");
            } catch (Exception e) {
                later(player, "§cnie wyszło: " + e.getMessage());
            }
        });
    }

    // ===== /nyx grafika <plik> [nazwa] [wysokość] =====

    private void graphic(CommandSender sender, String[] args) {
        // No player is needed, so the console can add graphics too.
        if (args.length < 2) {
            msg(sender, "§cpodaj plik z §fplugins/JalvoNo/obrazy/§c, np. §f/nyx grafika serce.png serce 9");
            return;
        }
        File file = local(args[1]);
        if (file == null) {
            msg(sender, "§cnie ma pliku §f" + args[1] + "§c w plugins/JalvoNo/obrazy/");
            return;
        }
        // Without a name, the last extension is stripped, the rest lowercased and other characters
        // replaced. For example, "Serce.Duże.png" becomes "serce_du_e".
        String name = (args.length > 2 ? args[2] : file.getName().replaceFirst("\\.[^.]+$", ""))
                .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
        // Glyphs.NAME is the final check after this normalisation.
        if (!Glyphs.NAME.matcher(name).matches()) {
            msg(sender, "§cnazwa może mieć małe litery, cyfry i _ (max 32 znaki)");
            return;
        }
        int height;
        try {
            // The height defaults to 9. A non-number is rejected before any async work; other
            // values are passed on as given.
            height = args.length > 3 ? Integer.parseInt(args[3]) : 9;
        } catch (NumberFormatException e) {
            msg(sender, "§cwysokość to liczba pikseli, np. 9 (jak litery w czacie)");
            return;
        }
        plugin.tasks().async(() -> {
            try {
                // The file is read on the worker. The ascent is height minus one but at least 1,
                // so 9 gives 8, and 1 or less gives 1.
                Glyphs.Glyph g = plugin.glyphs().put(name, Files.readAllBytes(file.toPath()),
                        height, Math.max(1, height - 1), "grafika", name);
                // The pack is published right after the glyph is stored, so players receive it at
                // once.
                plugin.glyphs().publish();
                later(sender, "§agrafika gotowa§7: wpisz w czacie §f:" + g.name()
                        + ": §7albo użyj §f%nyxstudio_" + g.name() + "%§7 (PlaceholderAPI)");
            } catch (Exception e) {
                later(sender, "§cnie wyszło: " + e.getMessage());
            }
        });
    }

    // ===== /nyx glify =====

    private void listGlyphs(CommandSender sender) {
        // Runs on the calling thread and replies with msg, not later.
        List<Glyphs.Glyph> all = plugin.glyphs().all();
        if (all.isEmpty()) {
            msg(sender, "nie ma jeszcze rang ani grafik — wklej je kodem ze strony albo dodaj §f/nyx grafika");
            return;
        }
        msg(sender, "rangi i grafiki (" + all.size() + ")" + (sender instanceof Player ? " — kliknij, żeby skopiować:" : ":"));
        for (Glyphs.Glyph g : all) {
            String escape = String.format("\\u%04X", g.codepoint());
            String placeholder = "%nyxstudio_" + g.name() + "%";
            // The console gets one plain line per glyph. Players get clickable parts instead.
            if (!(sender instanceof Player p)) {
                sender.sendMessage(" " + g.text() + " " + g.name() + " · " + escape + " · " + placeholder);
                continue;
            }
            TextComponent line = new TextComponent(" ");
            // Three copy buttons follow: the character itself, its escape for .yml files, and its
            // placeholder.
            line.addExtra(copy("§f" + g.text(), g.text(), "znak — wklej np. w prefiks LuckPerms"));
            line.addExtra(new TextComponent(" §7" + g.name() + " "));
            line.addExtra(copy("§8[§b" + escape + "§8]", escape, "kod do plików .yml (w cudzysłowie \"\")"));
            line.addExtra(new TextComponent(" "));
            line.addExtra(copy("§8[§e" + placeholder + "§8]", placeholder, "placeholder do PlaceholderAPI"));
            p.spigot().sendMessage(line);
        }
    }

    private static TextComponent copy(String label, String value, String hint) {
        // fromLegacyText turns § codes into component colours. The copied value is the raw text,
        // without those codes.
        TextComponent part = new TextComponent(TextComponent.fromLegacyText(label));
        part.setClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, value));
        part.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new Content[]{new Text("§fkliknij, żeby skopiować\n§7" + hint)}));
        return part;
    }

    // ===== /nyx ranga <glif> <grupa> [priorytet] =====

    private void rank(CommandSender sender, String[] args) {
        if (args.length < 3) {
            msg(sender, "§cużycie: §f/nyx ranga <glif> <grupa> [priorytet]§c, np. §f/nyx ranga vip vip 50");
            return;
        }
        // Glyph lookup is case-insensitive, because the name is lowercased first.
        Glyphs.Glyph glyph = plugin.glyphs().get(args[1].toLowerCase(Locale.ROOT));
        if (glyph == null) {
            msg(sender, "§cnie ma glifu §f" + args[1] + "§c — sprawdź §f/nyx glify");
            return;
        }
        // Only checks that LuckPerms is enabled. Otherwise the sender gets the placeholder and the
        // character to set by hand.
        if (!Bukkit.getPluginManager().isPluginEnabled("LuckPerms")) {
            msg(sender, "§cnie widzę LuckPerms. Wstaw w prefiks ręcznie: §f%nyxstudio_" + glyph.name()
                    + "% §7albo znak §f" + glyph.text());
            return;
        }
        // The group keeps only a-z, 0-9, _ and -, so "VIP+Gold" becomes "vipgold".
        String group = args[2].toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
        // The priority must be one to four digits, so "50" is kept, while "12345" or "-5" falls
        // back to 100.
        String priority = args.length > 3 && args[3].matches("\\d{1,4}") ? args[3] : "100";
        // The prefix is the glyph in white, followed by a space, all inside quotes so the space
        // stays part of the prefix.
        String line = "lp group " + group + " meta setprefix " + priority
                + " \"&f" + glyph.text() + " \"";
        // Runs as the console through a global task. The confirmation is sent immediately and does
        // not reflect the dispatched command's outcome.
        plugin.tasks().global(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line));
        msg(sender, "§aprefiks ustawiony§7 dla grupy §f" + group + "§7: §f" + glyph.text()
                + " §7(priorytet " + priority + ")");
    }

    // ===== /nyx rozmiar <glif> <px> [ascent] =====

    private void resize(CommandSender sender, String[] args) {
        if (args.length < 3) {
            msg(sender, "§cużycie: §f/nyx rozmiar <glif> <wysokość px> [ascent]§c, np. §f/nyx rozmiar vip 10"
                    + "§7 (litery w czacie mają 8 px)");
            return;
        }
        int height;
        // Null when the fourth argument is omitted. glyphs().resize decides what that means.
        Integer ascent = null;
        try {
            height = Integer.parseInt(args[2]);
            if (args.length > 3) ascent = Integer.parseInt(args[3]);
        } catch (NumberFormatException e) {
            msg(sender, "§cwysokość to liczba pikseli, np. 9");
            return;
        }
        // A null result means no glyph by that name.
        Glyphs.Glyph g = plugin.glyphs().resize(args[1].toLowerCase(Locale.ROOT), height, ascent);
        if (g == null) {
            msg(sender, "§cnie ma glifu §f" + args[1] + "§c — sprawdź §f/nyx glify");
            return;
        }
        // Reports the height and ascent from the returned glyph, so the sender sees the values
        // actually stored.
        msg(sender, "§f" + g.name() + "§7: wysokość §f" + g.height() + " px§7, ascent §f" + g.ascent()
                + "§7 — wysyłam paczkę…");
        // Resize, glyph removal and /nyx paczka all share this async publish.
        publish(sender);
    }

    // ===== /nyx usunglif, paczka =====

    private void removeGlyph(CommandSender sender, String[] args) {
        // remove runs only when a name was given. A false result gives the same message as a
        // missing argument.
        if (args.length < 2 || !plugin.glyphs().remove(args[1].toLowerCase(Locale.ROOT))) {
            msg(sender, "§cpodaj nazwę z §f/nyx glify");
            return;
        }
        msg(sender, "usunięte — wysyłam nową paczkę…");
        publish(sender);
    }

    private void publish(CommandSender sender) {
        plugin.tasks().async(() -> {
            try {
                plugin.glyphs().publish();
                // The reply is scheduled back through later(), because this runs on the worker.
                later(sender, "§apaczka wysłana graczom§7 · kopia: plugins/JalvoNo/paczka.zip");
            } catch (Exception e) {
                later(sender, "§cnie udało się wysłać paczki: " + e.getMessage());
            }
        });
    }

    // ===== /nyx usun, banery, tp =====

    private void removeBanner(CommandSender sender, String[] args, String label) {
        if (args.length > 1) {
            // With an id, removal is scheduled at the banner's stored location. A missing entry or
            // null location is reported at once.
            Banners.Info info = plugin.banners().info(args[1]);
            Location where = info == null ? null : info.location();
            if (where == null) {
                msg(sender, "§cnie ma banera §f" + args[1] + "§c — sprawdź §f/" + label + " banery");
                return;
            }
            plugin.tasks().at(where, () -> {
                // The id is re-read inside the region task. Null means the banner was already gone
                // by then.
                String title = plugin.banners().remove(info.id());
                later(sender, title == null ? "§cnie ma już tego banera" : "§ausunięty baner§7: §f" + title);
            });
            return;
        }
        // Without an id the banner is found by aiming, which the console cannot do.
        if (!(sender instanceof Player player)) {
            msg(sender, "§cpodaj id z §f/" + label + " banery§c, np. §f/" + label + " usun 1a2b3c4d");
            return;
        }
        // Traces from the eyes along the view direction up to MAX_DISTANCE. Entity boxes are
        // widened by 0.4, and the filter considers only item frames.
        RayTraceResult hit = player.getWorld().rayTraceEntities(player.getEyeLocation(),
                player.getEyeLocation().getDirection(), Banners.MAX_DISTANCE, 0.4, entity -> entity instanceof ItemFrame);
        Entity entity = hit == null ? null : hit.getHitEntity();
        if (!(entity instanceof ItemFrame frame)) {
            msg(sender, "§cspójrz na baner postawiony przez JalvoNo");
            return;
        }
        plugin.tasks().at(frame.getLocation(), () -> {
            // idOf gives null for frames not registered by banners(), which produces the "not from
            // JalvoNo" reply.
            String id = plugin.banners().idOf(frame);
            String title = id == null ? null : plugin.banners().remove(id);
            later(player, title == null ? "§cta ramka nie jest z JalvoNo" : "§ausunięty baner§7: §f" + title);
        });
    }

    private void listBanners(CommandSender sender, String label) {
        List<Banners.Info> all = plugin.banners().list();
        // The header is sent even for an empty list, and the loop then adds nothing.
        msg(sender, all.isEmpty() ? "nie ma jeszcze banerów" : "banery (" + all.size() + "):");
        String c = "/" + label.toLowerCase(Locale.ROOT);
        for (Banners.Info b : all) {
            String where = b.world() + " " + b.x() + " " + b.y() + " " + b.z();
            if (!(sender instanceof Player p)) {
                sender.sendMessage(" " + b.id() + " · " + b.title() + " (" + b.width() + "×" + b.height() + ") · " + where);
                continue;
            }
            TextComponent line = new TextComponent(TextComponent.fromLegacyText(
                    " §f" + b.title() + " §7" + b.width() + "×" + b.height() + " §8" + where + " "));
            // [tp] runs the command on click. [usuń] only inserts it, so deleting needs a second
            // action.
            line.addExtra(button("§a[tp]", ClickEvent.Action.RUN_COMMAND, c + " tp " + b.id(), "teleport przed baner"));
            line.addExtra(new TextComponent(" "));
            line.addExtra(button("§c[usuń]", ClickEvent.Action.SUGGEST_COMMAND, c + " usun " + b.id(),
                    "wstawia komendę — zatwierdź Enterem"));
            p.spigot().sendMessage(line);
        }
    }

    /**
     * The hover shows the hint above the full command that the click will use.
     */
    private static TextComponent button(String label, ClickEvent.Action action, String command, String hint) {
        TextComponent part = new TextComponent(TextComponent.fromLegacyText(label));
        part.setClickEvent(new ClickEvent(action, command));
        part.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new Content[]{new Text("§7" + hint + "\n§8" + command)}));
        return part;
    }

    private void teleport(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            msg(sender, "§cteleport działa tylko w grze");
            return;
        }
        Banners.Info info = args.length > 1 ? plugin.banners().info(args[1]) : null;
        // Covers both an unknown id and a null view, which share one message.
        Location view = info == null ? null : info.view();
        if (view == null) {
            msg(sender, "§cnie ma takiego banera albo jego świata");
            return;
        }
        // teleportAsync is used when tasks() reports Folia, and plain teleport otherwise. The
        // reply is sent without waiting for the teleport to finish.
        if (plugin.tasks().folia()) player.teleportAsync(view);
        else player.teleport(view);
        msg(sender, "jesteś przy banerze §f" + info.title());
    }

    // ===== /nyx motd / tab =====

    private void toggle(CommandSender sender, String path, String[] args, String name) {
        // Only wlacz or wylacz are accepted, in any case. The usage line echoes the subcommand as
        // typed.
        if (args.length < 2 || (!args[1].equalsIgnoreCase("wlacz") && !args[1].equalsIgnoreCase("wylacz"))) {
            msg(sender, "§cużycie: §f/nyx " + args[0] + " wlacz|wylacz");
            return;
        }
        boolean on = args[1].equalsIgnoreCase("wlacz");
        // The flag is written to config and saved at once.
        plugin.getConfig().set(path, on);
        plugin.saveConfig();
        // Only disabling the tab list clears it here. Enabling either option, or disabling the
        // MOTD, changes nothing else in this method.
        if (path.startsWith("tablist") && !on) plugin.tablist().clear();
        msg(sender, name + (on ? " §awłączone" : " §cwyłączone"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Senders without the permission get no suggestions at all.
        if (!sender.hasPermission("jalvono.admin")) return List.of();
        if (args.length == 1) return filter(SUBS, args[0]);
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 2 && (sub.equals("obraz") || sub.equals("grafika"))) {
            // File.list returns null when the folder is missing, which is treated as no files.
            // Subfolder names are offered too.
            String[] files = new File(plugin.getDataFolder(), "obrazy").list();
            return filter(files == null ? List.of() : List.of(files), args[1]);
        }
        if (args.length == 2 && (sub.equals("usun") || sub.equals("tp"))) {
            return filter(plugin.banners().list().stream().map(Banners.Info::id).toList(), args[1]);
        }
        // These three subcommands take a glyph name as their second argument.
        if (args.length == 2 && (sub.equals("ranga") || sub.equals("usunglif") || sub.equals("rozmiar"))) {
            return filter(plugin.glyphs().all().stream().map(Glyphs.Glyph::name).toList(), args[1]);
        }
        if (args.length == 2 && (sub.equals("motd") || sub.equals("tab"))) {
            return filter(List.of("wlacz", "wylacz"), args[1]);
        }
        return List.of();
    }

    /**
     * Matches by case-insensitive prefix and keeps the original casing and order. An empty prefix
     * returns every option.
     */
    private static List<String> filter(List<String> options, String prefix) {
        List<String> out = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT))) out.add(option);
        }
        return out;
    }
}
