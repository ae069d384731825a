// Stand-in for net.minecraft.world.entity.player.Abilities: a player's game-mode flags (invulnerable, flying, creative building).
package net.minecraft.world.entity.player;

/**
 * No flying or walking speed is kept here, unlike Minecraft's Abilities.
 */
public class Abilities {
    /** invulnerable */
    public boolean f_35934_;
    /** flying */
    public boolean f_35935_;
    /** mayfly */
    public boolean f_35936_;
    /** instabuild: creative placing, no items used up */
    public boolean f_35937_;
    /** mayBuild */
    public boolean f_35938_ = true;
}
