// Paper API stand-in: org.bukkit.plugin.java.JavaPlugin; the stand-in server calls init before onEnable.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private String name;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;

    public final void init(String name, File dataFolder) {
        this.name = name;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(name);
    }

    @Override
    public final String getName() {
        return name;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    /**
     * A plain logger; Bukkit's plugin logger also prefixes each record with the plugin name.
     */
    public Logger getLogger() {
        return logger;
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        // Defaults from the bundled config.yml are not attached, unlike Bukkit, so missing keys
        // get no fallback value.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml", e);
        }
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        dataFolder.mkdirs();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml", e);
        }
    }

    public PluginCommand getCommand(String name) {
        return Bukkit.getPluginCommand(name);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
