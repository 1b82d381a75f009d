/*
 * Gives each test a StandinServer over its own temporary folder, with config.yml aimed at a Site
 * shared by the whole test class. Every output line the server prints is collected into lines.
 * Tests call start, then send console lines and read the results with run, await, until or output;
 * all of these look only at lines added after a recorded index. stop shuts the server down after
 * every test.
 */
package pl.jalvono.plugin;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import pl.jalvono.standin.Site;
import pl.jalvono.standin.StandinServer;

/** The stand-in server with JalvoNo in a temporary folder, and the site stand-in with the sample exports. */
abstract class ServerTest {

    /**
     * Static, so one site serves every test in the class; tests read its port back through
     * site.port() rather than fixing one.
     */
    static Site site;
    @TempDir
    Path dir;
    StandinServer server;
    /**
     * Filled from the server's output callback, possibly while a test is reading it, so it is
     * synchronized and is iterated only while holding its lock.
     */
    final List<String> lines = Collections.synchronizedList(new ArrayList<>());

    @BeforeAll
    static void startSite() throws Exception {
        site = new Site(new File("stubs/site"), 0);
    }

    @AfterAll
    static void stopSite() {
        site.stop();
    }

    /** Starts the server; {@code config} is added to config.yml, which points api.url at the site. */
    void start(String config, boolean luckPerms, boolean placeholderApi) throws Exception {
        // config.yml is written before the server is built, so it is in place when the server
        // starts.
        config(config);
        server = new StandinServer(dir.toFile(), luckPerms, placeholderApi, lines::add);
        server.start();
    }

    /** Writes config.yml: api.url pointing at the site, then {@code extra}. */
    void config(String extra) throws Exception {
        Files.createDirectories(data("").toPath());
        // Overwrites the whole file, so a later call drops any earlier extra settings; api.url
        // always stays first.
        Files.writeString(data("config.yml").toPath(), "api:\n  url: http://127.0.0.1:" + site.port() + "\n" + extra);
    }

    void start() throws Exception {
        start("", true, true);
    }

    @AfterEach
    void stop() throws Exception {
        // A test that fails before start leaves server null and skips the stop.
        if (server != null) server.console("stop");
    }

    File data(String name) {
        // data("") is the plugin folder itself, plugins/JalvoNo under the temporary folder.
        return dir.resolve("plugins/JalvoNo/" + name).toFile();
    }

    /** Runs a console line and waits for an output line that holds {@code expected}. */
    String run(String line, String expected) throws Exception {
        // The index is taken before sending, so only output from this command or later counts.
        int from = lines.size();
        server.console(line);
        return await(from, expected);
    }

    String await(int from, String expected) throws Exception {
        // Polls every 20 ms for up to 10 seconds and returns the first matching line since from;
        // on timeout, it fails and lists what did arrive.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            synchronized (lines) {
                for (String l : lines.subList(from, lines.size())) if (l.contains(expected)) return l;
            }
        }
        return fail("no \"" + expected + "\" in " + lines.subList(from, lines.size()));
    }

    /** Runs a line again until it prints {@code expected}, for what the tab-list timer brings. */
    String until(String line, String expected) throws Exception {
        // Up to 100 rounds, 100 ms apart. Each round checks only the lines added since its own
        // command, right after console returns, so output that arrives later does not count for
        // that round.
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            int from = lines.size();
            server.console(line);
            synchronized (lines) {
                for (String l : lines.subList(from, lines.size())) if (l.contains(expected)) return l;
            }
        }
        return fail("\"" + line + "\" never printed \"" + expected + "\"");
    }

    /** The output lines printed by one console line. */
    List<String> output(String line) throws Exception {
        int from = lines.size();
        server.console(line);
        // A copy, so lines added afterwards do not show in the result.
        return new ArrayList<>(lines.subList(from, lines.size()));
    }
}
