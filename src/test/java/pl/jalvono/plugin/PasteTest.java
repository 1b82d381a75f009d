/*
 * Checks "nyx wklej <code>", which fetches an export by code from the Site serving stubs/site and
 * writes it into the plugin's data folder. The written files are motd.yml with ikona.png,
 * tablista.json, glyph images and the paczka.zip resource pack. Tests compare these files with the
 * site's samples and follow the pack URL that a player is sent. They also check the error messages
 * for bad codes, unknown kinds and an unreachable site.
 */
package pl.jalvono.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class PasteTest extends ServerTest {

    /**
     * Lowercase hex SHA-1 of a data file, the same form in which the pack hash appears in a
     * player's pack line and in the served URL.
     */
    String sha1(String file) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(data(file).toPath())));
    }

    @Test
    void motdWithAndWithoutIcon() throws Exception {
        start();
        run("join alice op", "joined");
        // alice joins as op and the paste runs as her; the "(z ikoną)" ending reports that an icon
        // came with the MOTD.
        run("as alice nyx wklej motd22", "§aMOTD ustawione§7 — odśwież listę serwerów (z ikoną)");
        assertTrue(Files.readString(data("motd.yml").toPath()).contains("'&d&lNyx &7Survival'"));
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/site/motd22/ikona.png")), Files.readAllBytes(data("ikona.png").toPath()));
        // After motd44, ikona.png still holds motd22's bytes, whereas pasting motd33 removes the
        // file.
        run("as alice nyx wklej motd44", "MOTD ustawione");
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/site/motd22/ikona.png")), Files.readAllBytes(data("ikona.png").toPath()));
        run("as alice nyx wklej motd33", "MOTD ustawione");
        assertFalse(data("ikona.png").exists());
    }

    @Test
    void tablistReachesOnlinePlayersAtOnce() throws Exception {
        start();
        run("join bob", "joined");
        // bob is online before the paste, so the header must reach him without a rejoin or reload.
        run("nyx wklej tabla2", "§atablista ustawiona§7: §fTablista lobby");
        assertTrue(data("tablista.json").exists());
        run("show bob", "NYX | §7Witaj, §fbob");
    }

    @Test
    void glyphsAreImportedUploadedAndOffered() throws Exception {
        start();
        run("join alice op", "joined");
        int from = lines.size();
        server.console("as alice nyx wklej glify2");
        await(from, "§adodane: §fserce§7, §fvip§7 · paczka wysłana graczom");
        await(from, "§f/nyx ranga <glif> <grupa>");
        assertTrue(data("glify/vip.png").exists());
        String pack = run("show alice", "pack:");
        // The site serves the pack under /packs/<sha1>.zip, so downloading that URL must give
        // exactly the bytes of paczka.zip.
        String sha1 = sha1("paczka.zip"), url = "http://127.0.0.1:" + site.port() + "/packs/" + sha1 + ".zip";
        assertTrue(pack.endsWith(": " + url + " sha1 " + sha1), pack);
        byte[] served = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body();
        assertArrayEquals(Files.readAllBytes(data("paczka.zip").toPath()), served);
    }

    @Test
    void pasteErrors() throws Exception {
        start();
        // Five characters are rejected before any lookup; zzzzzz has the right length but no
        // export; nowy22 is an export of a kind the plugin does not handle; and a banner cannot be
        // pasted from the console.
        run("nyx wklej k7x2p", "§cpodaj 6-znakowy kod ze strony");
        run("nyx wklej zzzzzz", "§cnie ma wzoru o kodzie zzzzzz — sprawdź kod na stronie");
        run("nyx wklej nowy22", "§cten plugin nie zna jeszcze rodzaju „sticker”");
        run("nyx wklej BANER2", "§cbaner wklejasz w grze");
        // Points api.url at port 1, where the test expects the connection to fail, and reloads so
        // that the next paste uses it.
        Files.writeString(data("config.yml").toPath(), "api:\n  url: http://127.0.0.1:1\n");
        run("nyx przeladuj", "przeładowane");
        run("nyx wklej motd22", "§cnie mogę połączyć się ze stroną http://127.0.0.1:1");
    }

    @Test
    void packUsesOwnUrlWhenSet() throws Exception {
        // With pack.url set, the player is sent that address together with the hash of the locally
        // built pack, instead of a site URL.
        start("pack:\n  url: http://127.0.0.1:1/p.zip\n", true, true);
        run("join alice op", "joined");
        Files.createDirectories(data("obrazy").toPath());
        // serce.png in obrazy is first turned into a graphic, so that "nyx paczka" has something
        // to pack.
        Files.copy(Path.of("stubs/site/glify2/serce.png"), data("obrazy/serce.png").toPath());
        run("nyx grafika serce.png", "grafika gotowa");
        run("nyx paczka", "§apaczka wysłana graczom");
        run("show alice", "pack: http://127.0.0.1:1/p.zip sha1 " + sha1("paczka.zip"));
    }
}
