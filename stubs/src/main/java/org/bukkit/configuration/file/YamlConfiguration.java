// Paper API stand-in: org.bukkit.configuration.file.YamlConfiguration, on SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration yml = new YamlConfiguration();
        try {
            if (file.exists()) yml.load(file);
        } catch (IOException e) {
            // Rethrown here; Bukkit logs load errors and returns an empty configuration.
            throw new RuntimeException(e);
        }
        return yml;
    }

    private static Map<String, Object> section(Map<?, ?> raw) {
        Map<String, Object> out = new LinkedHashMap<>();
        raw.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map<?, ?> m ? section(m) : v));
        return out;
    }

    @Override
    public void loadFromString(String contents) {
        // A non-map top level gives an empty map here; Bukkit throws
        // InvalidConfigurationException.
        map = new Yaml().load(contents) instanceof Map<?, ?> m ? section(m) : new LinkedHashMap<>();
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return map.isEmpty() ? "" : new Yaml(options).dump(map);
    }
}
