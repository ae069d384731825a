// Stand-in for net.minecraft.world.entity.ai.goal.FloatGoal: keeps a mob swimming up in water.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    private final Mob mob;

    public FloatGoal(Mob mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Flag.JUMP));
        mob.m_21573_().m_7008_(true);
    }

    @Override
    public boolean m_8036_() {
        // Minecraft's goal also floats in lava and checks water depth.
        return mob.m_20069_();
    }

    @Override
    public void m_8037_() {
        if (mob.m_217043_().m_188501_() < 0.8F) {
            mob.m_6862_(true);
        }
    }

    @Override
    public void m_8041_() {
        mob.m_6862_(false);
    }
}
