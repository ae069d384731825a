// Stand-in for net.minecraft.world.scores.Team: a scoreboard team as entities see it.
package net.minecraft.world.scores;

import java.util.Collection;
import net.minecraft.ChatFormatting;

public abstract class Team {
    /** getName */
    public abstract String m_5758_();

    /** getColor */
    public abstract ChatFormatting m_7414_();

    /** isAllowFriendlyFire */
    public abstract boolean m_6260_();

    /** canSeeFriendlyInvisibles */
    public abstract boolean m_6259_();

    /** getPlayers: the scoreboard names of the members. */
    public abstract Collection<String> m_6809_();
}
