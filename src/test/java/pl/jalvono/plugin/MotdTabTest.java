/*
 * Drives a StandinServer through console lines and checks what the plugin prints for a server-list
 * ping and for a player's tab list. The ping output covers the MOTD lines and the icon; the
 * tab-list output covers the header, footer, list names and sidebar. Each test starts a fresh
 * server through ServerTest and pastes or writes the plugin's data files. It then matches the
 * printed lines with run, await and until.
 */
package pl.jalvono.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class MotdTabTest extends ServerTest {

    /**
     * Writes motd.yml and a blank square PNG of the given side before start, so both are in place
     * when the server comes up; the & colour codes in the file come back as § in the ping output.
     */
    void startWithMotd(int iconSize) throws Exception {
        Files.createDirectories(data("").toPath());
        Files.writeString(data("motd.yml").toPath(), "linia1: '&aPierwsza'\nlinia2: '&7Druga'\n");
        ImageIO.write(new BufferedImage(iconSize, iconSize, BufferedImage.TYPE_INT_ARGB), "png", data("ikona.png"));
        start();
    }

    @Test
    void pingShowsMotdAndIcon() throws Exception {
        startWithMotd(64);
        // Taken once before the ping so all three awaits search the same stretch of output,
        // whatever order those lines arrive in.
        int from = lines.size();
        server.console("ping");
        await(from, "motd: §aPierwsza");
        await(from, "motd: §7Druga");
        await(from, "icon: yes");
        run("nyx motd wylacz", "wyłączone");
        // With the MOTD switched off, the ping falls back to the server's own text.
        run("ping", "motd: A Minecraft Server");
    }

    @Test
    void iconOfAnotherSizeLeavesTheText() throws Exception {
        // A 32-pixel icon gives "icon: no" while the MOTD text is still shown; the 64-pixel icon
        // in the test above is accepted.
        startWithMotd(32);
        int from = lines.size();
        server.console("ping");
        await(from, "motd: §aPierwsza");
        await(from, "icon: no");
    }

    @Test
    void headerAndFooterVariablesAndAnimation() throws Exception {
        start();
        run("join alice", "joined");
        run("nyx wklej tabla2", "tablista ustawiona");
        // The footer carries the online count against the maximum, the ping, the world name and
        // today's date in dd.MM.yyyy.
        run("show alice", "[alice] footer: §7Graczy: §f1/20 §7· ping §f0 | §7world · "
                + new SimpleDateFormat("dd.MM.yyyy").format(new Date()));
        // until is needed because the header alternates on a timer; seeing both the §d frame and
        // the §5 frame shows that it animates.
        until("show alice", "header: §d§lNYX | §7Witaj, §falice");
        until("show alice", "header: §5§lNYX | §7Witaj, §falice");
    }

    @Test
    void groupsAndSidebar() throws Exception {
        start();
        run("join bob", "joined");
        // bob gets the vip group, so carol's list shows him with the [VIP] prefix, while carol
        // herself, without a group, stays plain §7.
        server.console("perm bob group.vip true");
        run("join carol", "joined");
        run("nyx wklej tabla2", "tablista ustawiona");
        until("show carol", "list: §6[VIP] bob");
        assertTrue(output("show carol").containsAll(List.of("[carol] list: §7carol", "[carol] sidebar: §d§lNYX",
                "[carol] sidebar: §7Gracz: §fcarol§0§r (3)", "[carol] sidebar: §7Online: §f2§1§r (2)")));
        // Replaces the pasted layout with a one-line sidebar titled T; after the reload, no line
        // of the old sidebar, such as the one ending in (2), may remain.
        Files.writeString(data("tablista.json").toPath(), "{\"scoreboard\": {\"enabled\": true, \"title\": \"T\", \"lines\": [\"a\"]}}");
        run("nyx przeladuj", "przeładowane");
        until("show carol", "sidebar: T");
        assertFalse(output("show carol").stream().anyMatch(l -> l.contains("(2)")));
    }

    @Test
    void sidebarOffTabOffAndRejoin() throws Exception {
        start();
        run("join alice", "joined");
        run("nyx wklej tabla2", "tablista ustawiona");
        until("show alice", "sidebar: §d§lNYX");
        config("tablist:\n  scoreboard: false\n");
        run("nyx przeladuj", "przeładowane");
        // Absence cannot be awaited, so the sleep gives the tab-list timer time to act before the
        // negative check.
        Thread.sleep(1500);
        assertFalse(output("show alice").stream().anyMatch(l -> l.contains("sidebar")));
        run("nyx tab wylacz", "wyłączone");
        // With the tab off, the header is empty and the list name is the bare player name.
        assertTrue(output("show alice").containsAll(List.of("[alice] header: ", "[alice] list: alice")));
        run("nyx tab wlacz", "włączone");
        run("nyx wklej tabla2", "tablista ustawiona");
        run("quit alice", "left");
        // A player who rejoins after the tab is turned back on must get the header again.
        run("join alice", "joined");
        until("show alice", "Witaj, §falice");
    }
}
