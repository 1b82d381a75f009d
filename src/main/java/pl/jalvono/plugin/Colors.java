/*
 * Turns '&' colour codes into '§' codes in one regex pass: "&aHi" becomes "§aHi", and "&z" is left
 * as is.
 */
package pl.jalvono.plugin;

import java.util.regex.Pattern;

/** Kody kolorów z plików: {@code &a}, {@code &l}… zamieniane na kody §. */
public final class Colors {

    private static final Pattern CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");

    private Colors() {}

    public static String color(String text) {
        return CODE.matcher(text).replaceAll("§$1");
    }
}
