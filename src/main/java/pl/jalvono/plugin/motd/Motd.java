/*
 * Builds a two-line server-list MOTD and an optional server icon from motd.yml and ikona.png in
 * the plugin data folder, and applies them to every server-list ping. load reads both files once
 * and keeps the results in memory, so onPing touches no files. save rewrites the files and then
 * calls load, so the next ping shows the new values. A null text means no MOTD is configured, and
 * active reports this.
 */
package pl.jalvono.plugin.motd;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.logging.Level;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.util.CachedServerIcon;

import pl.jalvono.plugin.Colors;
import pl.jalvono.plugin.NyxPlugin;

/** Dwuwierszowe MOTD i ikona serwera — dane ładowane raz, nie z dysku przy każdym ping. */
public final class Motd implements Listener {

    private final NyxPlugin plugin;
    private final File file;
    private final File iconFile;
    private String text;
    private CachedServerIcon icon;

    public Motd(NyxPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "motd.yml");
        this.iconFile = new File(plugin.getDataFolder(), "ikona.png");
    }

    /**
     * Both fields are cleared first, so a deleted motd.yml makes the MOTD inactive instead of
     * keeping old values.
     */
    public void load() {
        text = null;
        icon = null;
        if (!file.exists()) return;
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        // A missing key gives an empty line, so a file with only linia1 still produces two lines,
        // the second one blank.
        text = Colors.color(yml.getString("linia1", "")) + "\n" + Colors.color(yml.getString("linia2", ""));
        if (iconFile.exists()) {
            try {
                icon = Bukkit.loadServerIcon(ImageIO.read(iconFile));
            } catch (Exception e) {
                // If the icon fails to load, icon stays null and the text MOTD is still used.
                plugin.getLogger().log(Level.WARNING, "ikona serwera musi mieć 64×64 px", e);
            }
        }
    }

    public void save(String line1, String line2, byte[] iconPng) throws IOException {
        YamlConfiguration yml = new YamlConfiguration();
        yml.set("linia1", line1);
        yml.set("linia2", line2);
        yml.save(file);

        // A null iconPng deletes the stored icon; an image that does not decode also leaves the
        // old file in place.
        if (iconPng != null) {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(iconPng));
            // Ikona o złym rozmiarze jest po cichu pomijana.
            if (image != null && image.getWidth() == 64 && image.getHeight() == 64) {
                Files.write(iconFile.toPath(), iconPng);
            }
        } else {
            //noinspection ResultOfMethodCallIgnored
            iconFile.delete();
        }
        // Reloading turns the written files back into the cached text and icon.
        load();
    }

    public boolean active() {
        return text != null;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPing(ServerListPingEvent event) {
        // Pings are left untouched when no MOTD is loaded or motd.enabled is false, which is on by
        // default.
        if (text == null || !plugin.getConfig().getBoolean("motd.enabled", true)) return;
        event.setMotd(text);
        if (icon != null) {
            try {
                // If the server rejects the icon with UnsupportedOperationException, the MOTD set
                // above still applies.
                event.setServerIcon(icon);
            } catch (UnsupportedOperationException ignored) {
            }
        }
    }
}
