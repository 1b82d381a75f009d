/*
 * Tests the /nyx command front end. It covers help that uses the label typed, permission checks on
 * use and tab completion, on/off switches written to config.yml, reload rereading hand-edited
 * files, and completion of subcommands and first arguments.
 */
package pl.jalvono.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class CommandTest extends ServerTest {

    @Test
    void helpUsesTheLabelTyped() throws Exception {
        start();
        run("join alice op", "joined");
        run("nyx", "§f/nyx wklej <kod>");
        run("nyx pomoc", "§f/nyx banery");
        run("nyx xyz", "§f/nyx obraz");
        // Run through the other alias, the help lines repeat the label that was typed.
        run("as alice jalvono", "[alice] §f/jalvono wklej <kod>");
    }

    @Test
    void playerWithoutPermissionIsRefused() throws Exception {
        start();
        run("join bob", "joined");
        run("as bob nyx glify", "[bob] §d§lNyx §8» §7§cnie masz uprawnień (jalvono.admin)");
        // A player without the admin permission gets an empty completion list.
        assertEquals("completions: ", run("complete bob nyx ", "completions"));
        server.console("perm bob jalvono.admin true");
        run("complete bob nyx p", "completions: pomoc, paczka, przeladuj");
    }

    @Test
    void togglesAreSavedToConfig() throws Exception {
        start();
        run("nyx motd wylacz", "MOTD §cwyłączone");
        // Arguments match case-insensitively: WLACZ switches on.
        run("nyx tab WLACZ", "tablista §awłączone");
        run("nyx motd", "§cużycie: §f/nyx motd wlacz|wylacz");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(data("config.yml"));
        assertEquals(false, config.getBoolean("motd.enabled", true));
        assertEquals(true, config.getBoolean("tablist.enabled", false));
    }

    @Test
    void reloadFollowsHandEditedConfig() throws Exception {
        start();
        Files.writeString(data("motd.yml").toPath(), "linia1: '&aRęczne'\nlinia2: drugie\n");
        run("nyx przeladuj", "przeładowane");
        run("ping", "motd: §aRęczne");
        Files.writeString(data("config.yml").toPath(), "motd:\n  enabled: false\n");
        // Editing config.yml changes nothing until reload. After the reload, with MOTD off, ping
        // shows the server's default text.
        run("ping", "motd: §aRęczne");
        run("nyx przeladuj", "przeładowane");
        run("ping", "motd: A Minecraft Server");
    }

    @Test
    void completesSubcommandsAndFirstArguments() throws Exception {
        start();
        Files.createDirectories(data("obrazy").toPath());
        // An empty file is enough, since completion only lists file names.
        Files.write(data("obrazy/lobby.png").toPath(), new byte[0]);
        assertTrue(run("complete console nyx ", "completions").contains("pomoc, wklej, obraz"));
        // The subcommand name also matches case-insensitively.
        run("complete console nyx TAB w", "completions: wlacz, wylacz");
        run("complete console nyx obraz lo", "completions: lobby.png");
    }
}
