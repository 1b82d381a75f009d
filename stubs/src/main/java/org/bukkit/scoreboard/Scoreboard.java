// Paper API stand-in: org.bukkit.scoreboard.Scoreboard.
package org.bukkit.scoreboard;

public interface Scoreboard {
    Objective registerNewObjective(String name, String criteria, String displayName) throws IllegalArgumentException;

    Objective getObjective(String name) throws IllegalArgumentException;

    Team getTeam(String teamName) throws IllegalArgumentException;

    Team registerNewTeam(String name) throws IllegalArgumentException;

    void resetScores(String entry) throws IllegalArgumentException;
}
