// Stand-in for net.minecraft.world.scores.PlayerTeam: a named team of a scoreboard, its members and options.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.ChatFormatting;

public class PlayerTeam extends Team {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private ChatFormatting color = ChatFormatting.RESET;
    private boolean allowFriendlyFire = true;
    private boolean seeFriendlyInvisibles = true;

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    @Override
    public String m_5758_() {
        return name;
    }

    /** setColor */
    public void m_83351_(ChatFormatting color) {
        // Only stores the value, unlike the game's PlayerTeam, whose setters also call the
        // scoreboard's onTeamChanged; the other two setters here likewise just store.
        this.color = color;
    }

    @Override
    public ChatFormatting m_7414_() {
        return color;
    }

    /** setAllowFriendlyFire */
    public void m_83355_(boolean allow) {
        this.allowFriendlyFire = allow;
    }

    @Override
    public boolean m_6260_() {
        return allowFriendlyFire;
    }

    /** setSeeFriendlyInvisibles */
    public void m_83362_(boolean see) {
        this.seeFriendlyInvisibles = see;
    }

    @Override
    public boolean m_6259_() {
        return seeFriendlyInvisibles;
    }

    @Override
    public Collection<String> m_6809_() {
        // Gives a read-only view, unlike the game's PlayerTeam, which returns its member set
        // itself.
        return Collections.unmodifiableSet(players);
    }

    void addMember(String member) {
        players.add(member);
    }

    void removeMember(String member) {
        players.remove(member);
    }

    @Override
    public String toString() {
        return "PlayerTeam[" + name + "]";
    }
}
