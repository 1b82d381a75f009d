// Stand-in for a scoreboard: teams with prefixes and entries, objectives with scores and a display slot.
package pl.jalvono.standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

final class StandinBoard implements Scoreboard {
    private final Map<String, StandinTeam> teams = new ConcurrentHashMap<>();
    private final Map<String, StandinObjective> objectives = new ConcurrentHashMap<>();

    void printSidebar(Consumer<String> out) {
        for (StandinObjective o : objectives.values()) {
            // Every objective set to the sidebar is printed; in Bukkit a display slot holds one
            // objective, so setting it clears the previous holder.
            if (o.slot != DisplaySlot.SIDEBAR) continue;
            out.accept(o.displayName);
            o.scores.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).forEach(e -> {
                String prefix = teams.values().stream().filter(t -> t.entries.contains(e.getKey()))
                        .map(Team::getPrefix).findFirst().orElse("");
                out.accept(prefix + e.getKey() + " (" + e.getValue() + ")");
            });
        }
    }

    @Override
    public Objective registerNewObjective(String name, String criteria, String displayName) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        StandinObjective objective = new StandinObjective(name, displayName);
        objectives.put(name, objective);
        return objective;
    }

    @Override
    public Objective getObjective(String name) {
        return objectives.get(name);
    }

    @Override
    public Team getTeam(String teamName) {
        return teams.get(teamName);
    }

    @Override
    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        StandinTeam team = new StandinTeam(name);
        teams.put(name, team);
        return team;
    }

    @Override
    public void resetScores(String entry) {
        for (StandinObjective o : objectives.values()) o.scores.remove(entry);
    }

    private final class StandinTeam implements Team {
        private final String name;
        private final Set<String> entries = ConcurrentHashMap.newKeySet();
        private String prefix = "";

        StandinTeam(String name) {
            this.name = name;
        }

        @Override
        public String getPrefix() {
            return prefix;
        }

        @Override
        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public void addEntry(String entry) {
            for (StandinTeam t : teams.values()) t.entries.remove(entry);
            entries.add(entry);
        }

        @Override
        public boolean hasEntry(String entry) {
            return entries.contains(entry);
        }

        @Override
        public void unregister() {
            // The removed team stays usable here, whereas Bukkit throws IllegalStateException on
            // later calls to an unregistered team.
            teams.remove(name);
        }
    }

    private final class StandinObjective implements Objective {
        private final String name;
        private final Map<String, Integer> scores = new LinkedHashMap<>();
        private String displayName;
        private DisplaySlot slot;

        StandinObjective(String name, String displayName) {
            this.name = name;
            this.displayName = displayName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public void unregister() {
            // Likewise the removed objective stays usable, unlike Bukkit.
            objectives.remove(name);
        }

        @Override
        public void setDisplaySlot(DisplaySlot slot) {
            this.slot = slot;
        }

        @Override
        public Score getScore(String entry) {
            return new Score() {
                @Override
                public int getScore() {
                    return scores.getOrDefault(entry, 0);
                }

                @Override
                public void setScore(int score) {
                    scores.put(entry, score);
                }
            };
        }
    }
}
