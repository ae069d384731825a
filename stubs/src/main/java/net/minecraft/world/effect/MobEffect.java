// Stand-in for net.minecraft.world.effect.MobEffect: a status effect kind.
package net.minecraft.world.effect;

/**
 * The game's constructor takes a category and colour, not a name.
 */
public class MobEffect {
    private final String name;
    private final boolean beneficial;
    private final int color;

    public MobEffect(String name, boolean beneficial, int color) {
        this.name = name;
        this.beneficial = beneficial;
        this.color = color;
    }

    @Override
    public String toString() {
        return name;
    }
}
