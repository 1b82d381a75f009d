// Paper API stand-in: org.bukkit.NamespacedKey.
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String namespace, key;

    public NamespacedKey(Plugin plugin, String key) {
        this.namespace = plugin.getName().toLowerCase(Locale.ROOT);
        // Only lowercased here; Bukkit also rejects keys with invalid characters.
        this.key = key.toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
