// Stand-in for net.minecraft.world.entity.Mob: an AI entity with goal selectors, navigation, look control and equipment drop chances.
package net.minecraft.world.entity;

import java.util.Arrays;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    /** goalSelector */
    protected final GoalSelector f_21345_ = new GoalSelector();
    /** targetSelector */
    protected final GoalSelector f_21346_ = new GoalSelector();
    protected LookControl lookControl;
    protected PathNavigation navigation;
    private final float[] handDropChances = new float[2];
    private final float[] armorDropChances = new float[4];
    private boolean persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        Arrays.fill(handDropChances, 0.085F);
        Arrays.fill(armorDropChances, 0.085F);
        this.lookControl = new LookControl(this);
        this.navigation = createNavigation(level);
        if (level != null && !level.f_46443_) {
            m_8099_();
        }
    }

    /** createNavigation */
    protected PathNavigation createNavigation(Level level) {
        return new PathNavigation(this, level);
    }

    @Override
    protected AttributeSupplier defaultAttributes() {
        return m_21552_().m_22265_();
    }

    /** createMobAttributes: the living attributes plus follow range. */
    public static AttributeSupplier.Builder m_21552_() {
        return LivingEntity.createLivingAttributes()
                .m_22268_(Attributes.f_22277_, 16.0)
                .m_22266_(Attributes.ATTACK_KNOCKBACK);
    }

    /** registerGoals */
    protected void m_8099_() {
    }

    /** getLookControl */
    public LookControl m_21563_() {
        return lookControl;
    }

    /** getNavigation */
    public PathNavigation m_21573_() {
        return navigation;
    }

    /** setSpeed: also the forward input, as the host's move control does. */
    @Override
    public void m_7910_(float speed) {
        super.m_7910_(speed);
        m_21564_(speed);
    }

    /** serverAiStep: the despawn check, target and goal selectors, navigation, the mob's own step, then looking. */
    @Override
    protected void m_6140_() {
        m_6043_();
        if (m_213877_()) {
            return;
        }
        ++noActionTime;
        f_20899_ = false;
        f_21346_.m_25373_();
        f_21345_.m_25373_();
        navigation.m_7638_();
        m_8024_();
        lookControl.m_8128_();
    }

    /** customServerAiStep */
    protected void m_8024_() {
    }

    /** setDropChance */
    public void m_21409_(EquipmentSlot slot, float chance) {
        if (slot.m_20743_() == EquipmentSlot.Type.HAND) {
            handDropChances[slot.m_20749_()] = chance;
        } else {
            armorDropChances[slot.m_20749_()] = chance;
        }
    }

    /** setPersistenceRequired: never despawns. */
    public void m_21530_() {
        this.persistenceRequired = true;
    }

    /**
     * checkDespawn: a mob that is not persistent nor riding is removed when the nearest player is
     * beyond its category's despawn distance and removeWhenFarAway agrees.
     */
    public void m_6043_() {
        if (persistenceRequired || m_20159_()) {
            return;
        }
        Entity player = m_9236_().m_45930_(this, -1.0);
        if (player != null) {
            double distSq = player.m_20280_(this);
            int far = m_6095_().m_20674_().m_21611_();
            // Minecraft also removes a mob at random beyond 32 blocks once it has idled a while;
            // here only the far distance counts.
            if (distSq > (double) far * far && m_6785_(distSq)) {
                m_146870_();
            }
        }
    }

    /** removeWhenFarAway */
    public boolean m_6785_(double distSq) {
        return true;
    }

    /** isSunBurnTick: the stand-in has no daylight, so nothing burns. */
    protected boolean m_8028_() {
        return false;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Only persistence is saved here; Minecraft's Mob also saves drop chances, equipment and
        // more.
        tag.m_128379_("PersistenceRequired", persistenceRequired);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        persistenceRequired = tag.m_128471_("PersistenceRequired");
    }
}
