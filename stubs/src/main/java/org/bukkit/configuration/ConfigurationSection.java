// Paper API stand-in: org.bukkit.configuration.ConfigurationSection.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    void set(String path, Object value);

    ConfigurationSection getConfigurationSection(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    boolean getBoolean(String path, boolean def);

    List<Integer> getIntegerList(String path);
}
