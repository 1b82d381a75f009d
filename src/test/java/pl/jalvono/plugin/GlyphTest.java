/*
 * Tests chat glyphs built from PNGs. It covers creating a glyph from a local image, listing, rank
 * prefixes with and without LuckPerms, resizing and removing, offering the resource pack to
 * joining players, :name: replacement in chat, and the %nyxstudio_name% placeholder in the
 * tablist. Each test copies the same heart PNG in under the mixed-case name Serce-Red.png.
 */
package pl.jalvono.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class GlyphTest extends ServerTest {

    void startWithHeart(String config, boolean luckPerms) throws Exception {
        start(config, luckPerms, true);
        run("join alice op", "joined");
        Files.createDirectories(data("obrazy").toPath());
        Files.copy(Path.of("stubs/site/glify2/serce.png"), data("obrazy/Serce-Red.png").toPath());
    }

    @Test
    void graphicFromLocalPng() throws Exception {
        startWithHeart("", true);
        // With no name given, the file name becomes the glyph name, lowercased with '-' turned
        // into '_': Serce-Red.png gives serce_red.
        run("as alice nyx grafika Serce-Red.png", "§agrafika gotowa§7: wpisz w czacie §f:serce_red:");
        String first = run("show alice", "pack:");
        run("as alice nyx grafika Serce-Red.png duze 12", "§f:duze:");
        assertTrue(Files.readString(data("glify.yml").toPath()).contains("wysokosc: 12"));
        // Adding a second glyph changes the pack offered to the player.
        assertNotEquals(first, run("show alice", "pack:"));
        // A 33-letter name is refused with the name-rules reply.
        run("as alice nyx grafika Serce-Red.png " + "a".repeat(33), "§cnazwa może mieć małe litery, cyfry i _");
        run("as alice nyx grafika Serce-Red.png x abc", "§cwysokość to liczba pikseli");
    }

    @Test
    void glyphList() throws Exception {
        startWithHeart("", true);
        run("nyx grafika Serce-Red.png serce", "grafika gotowa");
        // The first glyph gets U+E000. The list shows the raw character, its escape and the
        // placeholder.
        run("nyx glify", " \uE000 serce · \\uE000 · %nyxstudio_serce%");
        run("as alice nyx glify", "{COPY_TO_CLIPBOARD \uE000} {COPY_TO_CLIPBOARD \\uE000} {COPY_TO_CLIPBOARD %nyxstudio_serce%}");
    }

    @Test
    void rankPrefixThroughLuckPerms() throws Exception {
        startWithHeart("", true);
        run("nyx grafika Serce-Red.png serce", "grafika gotowa");
        // The rank VIP+ ends up as group vip, with the glyph and a space set as prefix 50.
        run("nyx ranga serce VIP+ 50", "[LuckPerms] group vip: prefix 50 \"&f\uE000 \"");
        run("nyx ranga brak vip", "§cnie ma glifu §fbrak");
    }

    @Test
    void rankHintWithoutLuckPerms() throws Exception {
        startWithHeart("", false);
        run("nyx grafika Serce-Red.png serce", "grafika gotowa");
        run("nyx ranga serce vip", "§cnie widzę LuckPerms. Wstaw w prefiks ręcznie: §f%nyxstudio_serce%");
    }

    @Test
    void resizeAndRemove() throws Exception {
        startWithHeart("", true);
        run("nyx grafika Serce-Red.png serce", "grafika gotowa");
        // With only a height, 18 is reported with ascent 16; a second number sets the ascent
        // directly.
        run("nyx rozmiar serce 18", "§fserce§7: wysokość §f18 px§7, ascent §f16");
        run("nyx rozmiar serce 10 4", "ascent §f4");
        run("nyx rozmiar brak 10", "§cnie ma glifu §fbrak");
        run("complete console nyx usunglif s", "completions: serce");
        run("nyx usunglif serce", "usunięte — wysyłam nową paczkę");
        // Removing a glyph also deletes its stored PNG.
        assertFalse(data("glify/serce.png").exists());
    }

    @Test
    void joiningPlayerIsOfferedThePack() throws Exception {
        startWithHeart("", true);
        run("nyx grafika Serce-Red.png", "grafika gotowa");
        run("join carol", "joined");
        // A player who joins after a glyph exists is sent a pack address on the local test server.
        run("show carol", "[carol] pack: http://127.0.0.1:");
    }

    @Test
    void chatGlyphs() throws Exception {
        startWithHeart("", true);
        run("as alice nyx wklej glify2", "dodane");
        // Only known glyph names are replaced, each followed by §r; the unknown :vip: and :brak:
        // stay literal.
        run("chat alice hi :serce: :vip: :brak:", "[alice] <alice> hi §f\uE000§r :vip: :brak:");
        Files.writeString(data("config.yml").toPath(), "chat:\n  emoji: false\n");
        run("nyx przeladuj", "przeładowane");
        // chat.emoji set to false turns replacement off once reloaded.
        run("chat alice hi :serce:", "[alice] <alice> hi :serce:");
    }

    @Test
    void placeholderInTablist() throws Exception {
        startWithHeart("", true);
        run("as alice nyx wklej glify2", "dodane");
        run("nyx wklej tabla2", "tablista ustawiona");
        // The tablist text holds the placeholder, which the expansion fills with the glyph
        // character.
        run("show alice", "sidebar: §7Serce: \uE000");
    }
}
