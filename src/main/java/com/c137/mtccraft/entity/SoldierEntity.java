package com.c137.mtccraft.entity;

import com.c137.mtccraft.game.MatchManager;
import com.c137.mtccraft.game.SquadOrder;
import com.c137.mtccraft.game.TankTeam;
import com.c137.mtccraft.game.ai.UnitTask;
import com.c137.mtccraft.registry.ModItems;
import com.mojang.logging.LogUtils;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * One spawned infantryman of a deployed squad. On the server it is driven by its
 * {@link SoldierBrain}; it is persistent and never despawns.
 */
public class SoldierEntity extends PathfinderMob {
    /**
     * Synced ids are stored as enum ordinals, so reordering SoldierRole, TankTeam or SoldierLook
     * changes what existing soldiers read back.
     */
    private static final EntityDataAccessor<Integer> ROLE = SynchedEntityData.m_135353_(SoldierEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> TEAM = SynchedEntityData.m_135353_(SoldierEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> SQUAD = SynchedEntityData.m_135353_(SoldierEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> AIMING = SynchedEntityData.m_135353_(SoldierEntity.class, EntityDataSerializers.f_135035_);
    /** Type of the order this soldier is currently showing, -1 when none. */
    private static final EntityDataAccessor<Integer> ORDER = SynchedEntityData.m_135353_(SoldierEntity.class, EntityDataSerializers.f_135028_);
    /** Vanilla body the soldier renders as ({@link SoldierLook}). */
    private static final EntityDataAccessor<Integer> LOOK = SynchedEntityData.m_135353_(SoldierEntity.class, EntityDataSerializers.f_135028_);

    private static final EntityDimensions CROUCHED = EntityDimensions.m_20395_(0.6F, 1.5F);

    private int slot;
    private SquadType squadType = SquadType.RIFLE;
    @Nullable
    private UUID owner;
    /**
     * Rounds left in the rifle magazine; setup and resupply both reset it to 8.
     */
    int mag = 8;
    /**
     * Bazooka rockets left; needsResupply turns true once this reaches 0 on a bazooka soldier.
     */
    int rockets = 3;
    int weaponTimer;
    /** Server-authoritative brain; null on the client. */
    @Nullable
    private SoldierBrain brain;

    /**
     * The brain is only created when the level is not client-side, so every brain call below has
     * to allow for null.
     */
    public SoldierEntity(EntityType<? extends SoldierEntity> type, Level level) {
        super(type, level);
        // Marks the mob persistent, matching the class rule that soldiers never despawn.
        m_21530_();
        if (!level.f_46443_) {
            brain = new SoldierBrain(this);
        }
    }

    /** Body the soldier wears. */
    public SoldierLook getLook() {
        return SoldierLook.byId(f_19804_.m_135370_(LOOK));
    }

    public void setLook(SoldierLook look) {
        f_19804_.m_135381_(LOOK, look.ordinal());
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.27)
                .m_22268_(Attributes.f_22277_, 48.0)
                .m_22268_(Attributes.f_22284_, 2.0);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(ROLE, 0);
        f_19804_.m_135372_(TEAM, 0);
        f_19804_.m_135372_(SQUAD, 0);
        f_19804_.m_135372_(AIMING, false);
        f_19804_.m_135372_(ORDER, -1);
        f_19804_.m_135372_(LOOK, 0);
    }

    @Override
    protected void m_8099_() {
        // The squad AI (SoldierBrain) drives movement; one plain swimming goal is the
        // whole goal table.
        f_21345_.m_25352_(0, new FloatGoal(this));
    }

    /**
     * Writes the synced fields first and then equips the role's weapon, so a soldier always starts
     * with a full magazine and rockets.
     */
    public void setup(TankTeam team, SoldierRole role, SquadType squadType, int squad, int slot) {
        f_19804_.m_135381_(TEAM, team.ordinal());
        f_19804_.m_135381_(ROLE, role.ordinal());
        f_19804_.m_135381_(SQUAD, squad);
        this.squadType = squadType;
        this.slot = slot;
        m_21008_(InteractionHand.MAIN_HAND, weaponFor(role));
        // A drop chance of 0 means the issued weapon is never dropped on death.
        m_21409_(EquipmentSlot.MAINHAND, 0f);
        resupply();
    }

    private static ItemStack weaponFor(SoldierRole role) {
        return switch (role) {
            case RIFLEMAN -> new ItemStack(ModItems.RIFLE.get());
            case BAZOOKA -> new ItemStack(ModItems.BAZOOKA.get());
            case ENGINEER -> new ItemStack(Items.f_42384_);
            case MORTAR -> new ItemStack(ModItems.MORTAR.get());
            case SCOUT -> new ItemStack(Items.f_151059_);
        };
    }

    public TankTeam getTeamSide() { return TankTeam.byId(f_19804_.m_135370_(TEAM)); }
    public SoldierRole getRole() { return SoldierRole.byId(f_19804_.m_135370_(ROLE)); }
    public int getSquad() { return f_19804_.m_135370_(SQUAD); }
    public SquadType getSquadType() { return squadType; }
    @Nullable
    public UUID getOwner() { return owner; }
    public void setOwner(@Nullable UUID owner) { this.owner = owner; }
    public int getSlot() { return slot; }
    public boolean isAiming() { return f_19804_.m_135370_(AIMING); }
    void setAiming(boolean aiming) { f_19804_.m_135381_(AIMING, aiming); }
    public int getRockets() { return rockets; }

    @Nullable
    public SquadOrder.Type getOrderType() {
        int id = f_19804_.m_135370_(ORDER);
        // Any negative id means no order; a non-negative id beyond SquadOrder.Type would throw
        // here.
        return id < 0 ? null : SquadOrder.Type.values()[id];
    }

    /** Server: syncs the shown order type; {@code null} clears it. */
    void showOrder(@Nullable SquadOrder order) {
        f_19804_.m_135381_(ORDER, order == null ? -1 : order.type().ordinal());
    }

    /** Server: does this soldier currently hold an order from its commander? */
    public boolean hasOrder() {
        return brain != null && brain.hasOrder();
    }

    /** Server: hands this soldier an order; false when there is no brain (client side). */
    public boolean giveOrder(SquadOrder order) {
        if (brain == null) return false;
        brain.setOrder(order);
        return true;
    }

    /** Server: sets the soldier's standing task; {@code null} clears it. */
    public void setTask(@Nullable UnitTask task) {
        if (brain != null) brain.task = task;
    }

    @Nullable
    public UnitTask getTask() {
        return brain == null ? null : brain.task;
    }

    /** Refills the magazine and the bazooka rockets. */
    public void resupply() {
        mag = 8;
        rockets = 3;
    }

    public boolean needsResupply() {
        return getRole() == SoldierRole.BAZOOKA && rockets == 0;
    }

    /** Server: the cover position picked by the brain, or null. */
    @Nullable
    public Vec3 coverSpot() {
        return brain == null ? null : brain.coverSpot();
    }

    /** Crouched soldiers can't be pushed. */
    @Override
    public boolean m_6094_() {
        // Being pushable also depends on the superclass rule, so a crouch only ever removes
        // pushability and never adds it.
        return !m_6047_() && super.m_6094_();
    }

    /** Squadmates share space: no pushing when one soldier walks into a teammate. */
    @Override
    protected void m_7324_(Entity entity) {
        // Only same-side soldiers are skipped; soldiers of other sides and all other entities
        // still push as usual.
        if (entity instanceof SoldierEntity s && s.getTeamSide() == getTeamSide()) return;
        super.m_7324_(entity);
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // The weapon cooldown counts down even while riding, so it is still ticking when the
        // soldier gets off.
        if (weaponTimer > 0) weaponTimer--;
        // A soldier riding a tank is cargo: the brain pauses until he gets off.
        if (m_20202_() instanceof TankEntity) {
            // Stops any running path so the soldier does not try to walk while mounted.
            m_21573_().m_26573_();
            setCrouching(false);
            return;
        }
        if (brain != null && m_9236_() instanceof ServerLevel serverLevel) {
            brain.tick(serverLevel);
        }
    }

    /** Infantry riding a carrier is hidden inside it. */
    public boolean isRidingCarrier() {
        return m_20202_() instanceof TankEntity t && t.isCarrier();
    }

    @Override
    public boolean m_20145_() {
        // Hiding it for the carrier is layered on top of the normal invisibility check, never in
        // place of it.
        return isRidingCarrier() || super.m_20145_();
    }

    /** Switches between crouching and standing; the crouched pose uses a smaller hitbox. */
    void setCrouching(boolean crouch) {
        Pose want = crouch ? Pose.CROUCHING : Pose.STANDING;
        if (m_20089_() != want) m_20124_(want);
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return pose == Pose.CROUCHING ? CROUCHED : super.m_6972_(pose);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Damage from the soldier's own side is ignored; an attacker riding a tank counts
        // as the tank.
        Entity by = source.m_7639_();
        if (by != null && by != this) {
            // A hit from a tank's rider is judged by the tank's side, so friendly fire from a
            // crewed tank is refused too.
            Entity root = by.m_20202_() instanceof TankEntity t ? t : by;
            TankTeam side = getTeamSide();
            // Soldiers with side NONE take damage from everyone.
            if (side != TankTeam.NONE
                    && TankTeam.sideOf(root) == side) {
                return false;
            }
        }
        // Wedged in wall geometry, in-wall damage is refused and the soldier is moved
        // to clear space instead.
        if (source.m_276093_(DamageTypes.f_268612_)
                && !m_9236_().f_46443_ && escapeWall()) {
            return false;
        }
        boolean hurt = super.m_6469_(source, amount);
        // The brain hears about an attack only when the damage actually landed; by may be null.
        if (hurt && brain != null) brain.onAttacked(by);
        if (hurt && m_9236_() instanceof ServerLevel serverLevel) {
            MatchManager.get(serverLevel).heat().hit(m_20183_(),
                    getTeamSide(), false);
        }
        return hurt;
    }

    /** Moves the soldier to the nearest standable free spot nearby; false when none fits. */
    private boolean escapeWall() {
        // A passenger is reported as escaped without moving, so it takes no in-wall damage.
        if (m_20159_()) return true; // passengers stay where they are
        BlockPos at = m_20183_();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        // The search box is 7x4x7 blocks around the feet, from one block below to two above.
        for (BlockPos p : BlockPos.m_121940_(
                at.m_7918_(-3, -1, -3), at.m_7918_(3, 2, 3))) {
            // A spot needs a solid top face below it and empty collision at feet and head height,
            // which fits a standing body two blocks tall.
            if (!m_9236_().m_8055_(p.m_7495_()).m_60783_(m_9236_(), p.m_7495_(), Direction.UP)) continue;
            if (!m_9236_().m_8055_(p).m_60812_(m_9236_(), p).m_83281_()) continue;
            if (!m_9236_().m_8055_(p.m_7494_()).m_60812_(m_9236_(), p.m_7494_()).m_83281_()) continue;
            // Distance is squared. Among equal distances the first candidate in iteration order
            // wins, because the test is strict.
            double d = p.m_123331_(at);
            // Stores an immutable copy, since the iterator reuses a single mutable position.
            if (d < bestD) { bestD = d; best = p.m_7949_(); }
        }
        if (best == null) return false;
        // Centres the soldier on the block so it lands inside the free column.
        m_6021_(best.m_123341_() + 0.5, best.m_123342_(), best.m_123343_() + 0.5);
        m_21573_().m_26573_();
        return true;
    }

    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        LogUtils.getLogger().debug(
                "MTC soldier {} {} died at {} from {} by {}", getTeamSide(), getRole(),
                m_20183_(), source.m_19385_(),
                source.m_7639_() == null ? "-" : source.m_7639_().m_6095_().m_147048_());
        // Match bookkeeping runs on the server only, after vanilla death handling; the killer may
        // be null.
        if (m_9236_() instanceof ServerLevel serverLevel) {
            MatchManager.get(serverLevel).onSoldierKilled(serverLevel, this, source.m_7639_());
        }
    }

    /** Soldiers never despawn by distance. */
    @Override
    public boolean m_6785_(double distSq) {
        return false;
    }

    /** Soldiers never burn in daylight. */
    @Override
    protected boolean m_8028_() {
        return false;
    }

    @Override
    public Component m_5446_() {
        Component role = Component
                .m_237115_("role.mtccraft." + getRole().id);
        TankTeam side = getTeamSide();
        return side == TankTeam.NONE
                ? role : role.m_6881_().m_130940_(side.chat);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Role", f_19804_.m_135370_(ROLE));
        tag.m_128405_("Side", f_19804_.m_135370_(TEAM));
        tag.m_128405_("Squad", getSquad());
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128405_("SquadType", squadType.ordinal());
        tag.m_128405_("Slot", slot);
        tag.m_128405_("Mag", mag);
        tag.m_128405_("Rockets", rockets);
        tag.m_128405_("Look", f_19804_.m_135370_(LOOK));
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Side and role are read back as raw ints; the getters map out-of-range values through
        // their byId lookups.
        f_19804_.m_135381_(ROLE, tag.m_128451_("Role"));
        f_19804_.m_135381_(TEAM, tag.m_128451_("Side"));
        f_19804_.m_135381_(SQUAD, tag.m_128451_("Squad"));
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        squadType = SquadType.byId(tag.m_128451_("SquadType"));
        slot = tag.m_128451_("Slot");
        // Mag and Rockets are read only when present, so a tag without them keeps the full load
        // set at construction.
        if (tag.m_128441_("Mag")) mag = tag.m_128451_("Mag");
        if (tag.m_128441_("Rockets")) rockets = tag.m_128451_("Rockets");
        // A missing key reads 0 = HUMAN.
        f_19804_.m_135381_(LOOK, tag.m_128451_("Look"));
    }
}
