// Paper API stand-in: org.bukkit.scoreboard.Score.
package org.bukkit.scoreboard;

public interface Score {
    int getScore() throws IllegalStateException;

    void setScore(int score) throws IllegalStateException;
}
