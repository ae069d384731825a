// Stand-in for net.minecraft.world.entity.ExperienceOrb: an experience orb lying in the world.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb extends Entity {
    private int value;
    private int age;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityType.f_20570_, level);
        m_6034_(x, y, z);
        this.value = value;
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Unlike the game's orb, this tick never follows players, merges orbs or rises in water,
        // and ground friction is a fixed 0.6.
        if (!m_20068_()) {
            m_20256_(m_20184_().m_82520_(0.0, -0.03, 0.0));
        }
        m_6478_(MoverType.SELF, m_20184_());
        Vec3 v = m_20184_();
        float friction = m_20096_() ? 0.6F * 0.98F : 0.98F;
        m_20334_(v.f_82479_ * friction, v.f_82480_ * 0.98, v.f_82481_ * friction);
        if (++age >= 6000 && !m_9236_().f_46443_) {
            m_146870_();
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Value", value);
        tag.m_128405_("Age", age);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        value = tag.m_128451_("Value");
        age = tag.m_128451_("Age");
    }
}
