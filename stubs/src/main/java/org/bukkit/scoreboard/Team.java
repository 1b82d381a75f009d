// Paper API stand-in: org.bukkit.scoreboard.Team.
package org.bukkit.scoreboard;

public interface Team {
    String getPrefix() throws IllegalStateException;

    void setPrefix(String prefix) throws IllegalStateException, IllegalArgumentException;

    void addEntry(String entry) throws IllegalStateException, IllegalArgumentException;

    boolean hasEntry(String entry) throws IllegalArgumentException, IllegalStateException;

    void unregister() throws IllegalStateException;
}
