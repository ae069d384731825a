// Stand-in for net.minecraft.world.entity.LivingEntity: health, damage and death events, effects, equipment, item use and walking physics.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

public abstract class LivingEntity extends Entity {
    private static final EntityDataAccessor<Float> DATA_HEALTH_ID =
            SynchedEntityData.m_135353_(LivingEntity.class, EntityDataSerializers.f_135029_);

    private final Map<Attribute, Double> attributes = new HashMap<>();
    private final Map<MobEffect, MobEffectInstance> activeEffects = new HashMap<>();
    private boolean effectsDirty = true;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);

    /** yBodyRot, yBodyRotO */
    public float f_20883_;
    public float f_20884_;
    /** yHeadRot, yHeadRotO */
    public float f_20885_;
    public float f_20886_;
    /** xxa, yya, zza: movement input (strafe, up, forward). */
    public float f_20900_;
    public float f_20901_;
    public float f_20902_;
    /** jumping */
    protected boolean f_20899_;
    /** hurtTime, hurtDuration */
    public int f_20916_;
    public int f_20917_;
    /** deathTime */
    public int f_20919_;
    /** dead */
    protected boolean f_20890_;
    /** lastHurt: the damage of the hit the immunity frames belong to. */
    protected float f_20898_;
    /** swinging, swingTime, swingingArm */
    public boolean f_20911_;
    public int f_20913_;
    @Nullable
    public InteractionHand f_20912_;
    protected int noActionTime;
    private int noJumpDelay;
    private float speed;
    protected ItemStack useItem = ItemStack.f_41583_;
    protected int useItemRemaining;
    @Nullable
    private InteractionHand usingHand;
    protected int lerpSteps;
    protected double lerpX;
    protected double lerpY;
    protected double lerpZ;
    protected double lerpYRot;
    protected double lerpXRot;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = AttributeSupplier.forType(type);
        if (supplier == null) {
            supplier = defaultAttributes();
        }
        attributes.putAll(supplier.values());
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            equipment.put(slot, ItemStack.f_41583_);
        }
        m_21153_(m_21233_());
        this.f_20885_ = m_146908_();
        this.f_20883_ = m_146908_();
    }

    /** The attributes used when the type has no registered set. */
    protected AttributeSupplier defaultAttributes() {
        return createLivingAttributes().m_22265_();
    }

    /** createLivingAttributes */
    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.m_22244_()
                .m_22266_(Attributes.f_22276_)
                .m_22266_(Attributes.KNOCKBACK_RESISTANCE)
                .m_22266_(Attributes.f_22279_)
                .m_22266_(Attributes.f_22284_)
                .m_22266_(Attributes.ARMOR_TOUGHNESS);
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(DATA_HEALTH_ID, 1.0F);
    }

    // ---- attributes and health -----------------------------------------------------------------

    /** getAttributeValue (0 for an attribute the entity lacks) */
    public double m_21133_(Attribute attribute) {
        Double v = attributes.get(attribute);
        return v == null ? 0.0 : v;
    }

    /** getHealth */
    public float m_21223_() {
        return f_19804_.m_135370_(DATA_HEALTH_ID);
    }

    /** setHealth (clamped to 0..max) */
    public void m_21153_(float health) {
        f_19804_.m_135381_(DATA_HEALTH_ID, Mth.m_14036_(health, 0.0F, m_21233_()));
    }

    /** getMaxHealth */
    public float m_21233_() {
        return (float) m_21133_(Attributes.f_22276_);
    }

    /** isDeadOrDying */
    public boolean m_21224_() {
        return m_21223_() <= 0.0F;
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && m_21223_() > 0.0F;
    }

    /** getRandom */
    public RandomSource m_217043_() {
        return f_19796_;
    }

    // ---- damage and death ----------------------------------------------------------------------

    /**
     * hurt: posts LivingAttackEvent (cancelling refuses the hit), then takes the damage with
     * half a second of immunity frames (only a bigger hit lands within them), and dies at 0.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) {
            return false;
        }
        // Unlike the game, this hurt has no shield blocking and no hurt sound, and keeps no record
        // of the attacker.
        if (m_6673_(source) || m_9236_().f_46443_ || m_21224_()) {
            return false;
        }
        noActionTime = 0;
        boolean fresh = true;
        if (f_19802_ > 10 && !source.m_269533_(DamageTypeTags.BYPASSES_COOLDOWN)) {
            if (amount <= f_20898_) {
                return false;
            }
            m_6475_(source, amount - f_20898_);
            f_20898_ = amount;
            fresh = false;
        } else {
            f_20898_ = amount;
            f_19802_ = 20;
            m_6475_(source, amount);
            f_20917_ = 10;
            f_20916_ = f_20917_;
        }
        if (fresh) {
            markHurt();
            Entity attacker = source.m_7639_();
            if (attacker != null && !source.m_269533_(DamageTypeTags.f_268415_)) {
                double dx = attacker.m_20185_() - m_20185_();
                double dz = attacker.m_20189_() - m_20189_();
                while (dx * dx + dz * dz < 1.0E-4) {
                    dx = (Math.random() - Math.random()) * 0.01;
                    dz = (Math.random() - Math.random()) * 0.01;
                }
                m_147240_(0.4, dx, dz);
            }
        }
        if (m_21224_()) {
            m_6667_(source);
        }
        return true;
    }

    /** actuallyHurt: armour absorbs part, the rest comes off the health. */
    protected void m_6475_(DamageSource source, float amount) {
        if (m_6673_(source)) {
            return;
        }
        // Unlike the game, only armour applies here: no LivingHurtEvent or LivingDamageEvent, no
        // Resistance or enchantment reduction, and no absorption hearts.
        amount = damageAfterArmor(source, amount);
        if (amount != 0.0F) {
            m_21153_(m_21223_() - amount);
        }
    }

    /** The host's armour formula over the ARMOR and ARMOR_TOUGHNESS attributes. */
    protected float damageAfterArmor(DamageSource source, float damage) {
        if (source.m_269533_(DamageTypeTags.BYPASSES_ARMOR)) {
            return damage;
        }
        float armor = (float) m_21133_(Attributes.f_22284_);
        float toughness = (float) m_21133_(Attributes.ARMOR_TOUGHNESS);
        float f = 2.0F + toughness / 4.0F;
        float absorbed = Mth.m_14036_(armor - damage / f, armor * 0.2F, 20.0F);
        return damage * (1.0F - absorbed / 25.0F);
    }

    /** die: posts LivingDeathEvent (cancelling keeps it alive at 0 health), then the dying pose. */
    public void m_6667_(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
            return;
        }
        if (m_213877_() || f_20890_) {
            return;
        }
        // Unlike the game, dying here drops no loot or experience and credits no killer.
        f_20890_ = true;
        m_20124_(Pose.DYING);
    }

    /** tickDeath: the body lies 20 ticks, then is removed. */
    protected void m_6153_() {
        ++f_20919_;
        if (f_20919_ >= 20 && !m_9236_().f_46443_ && !m_213877_()) {
            m_142687_(RemovalReason.KILLED);
        }
    }

    @Override
    public void m_6074_() {
        m_6469_(m_269291_().genericKill(), Float.MAX_VALUE);
    }

    @Override
    protected void m_6088_() {
        m_6469_(m_269291_().outOfWorld(), 4.0F);
    }

    /** causeFallDamage: a block of damage per block fallen beyond three. */
    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        // Unlike the game, Jump Boost does not shorten the fall and no Forge LivingFallEvent is
        // posted, so the safe distance is always three blocks.
        int damage = (int) Math.ceil((distance - 3.0F) * multiplier);
        if (damage > 0) {
            m_6469_(source, damage);
            return true;
        }
        return false;
    }

    /** knockback: pushed away from (x, z), less by the knockback resistance. */
    public void m_147240_(double strength, double x, double z) {
        // Unlike Forge, no LivingKnockBackEvent is posted, so listeners cannot change or cancel
        // the push.
        strength *= 1.0 - m_21133_(Attributes.KNOCKBACK_RESISTANCE);
        if (strength > 0.0) {
            this.f_19812_ = true;
            Vec3 v = m_20184_();
            Vec3 d = new Vec3(x, 0.0, z).m_82541_().m_82490_(strength);
            m_20334_(v.f_82479_ / 2.0 - d.f_82479_,
                    m_20096_() ? Math.min(0.4, v.f_82480_ / 2.0 + strength) : v.f_82480_,
                    v.f_82481_ / 2.0 - d.f_82481_);
        }
    }

    // ---- effects -------------------------------------------------------------------------------

    /** addEffect: a new effect, or the stronger/longer of the two. */
    public boolean m_7292_(MobEffectInstance effect) {
        // Unlike the game, there is no check that the effect can apply, no MobEffectEvent and no
        // effect start hook, so the effect is only stored.
        MobEffectInstance old = activeEffects.get(effect.m_19544_());
        boolean changed;
        if (old == null) {
            activeEffects.put(effect.m_19544_(), new MobEffectInstance(effect.m_19544_(), effect.m_19557_(),
                    effect.m_19564_(), effect.m_19571_(), effect.m_19572_()));
            changed = true;
        } else {
            changed = old.m_19558_(effect);
        }
        effectsDirty |= changed;
        return changed;
    }

    /** hasEffect */
    public boolean m_21023_(MobEffect effect) {
        return activeEffects.containsKey(effect);
    }

    /** removeAllEffects */
    public boolean m_21219_() {
        boolean any = !activeEffects.isEmpty();
        activeEffects.clear();
        effectsDirty |= any;
        return any;
    }

    protected void tickEffects() {
        Iterator<MobEffectInstance> it = activeEffects.values().iterator();
        while (it.hasNext()) {
            if (!it.next().tick()) {
                it.remove();
                effectsDirty = true;
            }
        }
        if (effectsDirty) {
            effectsDirty = false;
            m_6842_(m_21023_(MobEffects.INVISIBILITY));
            if (!m_9236_().f_46443_) {
                setSharedFlag(FLAG_GLOWING, m_142038_());
            }
        }
    }

    /** isCurrentlyGlowing: the glowing effect counts too. */
    @Override
    public boolean m_142038_() {
        return m_21023_(MobEffects.f_19619_) || super.m_142038_();
    }

    // ---- equipment and item use ----------------------------------------------------------------

    /** getItemBySlot */
    public ItemStack m_6844_(EquipmentSlot slot) {
        return equipment.get(slot);
    }

    /** setItemSlot */
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.f_41583_ : stack);
    }

    /** getItemInHand */
    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    /** setItemInHand */
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /** getMainHandItem */
    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    /** swing: starts the arm swing animation. */
    public void m_6674_(InteractionHand hand) {
        // Unlike the game, the swing always lasts 6 ticks, with a restart allowed from tick 3,
        // whatever Haste or Mining Fatigue is active, and no animation packet goes to other
        // players.
        if (!f_20911_ || f_20913_ >= 3 || f_20913_ < 0) {
            f_20913_ = -1;
            f_20911_ = true;
            f_20912_ = hand;
        }
    }

    protected void updateSwingTime() {
        if (f_20911_) {
            ++f_20913_;
            if (f_20913_ >= 6) {
                f_20913_ = 0;
                f_20911_ = false;
            }
        } else {
            f_20913_ = 0;
        }
    }

    /** startUsingItem: begins the hand item's use countdown (its use duration). */
    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (!stack.m_41619_() && !m_6117_()) {
            // Unlike Forge, no LivingEntityUseItemEvent is posted at start, tick, release or
            // finish, so listeners can neither change the duration nor cancel the use.
            useItem = stack;
            useItemRemaining = stack.m_41779_();
            usingHand = hand;
        }
    }

    /** isUsingItem */
    public boolean m_6117_() {
        return !useItem.m_41619_();
    }

    /** getUsedItemHand */
    public InteractionHand m_7655_() {
        return usingHand == null ? InteractionHand.MAIN_HAND : usingHand;
    }

    protected void updatingUsingItem() {
        if (m_6117_()) {
            if (ItemStack.m_41656_(m_21120_(m_7655_()), useItem)) {
                useItem = m_21120_(m_7655_());
                updateUsingItem(useItem);
            } else {
                m_5584_();
            }
        }
    }

    /** One tick of use: the item's use tick, then completion when the countdown ends. */
    protected void updateUsingItem(ItemStack stack) {
        if (useItemRemaining > 0) {
            stack.m_41731_(m_9236_(), this, useItemRemaining);
        }
        if (m_6117_() && --useItemRemaining == 0 && !m_9236_().f_46443_) {
            completeUsingItem();
        }
    }

    /** completeUsingItem: the item's finishUsingItem result replaces the hand stack. */
    protected void completeUsingItem() {
        if (!m_6117_()) {
            return;
        }
        InteractionHand hand = m_7655_();
        if (useItem != m_21120_(hand)) {
            m_5810_();
            return;
        }
        ItemStack result = useItem.m_41671_(m_9236_(), this);
        if (result != useItem) {
            m_21008_(hand, result);
        }
        m_5584_();
    }

    /** releaseUsingItem: lets go early (the item's releaseUsing), ending the use. */
    public void m_5810_() {
        if (!useItem.m_41619_()) {
            useItem.m_41674_(m_9236_(), this, useItemRemaining);
        }
        m_5584_();
    }

    /** stopUsingItem */
    public void m_5584_() {
        useItem = ItemStack.f_41583_;
        useItemRemaining = 0;
    }

    // ---- rotation ------------------------------------------------------------------------------

    @Override
    public float m_6080_() {
        return f_20885_;
    }

    @Override
    public void m_5616_(float yHeadRot) {
        this.f_20885_ = yHeadRot;
    }

    /** getViewYRot: living entities look where the head points. */
    @Override
    public float m_5675_(float partialTick) {
        return partialTick == 1.0F ? f_20885_ : Mth.m_14179_(partialTick, f_20886_, f_20885_);
    }

    // ---- ticking and movement ------------------------------------------------------------------

    @Override
    public void m_6075_() {
        this.f_20886_ = f_20885_;
        this.f_20884_ = f_20883_;
        super.m_6075_();
        // Unlike the game, this override tracks no air supply and deals no drowning damage, so
        // suffocation in a wall is the only damage added here.
        if (m_6084_() && !m_9236_().f_46443_ && m_5830_()) {
            m_6469_(m_269291_().inWall(), 1.0F);
        }
        if (f_20916_ > 0) {
            --f_20916_;
        }
        if (f_19802_ > 0) {
            --f_19802_;
        }
        if (m_21224_()) {
            m_6153_();
        }
        tickEffects();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        updatingUsingItem();
        m_8107_();
        turnBody();
        updateSwingTime();
    }

    /** The body follows the movement and never lags the head by more than 75 degrees. */
    protected void turnBody() {
        double dx = m_20185_() - f_19854_;
        double dz = m_20189_() - f_19856_;
        if (dx * dx + dz * dz > 0.0025) {
            f_20883_ += Mth.m_14177_(m_146908_() - f_20883_) * 0.3F;
        }
        float diff = Mth.m_14177_(f_20885_ - f_20883_);
        if (diff > 75.0F) {
            f_20883_ = f_20885_ - 75.0F;
        } else if (diff < -75.0F) {
            f_20883_ = f_20885_ + 75.0F;
        }
    }

    /** aiStep: client interpolation or server AI, jumping, travel (not while riding), pushing. */
    public void m_8107_() {
        if (noJumpDelay > 0) {
            --noJumpDelay;
        }
        if (isEffectiveAi()) {
            lerpSteps = 0;
        }
        if (lerpSteps > 0) {
            double x = m_20185_() + (lerpX - m_20185_()) / lerpSteps;
            double y = m_20186_() + (lerpY - m_20186_()) / lerpSteps;
            double z = m_20189_() + (lerpZ - m_20189_()) / lerpSteps;
            m_146922_(m_146908_() + (float) Mth.m_14175_(lerpYRot - m_146908_()) / lerpSteps);
            m_146926_(m_146909_() + (float) (lerpXRot - m_146909_()) / lerpSteps);
            --lerpSteps;
            m_6034_(x, y, z);
            m_19915_(m_146908_(), m_146909_());
        } else if (!isEffectiveAi()) {
            m_20256_(m_20184_().m_82490_(0.98));
        }
        Vec3 v = m_20184_();
        m_20334_(Math.abs(v.f_82479_) < 0.003 ? 0.0 : v.f_82479_, Math.abs(v.f_82480_) < 0.003 ? 0.0 : v.f_82480_,
                Math.abs(v.f_82481_) < 0.003 ? 0.0 : v.f_82481_);
        if (m_21224_()) {
            f_20899_ = false;
            f_20900_ = 0.0F;
            f_20902_ = 0.0F;
        } else if (isEffectiveAi()) {
            m_6140_();
        }
        if (f_20899_) {
            if (m_20069_()) {
                m_20256_(m_20184_().m_82520_(0.0, 0.04, 0.0));
            } else if (m_20096_() && noJumpDelay == 0) {
                m_6135_();
                noJumpDelay = 10;
            }
        } else {
            noJumpDelay = 0;
        }
        f_20900_ *= 0.98F;
        f_20902_ *= 0.98F;
        if (!m_20159_()) {
            m_7023_(new Vec3(f_20900_, f_20901_, f_20902_));
        }
        if (!m_9236_().f_46443_ && !m_21224_()) {
            m_6138_();
        }
    }

    /** serverAiStep: the server's per-tick thinking (mobs run their goals here). */
    protected void m_6140_() {
    }

    /** travel: input acceleration, the move, then gravity and friction (water slows and lifts). */
    public void m_7023_(Vec3 input) {
        if (!m_6109_()) {
            return;
        }
        double gravity = m_20068_() ? 0.0 : 0.08;
        if (m_20069_()) {
            moveRelative(0.02F, input);
            m_6478_(MoverType.SELF, m_20184_());
            Vec3 v = m_20184_();
            m_20334_(v.f_82479_ * 0.8, v.f_82480_ * 0.8 - gravity / 16.0, v.f_82481_ * 0.8);
            return;
        }
        // Unlike the game, ground friction is a fixed 0.6 and does not depend on the block
        // underfoot, and lava, climbing, elytra flight and Slow Falling get no handling of their
        // own.
        float blockFriction = 0.6F;
        float friction = m_20096_() ? blockFriction * 0.91F : 0.91F;
        float accel = m_20096_()
                ? m_6113_() * (0.21600002F / (blockFriction * blockFriction * blockFriction))
                : 0.02F;
        moveRelative(accel, input);
        m_6478_(MoverType.SELF, m_20184_());
        Vec3 v = m_20184_();
        m_20334_(v.f_82479_ * friction, (v.f_82480_ - gravity) * 0.98, v.f_82481_ * friction);
    }

    /** moveRelative: adds the input, turned to the entity's facing, at the given speed. */
    public void moveRelative(float amount, Vec3 input) {
        double lenSq = input.m_82556_();
        if (lenSq < 1.0E-7) {
            return;
        }
        Vec3 v = (lenSq > 1.0 ? input.m_82541_() : input).m_82490_(amount);
        float sin = Mth.m_14031_(m_146908_() * ((float) Math.PI / 180F));
        float cos = Mth.m_14089_(m_146908_() * ((float) Math.PI / 180F));
        m_20256_(m_20184_().m_82520_(v.f_82479_ * cos - v.f_82481_ * sin, v.f_82480_,
                v.f_82481_ * cos + v.f_82479_ * sin));
    }

    /** jumpFromGround */
    protected void m_6135_() {
        Vec3 v = m_20184_();
        // Unlike the game, jump power is a fixed 0.42: no block jump factor, no Jump Boost and no
        // sprint-jump push.
        m_20334_(v.f_82479_, 0.42, v.f_82481_);
        this.f_19812_ = true;
    }

    /** setJumping */
    public void m_6862_(boolean jumping) {
        this.f_20899_ = jumping;
    }

    /** getSpeed */
    public float m_6113_() {
        return speed;
    }

    /** setSpeed */
    public void m_7910_(float speed) {
        this.speed = speed;
    }

    /** setZza */
    public void m_21564_(float zza) {
        this.f_20902_ = zza;
    }

    /** pushEntities: shoves every pushable entity overlapping this one. */
    protected void m_6138_() {
        List<Entity> list = m_9236_().m_6249_(this, m_20191_(),
                e -> e.m_6094_() && !e.m_5833_() && !e.m_20365_(this));
        for (Entity e : list) {
            m_7324_(e);
        }
    }

    /** doPush */
    protected void m_7324_(Entity entity) {
        entity.m_7334_(this);
    }

    @Override
    public boolean m_6094_() {
        return m_6084_() && !m_5833_();
    }

    @Override
    public boolean m_6087_() {
        return !m_213877_();
    }

    @Override
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        this.lerpX = x;
        this.lerpY = y;
        this.lerpZ = z;
        this.lerpYRot = yRot;
        this.lerpXRot = xRot;
        this.lerpSteps = steps;
    }

    // ---- riding --------------------------------------------------------------------------------

    @Override
    public void m_6083_() {
        super.m_6083_();
        this.f_19789_ = 0.0F;
    }

    /** stopRiding: the server puts the rider at the vehicle's dismount spot. */
    @Override
    public void m_8127_() {
        Entity old = m_20202_();
        super.m_8127_();
        if (old != null && old != m_20202_() && !m_9236_().f_46443_) {
            dismountVehicle(old);
        }
    }

    protected void dismountVehicle(Entity vehicle) {
        Vec3 at;
        if (m_213877_()) {
            at = m_20182_();
        } else if (!vehicle.m_213877_()) {
            at = vehicle.m_7688_(this);
        } else {
            at = new Vec3(m_20185_(), Math.max(m_20186_(), vehicle.m_20186_()), m_20189_());
        }
        m_6038_(at.f_82479_, at.f_82480_, at.f_82481_);
    }

    // ---- NBT -----------------------------------------------------------------------------------

    @Override
    public void m_7380_(CompoundTag tag) {
        // Unlike the game, effects, attributes and absorption are not saved, so only health and
        // these two timers survive a reload.
        tag.m_128350_("Health", m_21223_());
        tag.m_128405_("HurtTime", f_20916_);
        tag.m_128405_("DeathTime", f_20919_);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("Health")) {
            m_21153_(tag.m_128457_("Health"));
        }
        f_20916_ = tag.m_128451_("HurtTime");
        f_20919_ = tag.m_128451_("DeathTime");
    }
}
