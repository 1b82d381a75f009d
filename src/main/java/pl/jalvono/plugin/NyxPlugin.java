/*
 * Plugin entry point. It builds the shared scheduler and site helpers and the four features, loads
 * their data, then wires listeners, the /nyx command and the optional placeholder expansion. Last,
 * it starts a repeating tablist check. Every feature is given this plugin and reaches the others
 * through the accessors.
 */
package pl.jalvono.plugin;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

import pl.jalvono.plugin.banner.Banners;
import pl.jalvono.plugin.glyph.Glyphs;
import pl.jalvono.plugin.motd.Motd;
import pl.jalvono.plugin.tab.Tablist;

/** Start pluginu: części, nasłuch zdarzeń, komenda /nyx i odświeżanie tablisty. */
public final class NyxPlugin extends JavaPlugin {

    /** Co ile ticków tablista sprawdza, czy coś się zmieniło. */
    private static final long TICK_PERIOD = 10;

    private Tasks tasks;
    private Api api;
    private Glyphs glyphs;
    private Motd motd;
    private Tablist tablist;
    private Banners banners;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        tasks = new Tasks(this);
        api = new Api(this);
        glyphs = new Glyphs(this);
        motd = new Motd(this);
        tablist = new Tablist(this);
        banners = new Banners(this);
        // Runs once every feature exists and before any listener is registered, so no event
        // reaches a feature before its data is read.
        load();
        Bukkit.getPluginManager().registerEvents(glyphs, this);
        Bukkit.getPluginManager().registerEvents(motd, this);
        Bukkit.getPluginManager().registerEvents(tablist, this);
        NyxCommand command = new NyxCommand(this);
        PluginCommand nyx = getCommand("nyx");
        // getCommand returns null when plugin.yml declares no nyx command, so a missing
        // declaration fails here at startup.
        nyx.setExecutor(command);
        nyx.setTabCompleter(command);
        // Checked only at enable time; if PlaceholderAPI becomes enabled later, it gets no
        // expansion from here.
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) new Placeholders.Expansion(this).register();
        // With TICK_PERIOD at 10, the tablist tick first runs after 10 ticks and then every 10
        // ticks, which is half a second at 20 ticks per second.
        tasks.timer(tablist::tick, TICK_PERIOD);
    }

    /** Czyta config.yml i dane wszystkich części od nowa. */
    public void reload() {
        reloadConfig();
        load();
    }

    private void load() {
        glyphs.load();
        motd.load();
        tablist.load();
        banners.load();
    }

    public Tasks tasks() {
        return tasks;
    }

    public Api api() {
        return api;
    }

    public Glyphs glyphs() {
        return glyphs;
    }

    public Motd motd() {
        return motd;
    }

    public Tablist tablist() {
        return tablist;
    }

    public Banners banners() {
        return banners;
    }
}
