// Stand-in for net.minecraft.world.entity.item.ItemEntity: a dropped item stack lying in the world, with its age.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    /** Ticks after which a dropped item vanishes by itself (five minutes). */
    private static final int LIFETIME = 6000;

    private ItemStack item = ItemStack.f_41583_;
    private int age;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.f_20461_, level);
        m_6034_(x, y, z);
        m_146922_(f_19796_.m_188501_() * 360.0F);
        m_20334_(f_19796_.m_188500_() * 0.2 - 0.1, 0.2, f_19796_.m_188500_() * 0.2 - 0.1);
        this.item = stack;
    }

    @Override
    protected void m_8097_() {
    }

    /** getAge: ticks since it was dropped. */
    public int m_32059_() {
        return age;
    }

    @Override
    public void m_8119_() {
        if (item.m_41619_()) {
            m_146870_();
            return;
        }
        super.m_8119_();
        if (!m_20068_()) {
            m_20256_(m_20184_().m_82520_(0.0, -0.04, 0.0));
        }
        m_6478_(MoverType.SELF, m_20184_());
        // Uses a fixed 0.6 ground friction, where Minecraft takes the friction of the block below.
        float friction = m_20096_() ? 0.6F * 0.98F : 0.98F;
        Vec3 v = m_20184_();
        m_20334_(v.f_82479_ * friction, v.f_82480_ * 0.98, v.f_82481_ * friction);
        if (++age >= LIFETIME && !m_9236_().f_46443_) {
            m_146870_();
        }
    }

    /**
     * Saves and loads only Age, where Minecraft also stores Health, PickupDelay and the item.
     */
    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Age", age);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        age = tag.m_128451_("Age");
    }
}
