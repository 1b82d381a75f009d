/*
 * Bridges PlaceholderAPI in both directions. apply expands its placeholders in our text only while
 * that plugin is enabled, and Expansion answers %nyxstudio_<name>% with a glyph taken from Glyphs.
 */
package pl.jalvono.plugin;

import java.util.Locale;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** PlaceholderAPI w obie strony: jego placeholdery w tekstach tablisty i nasze %nyxstudio_<nazwa>%. */
public final class Placeholders {

    private Placeholders() {}

    /** Tekst z placeholderami PlaceholderAPI, gdy jest włączone; bez niego tekst zostaje bez zmian. */
    public static String apply(Player player, String text) {
        return Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI") ? PlaceholderAPI.setPlaceholders(player, text) : text;
    }

    /** %nyxstudio_<nazwa>% daje znak glifu; osobna klasa, żeby bez PlaceholderAPI nic jej nie ładowało. */
    static final class Expansion extends PlaceholderExpansion {

        private final NyxPlugin plugin;

        Expansion(NyxPlugin plugin) {
            this.plugin = plugin;
        }

        @Override
        public String getIdentifier() {
            return "nyxstudio";
        }

        @Override
        public String getAuthor() {
            return "JalvoNo";
        }

        @Override
        public String getVersion() {
            return "1.0";
        }

        @Override
        public boolean persist() {
            // true keeps the expansion registered across a PlaceholderAPI reload.
            return true;
        }

        @Override
        public String onPlaceholderRequest(Player player, String params) {
            // Lowercasing with ROOT makes %nyxstudio_Serce% look up "serce" whatever the server
            // locale. The result of glyph() is returned unchanged.
            return plugin.glyphs().glyph(params.toLowerCase(Locale.ROOT));
        }
    }
}
