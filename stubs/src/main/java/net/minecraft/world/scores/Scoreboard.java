// Stand-in for net.minecraft.world.scores.Scoreboard: teams by name and each member's team (one board for the run).
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.world.level.Level;

public class Scoreboard {
    /** The server's board; the client mirror in the same process reads the same one. */
    private static final Scoreboard SHARED = new Scoreboard();

    private final Map<String, PlayerTeam> teamsByName = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    /** The board a level's entities belong to (what the host's Level.getScoreboard answers). */
    public static Scoreboard forLevel(@Nullable Level level) {
        return SHARED;
    }

    /** getPlayerTeam: the team of that name, or null. */
    @Nullable
    public synchronized PlayerTeam m_83489_(String name) {
        return teamsByName.get(name);
    }

    /** addPlayerTeam: a new team; the name must be free. */
    public synchronized PlayerTeam m_83492_(String name) {
        if (teamsByName.containsKey(name)) {
            throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        }
        PlayerTeam team = new PlayerTeam(this, name);
        teamsByName.put(name, team);
        return team;
    }

    /** addPlayerToTeam: moves the member (scoreboard name) into the team. */
    public synchronized boolean m_6546_(String member, PlayerTeam team) {
        PlayerTeam old = teamsByPlayer.get(member);
        if (old != null) {
            old.removeMember(member);
        }
        teamsByPlayer.put(member, team);
        team.addMember(member);
        // Always true here; the host returns whether the member was newly added to the team's
        // member set.
        return true;
    }

    /** removePlayerFromTeam(member): true if it was in a team. */
    public synchronized boolean m_83495_(String member) {
        PlayerTeam team = teamsByPlayer.remove(member);
        if (team == null) {
            return false;
        }
        team.removeMember(member);
        return true;
    }

    /** getPlayersTeam: the member's team, or null. */
    @Nullable
    public synchronized PlayerTeam m_83500_(String member) {
        return teamsByPlayer.get(member);
    }

    /** Forgets every team (a fresh world). */
    public synchronized void clear() {
        teamsByName.clear();
        teamsByPlayer.clear();
    }
}
