/*
 * A crewed, multipart tracked vehicle: the root entity is the hull body, and three TankHullPart
 * boxes follow the nose, tail and turret. Each tick the controlling side turns driver input or the
 * TankBrain's forward/turn values into speed and yaw, moves the hull, eases its tilt and re-places
 * the parts; then the client runs visuals and the server runs engine, laying, loading, bursts,
 * ramming and coax. Shared state lives in synced entity data, and setSpec must run to apply a
 * spec's health, rack and hitboxes. Crew keys arrive through handleAction, gated by seat duty, and
 * every damage path ends in applyDamage.
 */
package com.c137.mtccraft.entity;

import com.c137.mtccraft.Config;
import com.c137.mtccraft.client.TankEngineSound;
import com.c137.mtccraft.game.MatchManager;
import com.c137.mtccraft.game.SquadOrder;
import com.c137.mtccraft.game.TankTeam;
import com.c137.mtccraft.game.VisionSystem;
import com.c137.mtccraft.game.ai.UnitTask;
import com.c137.mtccraft.game.weapons.Firearms;
import com.c137.mtccraft.item.JerryCanItem;
import com.c137.mtccraft.item.ShellItem;
import com.c137.mtccraft.item.WrenchItem;
import com.c137.mtccraft.network.TankActionPacket;
import com.c137.mtccraft.registry.ModItems;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.Tags;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.fml.DistExecutor;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The root entity answers collisions for the hull body under the deck, while the three part
 * entities in parts extend it; GeoEntity wiring at the end drives the model's drive, idle and fire
 * animations.
 */
public class TankEntity extends Entity implements GeoEntity {

    /**
     * Used by destroy to lift the explosion centre SCALE * 1.25 = 2.0 blocks above the hull
     * origin.
     */
    public static final float SCALE = 1.6f;

    // one model texel, in blocks
    private static final double UNIT = 0.1F;

    /**
     * Damage handed to Firearms.traceShot for every coax round, whoever lays the gun.
     */
    private static final float COAX_DAMAGE = 3.0F;
    /**
     * Used when a player gunner fires the coax, and as the base for AI fire that is not point
     * fire, before the config AI spread is added.
     */
    private static final float COAX_SPREAD = 1.2F; // degrees
    private static final double COAX_RANGE = 80.0D; // blocks
    /**
     * tickCoax counts rounds in coaxShots and takes the long pause whenever the count reaches a
     * multiple of this.
     */
    private static final int COAX_BURST = 6; // rounds before the belt pauses
    /**
     * tickCoax sets coaxTimer to this after a round, and since the timer is decremented before the
     * fire check, a gap of 3 gives one round every 3 ticks.
     */
    private static final int COAX_GAP = 3; // ticks between belt rounds
    /**
     * With the gap above, a player belt is 6 rounds 3 ticks apart, then 30 ticks of silence before
     * the next round.
     */
    private static final int COAX_PAUSE = 30; // pause between belts
    // point fire: tighter spread, longer belts, shorter pauses
    private static final float COAX_SPREAD_HUNT = 0.7F;
    /**
     * Point-fire belts: 10 rounds 2 ticks apart, then a 16-tick pause, so the AI keeps more rounds
     * in the air when hunting.
     */
    private static final int COAX_BURST_HUNT = 10;
    private static final int COAX_GAP_HUNT = 2;
    private static final int COAX_PAUSE_HUNT = 16;

    /**
     * tickBurst adds 1.5 per spec tier, so a tier-2 bullet weapon does 7 + 3 = 10 per round, and a
     * tank it strikes takes 60% of that, 6, through takeGunfire.
     */
    private static final float HMG_DAMAGE = 7.0F;
    /**
     * Base spread for bullet weapons in tickBurst, before AI and damaged-barrel extras.
     */
    private static final float HMG_SPREAD = 1.0F; // degrees
    /**
     * Fallback spread for shell-throwing burst weapons not named in tickBurst's switch.
     */
    private static final float BURST_SPREAD = 0.7F;
    /**
     * AA_GUN, MLRS and the HOWITZER/MORTAR pair each pick one of these in tickBurst, then add the
     * AI and damaged-barrel extras.
     */
    private static final float AA_SPREAD = 1.1F;
    private static final float ROCKET_SPREAD = 2.2F;
    private static final float HOWITZER_SPREAD = 0.4F;

    /**
     * A missile round loaded through a non-ATGM weapon takes this many times the normal reload,
     * e.g. 100 ticks becomes 400.
     */
    private static final int MISSILE_RELOAD_FACTOR = 4;

    // subtracted from the modelled seat height when placing riders
    private static final double NECK_HEIGHT = 1.45;

    /**
     * Each tick speed moves toward zero by at most this much: from 0.3 blocks a tick, braking
     * stops the hull in about 13 ticks where coasting takes 40.
     */
    private static final float BRAKE = 0.024F;   // approach rate toward 0 when braking
    /**
     * Used both when there is no throttle and while the engine is off, the tracks are gone, the
     * gear is neutral or a shift is in progress.
     */
    private static final float COAST = 0.0075F;  // approach rate toward 0 with no drive

    /**
     * Loaded into shiftTimer whenever the synced gear value changes, and drive coasts while the
     * timer is above zero.
     */
    private static final int SHIFT_TICKS = 6; // no drive while the driver shifts

    /**
     * setFuel clamps to 0..FUEL_MAX, so a jerry can poured into a nearly full tank cannot overfill
     * it.
     */
    public static final float FUEL_MAX = 100.0F;
    /**
     * Four cans take an empty tank to full; m_6096_ refuses a can once fuel reaches 99.5.
     */
    private static final float JERRY_CAN_FUEL = 25.0F;

    // degrees a tick the whole hull turns at full lock, eased in by TURN_INERTIA
    private static final float HULL_TURN_RATE = 2.2F;
    /**
     * turnVel moves toward its target by at most 0.2 a tick, so reaching a full 2.2-degree lock
     * from rest takes 11 ticks and letting go takes as long to stop.
     */
    private static final float TURN_INERTIA = 0.2F;

    // suspension: pitch/roll from the ground under probe points around the hull
    private static final double TILT_REACH = 3.8;
    /**
     * tickTilt caps the probe offsets by the spec's geometry too, using at most 41% of the hull
     * length and 71% of its half width.
     */
    private static final double TILT_HALF_WIDTH = 1.7;
    /**
     * Pitch and roll targets are clamped to ±20 degrees before easing, which also bounds the tilt
     * over a ledge where a probe finds no ground.
     */
    private static final float MAX_TILT = 20.0F;

    // ramming hurts from this speed up, in blocks a tick
    private static final double RAM_SPEED = 0.08D;
    // trees come down from this speed up
    private static final double TREE_SPEED = 0.22D;

    // crank-up before the engine runs, ticks
    private static final int ENGINE_START_TICKS = 40;

    /**
     * m_7310_ counts every passenger that is not a SoldierEntity, so a fifth such passenger is
     * refused while soldiers are counted separately.
     */
    private static final int MAX_CREW = 4; // riders that aren't soldiers
    /**
     * A LOAD_HELD or COAX_HELD packet sets its expiry to the current tick plus this, so a held key
     * keeps working across a few ticks with no packet.
     */
    private static final int HELD_GRACE = 3; // ticks a held key stays active after its last packet
    /**
     * Ticks between spots, scaled by the commander deputy slowdown in spot.
     */
    private static final int SPOT_COOLDOWN = 40;
    /**
     * How long both the SPOTTED marker and the target tank's glow last.
     */
    private static final int SPOT_TICKS = 200;
    /**
     * Length of the commander's view ray in spot, cut short where it meets a block.
     */
    private static final double SPOT_RANGE = 300.0;
    /**
     * Each wrench use adds this much, and with repairCooldown of 20 ticks a module at 0 needs five
     * uses spaced at least a second apart.
     */
    private static final int REPAIR_PART = 20; // module points per wrench repair
    // stand-in penalties
    private static final float STAND_IN_HANDLING = 0.6F;
    /**
     * A gunner from another seat gets 40% of the spec's traverse rate.
     */
    private static final float STAND_IN_TRAVERSE = 0.4F;
    /**
     * Degrees of extra scatter whenever the barrel module is DAMAGED, added in both fire and
     * tickBurst.
     */
    private static final float DAMAGED_BARREL_SPREAD = 2.5F;

    /**
     * The three values stored in the ENGINE data slot; only ENGINE_RUNNING lets drive pull and
     * tickFuel burn.
     */
    public static final int ENGINE_OFF = 0;
    public static final int ENGINE_STARTING = 1;
    public static final int ENGINE_RUNNING = 2;

    /**
     * The spec travels as its string id; m_7350_ turns it back into a TankSpec and refits the
     * hitboxes on the receiving side.
     */
    private static final EntityDataAccessor<String> SPEC = SynchedEntityData.m_135353_(TankEntity.class, EntityDataSerializers.f_135030_);
    /**
     * Starts at the default spec's scaled max, and setSpec rewrites it to the chosen spec's max.
     */
    private static final EntityDataAccessor<Float> HEALTH = SynchedEntityData.m_135353_(TankEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Stored relative to the hull, wrapped to -180..180 by tickGunner.
     */
    private static final EntityDataAccessor<Float> TURRET_YAW = SynchedEntityData.m_135353_(TankEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> GUN_PITCH = SynchedEntityData.m_135353_(TankEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> ENGINE = SynchedEntityData.m_135353_(TankEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> SELECTED_AMMO = SynchedEntityData.m_135353_(TankEntity.class, EntityDataSerializers.f_135028_);
    // shell loaded into the breech, waiting for the gun
    private static final EntityDataAccessor<Integer> LOADED_AMMO = SynchedEntityData.m_135353_(TankEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Fraction of the current load, 0 to 1, reset to 0 whenever loading stops or the ammo choice
     * changes.
     */
    private static final EntityDataAccessor<Float> LOAD_PROGRESS = SynchedEntityData.m_135353_(TankEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Fraction of the crank, 0 to 1, advanced by tickEngine and reset when the engine starts or
     * stops.
     */
    private static final EntityDataAccessor<Float> CRANK_PROGRESS = SynchedEntityData.m_135353_(TankEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Entity id of the last spotted target, -1 after SPOT_TICKS run out.
     */
    private static final EntityDataAccessor<Integer> SPOTTED = SynchedEntityData.m_135353_(TankEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Stored as a Gear ordinal; a change starts the shift lockout.
     */
    private static final EntityDataAccessor<Integer> GEAR = SynchedEntityData.m_135353_(TankEntity.class, EntityDataSerializers.f_135028_);
    // fuel remaining, 0..FUEL_MAX
    private static final EntityDataAccessor<Float> FUEL = SynchedEntityData.m_135353_(TankEntity.class, EntityDataSerializers.f_135029_);
    // team side
    private static final EntityDataAccessor<Integer> TEAM = SynchedEntityData.m_135353_(TankEntity.class, EntityDataSerializers.f_135028_);
    // driven by a TankBrain
    private static final EntityDataAccessor<Boolean> AI = SynchedEntityData.m_135353_(TankEntity.class, EntityDataSerializers.f_135035_);
    // rounds in the rack per shell type, not counting the one in the breech
    private static final EntityDataAccessor<Integer> AMMO_AP = SynchedEntityData.m_135353_(TankEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> AMMO_HE = SynchedEntityData.m_135353_(TankEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> AMMO_HEAT = SynchedEntityData.m_135353_(TankEntity.class, EntityDataSerializers.f_135028_);
    // standing order shown for this hull, -1 if none
    private static final EntityDataAccessor<Integer> ORDER = SynchedEntityData.m_135353_(TankEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Only written when an order is shown, so after the order clears it keeps the last position.
     */
    private static final EntityDataAccessor<BlockPos> ORDER_POS = SynchedEntityData.m_135353_(TankEntity.class, EntityDataSerializers.f_135038_);

    // bit per CrewSeat: hatch open
    private static final EntityDataAccessor<Integer> HATCHES = SynchedEntityData.m_135353_(TankEntity.class, EntityDataSerializers.f_135028_);
    // rear ramp (bit 0) and cargo top hatch (bit 1)
    private static final EntityDataAccessor<Integer> DOORS = SynchedEntityData.m_135353_(TankEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Bit masks within DOORS; setRampDown and setCargoHatchOpen flip them with XOR.
     */
    private static final int DOOR_RAMP = 1;
    private static final int DOOR_CARGO = 2;

    // occupant id per CrewSeat, -1 if empty
    private static final EntityDataAccessor<Integer>[] SEATS = new EntityDataAccessor[CrewSeat.values().length];
    // health per TankPart, 0..100
    private static final EntityDataAccessor<Integer>[] PARTS = new EntityDataAccessor[TankPart.values().length];

    // commander, loader and driver start with their hatches open
    private static final int DEFAULT_HATCHES = 1 << CrewSeat.COMMANDER.ordinal()
            | 1 << CrewSeat.LOADER.ordinal() | 1 << CrewSeat.DRIVER.ordinal();

    /**
     * DRIVE and IDLE loop in the base controller; FIRE plays once when triggerAnim("fire", "fire")
     * is called.
     */
    private static final RawAnimation DRIVE = RawAnimation.begin().thenLoop("animation.m1_abrams.drive");
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.m1_abrams.idle");
    private static final RawAnimation FIRE = RawAnimation.begin().thenPlay("animation.m1_abrams.fire");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Holds the default spec until setSpec runs on the server or the synced SPEC id arrives on the
     * client.
     */
    private TankSpec spec = TankSpecs.DEFAULT;

    /**
     * In reverse gear the gearbox drives this negative, and applyMotion picks the tail box as the
     * leading edge when it is below zero.
     */
    private float speed; // blocks a tick, signed (negative reverses)
    private float turnVel; // hull body turn rate, degrees a tick
    /**
     * Set to 20 ticks after a wrench repair; m_6096_ ignores the wrench until it reaches 0.
     */
    private int repairCooldown;
    /**
     * Eased slope of the ground under the hull, in degrees; the O copies hold the previous tick's
     * values for render interpolation.
     */
    private float hullPitch;
    private float hullPitchO;
    private float hullRoll;
    private float hullRollO;
    @Nullable
    private Vec3 lastServerPos; // server: last tick's position, to measure movement
    private float lastServerYaw;
    // server: the AI driver, only on AI hulls
    @Nullable
    private TankBrain brain;
    // ticks of shift lockout remaining
    private int shiftTimer;
    /**
     * Compared by reference, so a second hit from the same DamageSource object is not counted
     * again.
     */
    @Nullable
    private DamageSource lastBlast; // server: so one blast source bills the hull once

    @Nullable
    private UUID owner;

    // server: whoever last damaged us
    @Nullable
    private Entity lastAttacker;

    /**
     * Order matters: parts[i] takes the root id + i + 1 in m_20234_.
     */
    private final TankHullPart nose;
    private final TankHullPart tail;
    private final TankHullPart turretBox;
    private final TankHullPart[] parts;
    /**
     * Loading runs through this tick, inclusive.
     */
    private int loadHeldUntil; // server: LOAD_HELD expiry
    /**
     * Ticks until the coax may fire again, counted down by tickCoax.
     */
    private int coaxTimer;
    /**
     * Never reset, so the belt count carries over between key presses.
     */
    private int coaxShots;
    private int coaxHeldUntil; // server: COAX_HELD expiry
    /**
     * Rounds still to fire in the current burst; fire refuses a new shot while this is above zero.
     */
    private int burstLeft;
    private int burstTimer;
    @Nullable
    private ShellType burstAmmo;
    @Nullable
    private Player burstGunner;
    @Nullable
    private Vec3 coaxAim; // where the AI lays the coax when no gunner is aboard
    // server: AI point fire — tighter spread, longer belts
    private boolean coaxHunt;
    /**
     * Counts down each server tick; spot refuses while it is above zero.
     */
    private int spotCooldown;
    private int spottedTimer;
    private int markedTimer;
    /**
     * Half of Long.MIN_VALUE, so game time minus this stays within long range while still reading
     * as long ago.
     */
    private long lastFiredTick = Long.MIN_VALUE / 2;
    // last tick's horizontal movement, blocks
    private double serverSpeed;

    public float turretYawO; // client: previous tick's turret yaw, for interpolation

    public float turretYawClient; // client: smoothed turret yaw

    public float gunPitchO; // client: previous tick's gun pitch

    public float gunPitchClient; // client: smoothed gun pitch

    /**
     * Recomputed each client tick from the previous position, and read by the rpm, animation speed
     * and particle rules.
     */
    private double clientMoved; // client: horizontal distance moved this tick

    /**
     * Degrees of nose-up or nose-down added by getRenderPitch.
     */
    private float squat;  // client: body dip under acceleration
    private float squatO;
    /**
     * Starts at 1.0 when the breech empties and falls by 0.08 a tick; getRenderPitch turns it into
     * up to 2.5 degrees.
     */
    private float recoil; // client: gun kick, 1.0 at the shot
    private float recoilO;
    /**
     * Negative right after a step up, then eased back to 0.
     */
    private float stepOffset; // client: step-up climb absorbed for drawing
    private float stepOffsetO;
    /**
     * Previous tick's clientMoved and yaw, to derive acceleration and yaw rate.
     */
    private double lastClientMoved;
    private float lastClientYaw;

    // client: rear ramp / top hatch, eased 0..1
    private float rampAnim;
    private float rampAnimO;
    private float cargoAnim;
    private float cargoAnimO;
    // client: water vanes, raised while in water
    private float vaneAnim;
    private float vaneAnimO;
    // client: steering lean from the yaw rate
    private float steer;
    private float steerO;
    // client: mast deploys once the tank holds still, retracts on the move
    private float deploy;
    private float deployO;
    private float spin;   // client: AA drum angle, degrees
    private float spinO;
    /**
     * Rises by 8 a tick up to 60 while spinning up, falls by 1.5 a tick otherwise.
     */
    private float spinRate; // client: drum degrees a tick, eased both ways
    /**
     * Ticks in a row moving under 0.02 blocks; the mast deploys after 30.
     */
    private int stillTicks;
    // client: antenna spring sway
    private float antennaPitch;
    private float antennaPitchO;
    /**
     * Spring velocities, integrated into the angles each client tick.
     */
    private float antennaPitchVel;
    private float antennaRoll;
    private float antennaRollO;
    private float antennaRollVel;
    private boolean wasLoaded; // client: a shell sat in the breech last tick
    /**
     * Set once when the engine sound starts so clientTick doesn't start it again.
     */
    public boolean engineSoundPlaying; // client: the engine sound loop has been started
    /**
     * Per-seat hatch open amounts, 0 to 1, indexed by CrewSeat ordinal.
     */
    private final float[] hatchAnim = new float[CrewSeat.values().length];
    private final float[] hatchAnimO = new float[CrewSeat.values().length];

    /**
     * Ticks of interpolation left; m_6453_ sets it to 10 and tickLerp counts it down.
     */
    private int lerpSteps;
    private double lerpX;
    private double lerpY;
    private double lerpZ;
    private double lerpYRot;
    // set by applyMotion: the leading edge ran into something while moving
    private boolean noseBlocked;

    static {
        // Every accessor is created here with the integer serializer, after the named fields
        // above, so the definition order stays fixed.
        for (int i = 0; i < SEATS.length; i++) {
            SEATS[i] = SynchedEntityData.m_135353_(TankEntity.class, EntityDataSerializers.f_135028_);
        }
        for (int i = 0; i < PARTS.length; i++) {
            PARTS[i] = SynchedEntityData.m_135353_(TankEntity.class, EntityDataSerializers.f_135028_);
        }
    }

    /**
     * The super constructor runs before the part fields are set, which is why the dimension and id
     * overrides check for null.
     */
    public TankEntity(EntityType<? extends TankEntity> type, Level level) {
        super(type, level);
        this.f_19850_ = true;
        this.m_274367_(1.1F);

        // placeholder sizes; fitHull() fits every part to the spec's geometry
        this.nose = new TankHullPart(this, 2.8D, 0.0D, 4.4F, 1.2F, false);
        this.tail = new TankHullPart(this, -2.1D, 0.0D, 4.4F, 1.2F, false);
        this.turretBox = new TankHullPart(this, 0.15D, 1.7D, 2.6F, 2.0F, true);
        this.parts = new TankHullPart[]{nose, tail, turretBox};
        fitHull();

        // reserve ids for the parts right after the root's
        int id = f_19843_.getAndAdd(this.parts.length + 1) + 1;
        this.m_20234_(id);
    }

    // fit every collision piece to this spec's hull geometry
    private void fitHull() {
        HullGeometry g = geo();
        float width = (float) (g.halfWidth * 2D * 0.92D);
        float tall = (float) Math.max(0.8D, g.deck * g.noseHeight);
        this.nose.resize(g.front - width / 2F, 0.0D, width, tall);
        this.tail.resize(-(g.back - width / 2F), 0.0D, width, tall);
        this.turretBox.resize(g.turretFwd, g.deck, (float) Math.max(0.6D, g.turretHalf * 2D),
                (float) Math.max(0.3D, g.roof - g.deck));
        this.m_6210_();
    }

    // the root box covers the hull body under the deck
    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // spec is still null if this runs from the superclass constructor before field
        // initialisers, so the inherited size is used then.
        if (this.spec == null) {
            return super.m_6972_(pose);
        }
        HullGeometry g = geo();
        // Width is the full hull width and height the deck height, at least 1 block.
        return EntityDimensions.m_20395_((float) (g.halfWidth * 2D), (float) Math.max(1.0D, g.deck));
    }

    @Override
    public void m_20234_(int id) {
        super.m_20234_(id);
        // Skipped while the constructor has not yet built the parts.
        if (this.parts == null) {
            return;
        }
        for (int i = 0; i < this.parts.length; i++) {
            this.parts[i].m_20234_(id + i + 1);
        }
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return this.parts;
    }

    // this tank or one of its own hull parts
    public boolean isSelf(Entity e) {
        // True for the root and for any TankHullPart whose parent is this tank.
        return e == this || e instanceof TankHullPart p && p.getParent() == this;
    }

    // every box this tank occupies — root and parts alike
    public List<AABB> solidBoxes() {
        // The root box first, then the parts in array order; ramming, carrying and ejection walk
        // this list.
        List<AABB> boxes = new ArrayList<>(this.parts.length + 1);
        boxes.add(this.m_20191_());
        for (TankHullPart p : this.parts) {
            boxes.add(p.m_20191_());
        }
        return boxes;
    }

    // glue every hitbox to the model, every tick
    private void tickParts() {
        for (TankHullPart p : this.parts) {
            Vec3 at = p.onTurret
                    ? this.turretPoint(p.forward, p.up, 0.0D)
                    : this.hullPoint(p.forward, p.up, 0.0D);
            p.f_19854_ = p.m_20185_();
            p.f_19855_ = p.m_20186_();
            p.f_19856_ = p.m_20189_();
            p.f_19790_ = p.f_19854_;
            p.f_19791_ = p.f_19855_;
            p.f_19792_ = p.f_19856_;
            p.m_6034_(at.f_82479_, at.f_82480_ + this.tiltLift(at), at.f_82481_);
        }
    }

    // render culling box, wide enough for the whole hull
    @Override
    public AABB m_6921_() {
        // Grown 5.5 blocks sideways and 2.5 up and down so the model's overhang stays inside.
        return this.m_20191_().m_82377_(5.5D, 2.5D, 5.5D);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(SPEC, TankSpecs.DEFAULT.id());
        this.f_19804_.m_135372_(HEALTH, TankSpecs.DEFAULT.maxHp() * Config.TANK_HEALTH_SCALE.get().floatValue());
        this.f_19804_.m_135372_(TURRET_YAW, 0.0F);
        this.f_19804_.m_135372_(GUN_PITCH, 0.0F);
        this.f_19804_.m_135372_(ENGINE, ENGINE_OFF);
        this.f_19804_.m_135372_(SELECTED_AMMO, ShellType.AP.ordinal());
        this.f_19804_.m_135372_(LOADED_AMMO, -1);
        this.f_19804_.m_135372_(LOAD_PROGRESS, 0.0F);
        this.f_19804_.m_135372_(CRANK_PROGRESS, 0.0F);
        this.f_19804_.m_135372_(SPOTTED, -1);
        this.f_19804_.m_135372_(GEAR, Gear.NEUTRAL.ordinal());
        this.f_19804_.m_135372_(FUEL, FUEL_MAX);
        this.f_19804_.m_135372_(TEAM, TankTeam.NONE.ordinal());
        this.f_19804_.m_135372_(AI, false);
        // the default spec's full rack until setSpec() writes its own
        this.f_19804_.m_135372_(AMMO_AP, TankSpecs.DEFAULT.fullRack(ShellType.AP));
        this.f_19804_.m_135372_(AMMO_HE, TankSpecs.DEFAULT.fullRack(ShellType.HE));
        this.f_19804_.m_135372_(AMMO_HEAT, TankSpecs.DEFAULT.fullRack(ShellType.HEAT));
        this.f_19804_.m_135372_(HATCHES, DEFAULT_HATCHES);
        this.f_19804_.m_135372_(DOORS, 0); // ramp up, cargo hatch shut
        this.f_19804_.m_135372_(ORDER, -1);
        this.f_19804_.m_135372_(ORDER_POS, BlockPos.f_121853_);
        // Every seat starts empty (-1) and every module at full health.
        for (EntityDataAccessor<Integer> seat : SEATS) {
            this.f_19804_.m_135372_(seat, -1);
        }
        for (EntityDataAccessor<Integer> part : PARTS) {
            this.f_19804_.m_135372_(part, TankPart.MAX_HP);
        }
    }

    public float getHealth() {
        return this.f_19804_.m_135370_(HEALTH);
    }

    public float getMaxHealth() {
        // The spec's max health times the config scale, e.g. 200 * 1.5 = 300.
        return this.spec.maxHp() * Config.TANK_HEALTH_SCALE.get().floatValue();
    }

    public TankSpec getSpec() {
        return this.spec;
    }

    // geometry of whatever mesh this hull shows — every coordinate below asks here
    public HullGeometry geo() {
        // Looked up from the spec's model id each call.
        return HullGeometry.of(this.spec.modelId());
    }

    /**
     * Writing HEALTH after assigning spec makes getMaxHealth use the new spec; racks are refilled,
     * the selection is reset to mainAmmo, and the hitboxes refit.
     */
    public void setSpec(TankSpec spec) {
        this.spec = spec;
        this.f_19804_.m_135381_(SPEC, spec.id());
        this.f_19804_.m_135381_(HEALTH, this.getMaxHealth());
        // a fresh hull rolls out with a full rack
        for (ShellType t : ShellType.values()) {
            this.setAmmo(t, spec.fullRack(t));
        }
        this.f_19804_.m_135381_(SELECTED_AMMO, this.mainAmmo().ordinal());
        this.fitHull(); // new geometry, new hitboxes
    }

    public ShellType mainAmmo() {
        Weapon w = this.spec.weapon();
        // A non-cannon weapon with its own ammo type keeps that type; cannons and weapons without
        // one default to AP.
        return w != Weapon.CANNON && w.ammo != null ? w.ammo : ShellType.AP;
    }

    public boolean isArmed() {
        return this.spec.armed();
    }

    // hull-relative degrees
    public float getTurretYaw() {
        return this.f_19804_.m_135370_(TURRET_YAW);
    }

    public float getGunPitch() {
        return this.f_19804_.m_135370_(GUN_PITCH);
    }

    public int getEngineState() {
        return this.f_19804_.m_135370_(ENGINE);
    }

    public ShellType getSelectedAmmo() {
        return ShellType.byId(this.f_19804_.m_135370_(SELECTED_AMMO));
    }

    public float getLoadProgress() {
        return this.f_19804_.m_135370_(LOAD_PROGRESS);
    }

    public float getCrankProgress() {
        return this.f_19804_.m_135370_(CRANK_PROGRESS);
    }

    // client: horizontal distance moved this tick
    public double getClientSpeed() {
        return this.clientMoved;
    }

    public float getMaxSpeed() {
        return this.spec.maxSpeed();
    }

    public Gear getGear() {
        return Gear.byId(this.f_19804_.m_135370_(GEAR));
    }

    public TankTeam getTeamSide() {
        return TankTeam.byId(this.f_19804_.m_135370_(TEAM));
    }

    public void setTeamSide(TankTeam team) {
        this.f_19804_.m_135381_(TEAM, team.ordinal());
    }

    public boolean isAi() {
        return this.f_19804_.m_135370_(AI);
    }

    // the AI's planned path, null without a brain
    @Nullable
    public List<Vec3> aiPath() {
        return this.brain == null ? null : this.brain.navPath();
    }

    // current drive speed, signed
    float getDriveSpeed() {
        return this.speed;
    }

    boolean isBlocked() {
        // Either the nose probe hit something this tick, or the same wall-bump condition that
        // halves speed in applyMotion is set.
        return this.noseBlocked || this.f_19862_ && !this.f_19863_;
    }

    // one-line AI state for debugging
    public String aiDebug() {
        return this.brain == null ? "" : this.brain.debugLine();
    }

    public @Nullable UUID getOwner() {
        return this.owner;
    }

    public void setOwner(@Nullable UUID owner) {
        this.owner = owner;
    }

    // who damaged this tank last
    @Nullable
    public Entity getLastAttacker() {
        return this.lastAttacker;
    }

    // turn this hull into an AI tank for the given team
    public void makeAi(TankTeam team) {
        this.setTeamSide(team);
        this.f_19804_.m_135381_(AI, true);
        this.brain = new TankBrain(this);
    }

    // hand a squad order to the AI; false if this hull has no brain
    public boolean giveOrder(SquadOrder order) {
        if (this.brain == null) {
            return false;
        }
        this.brain.setOrder(order);
        return true;
    }

    // sync the order shown for this hull
    void showOrder(@Nullable SquadOrder order) {
        // The type travels as its ordinal; the position is only written when there is an order.
        this.f_19804_.m_135381_(ORDER, order == null ? -1 : order.type().ordinal());
        if (order != null) {
            this.f_19804_.m_135381_(ORDER_POS, order.pos());
        }
    }

    // synced order type, null if none
    @Nullable
    public SquadOrder.Type getOrderType() {
        int id = this.f_19804_.m_135370_(ORDER);
        // Indexes the enum directly, so the synced value must be a valid ordinal or -1.
        return id < 0 ? null : SquadOrder.Type.values()[id];
    }

    public BlockPos getOrderPos() {
        return this.f_19804_.m_135370_(ORDER_POS);
    }

    // AI task; ignored without a brain
    public void setTask(@Nullable UnitTask task) {
        if (this.brain != null) {
            this.brain.task = task;
        }
    }

    @Nullable
    public UnitTask getTask() {
        return this.brain == null ? null : this.brain.task;
    }

    // low on health, fuel or ammo
    public boolean needsResupply() {
        // Example: a hull with max health 300 at 100 health, or under 15 fuel, or with 2 rounds
        // left in all racks needs resupply.
        int rounds = 0;
        for (ShellType t : ShellType.values()) {
            rounds += this.getAmmo(t);
        }
        return this.getHealth() < this.getMaxHealth() * 0.35F || this.getFuel() < 15F || rounds < 3;
    }

    public boolean isRefitted() {
        int rounds = 0;
        for (ShellType t : ShellType.values()) {
            rounds += this.getAmmo(t);
        }
        // The thresholds are stricter than needsResupply's, so a hull sent back at 30% health is
        // not refitted until it passes 65% health, 40 fuel and 8 rounds.
        return this.getHealth() > this.getMaxHealth() * 0.65F
                && this.getFuel() > 40F && rounds >= 8;
    }

    public boolean hasOrder() {
        return this.brain != null && this.brain.hasOrder();
    }

    // the brain drives unless a player is aboard
    private boolean aiInCharge() {
        // Any player aboard, in any seat, takes control away from the brain.
        return this.brain != null && !this.hasPlayerAboard();
    }

    // any player among the passengers
    private boolean hasPlayerAboard() {
        for (Entity e : this.m_20197_()) {
            if (e instanceof Player) {
                return true;
            }
        }
        return false;
    }

    public boolean isCarrier() {
        return this.spec.carrier();
    }

    // soldiers riding along
    public List<SoldierEntity> riders() {
        List<SoldierEntity> out = new ArrayList<>();
        for (Entity e : this.m_20197_()) {
            if (e instanceof SoldierEntity s) {
                out.add(s);
            }
        }
        return out;
    }

    public float getFuel() {
        return this.f_19804_.m_135370_(FUEL);
    }

    private void setFuel(float fuel) {
        // Clamped to 0..FUEL_MAX before syncing.
        this.f_19804_.m_135381_(FUEL, Mth.m_14036_(fuel, 0F, FUEL_MAX));
    }

    // client: engine rpm, 0..1
    public float getRpm() {
        // Reads 0 unless the engine runs, 0.15 in neutral.
        if (this.getEngineState() != ENGINE_RUNNING) {
            return 0F;
        }
        Gear gear = this.getGear();
        if (gear == Gear.NEUTRAL) {
            return 0.15F; // idle
        }
        // Scales the measured client speed against the gear's top speed: moving 0.15 in a gear
        // topping out at 0.3 gives 0.15 + 0.85 * 0.5 = 0.575; the absolute value handles reverse's
        // negative top speed.
        return Mth.m_14036_(
                0.15F + 0.85F * (float) (this.clientMoved / Math.abs(this.spec.topSpeed(gear))),
                0F, 1F);
    }

    public boolean isShifting() {
        return this.shiftTimer > 0;
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (GEAR.equals(key)) {
            this.shiftTimer = SHIFT_TICKS;
        }
        if (SPEC.equals(key)) {
            // adopt the synced spec and refit the hitboxes
            this.spec = TankSpecs.byId(this.f_19804_.m_135370_(SPEC));
            this.fitHull();
        }
    }

    // angles for the renderer — hull tilt plus acceleration squat and gun recoil
    public float getRenderPitch(float pt) {
        float squat = Mth.m_14179_(pt, this.squatO, this.squat);
        float recoil = Mth.m_14179_(pt, this.recoilO, this.recoil);
        return Mth.m_14179_(pt, this.hullPitchO, this.hullPitch) + squat + recoil * 2.5F;
    }

    public float getRenderRoll(float pt) {
        return Mth.m_14179_(pt, this.hullRollO, this.hullRoll);
    }

    // vertical shift for the render — eased out by the client ticker
    public float getStepOffset(float pt) {
        return Mth.m_14179_(pt, this.stepOffsetO, this.stepOffset);
    }

    public float getRecoil(float pt) {
        return Mth.m_14179_(pt, this.recoilO, this.recoil);
    }

    // height the hull tilt lifts this point by
    public double tiltLift(Vec3 p) {
        float yaw = this.m_146908_() * (float) (Math.PI / 180D);
        Vec3 rel = p.m_82546_(this.m_20182_());
        double fwd = -Mth.m_14031_(yaw) * rel.f_82479_ + Mth.m_14089_(yaw) * rel.f_82481_;
        double left = Mth.m_14089_(yaw) * rel.f_82479_ + Mth.m_14031_(yaw) * rel.f_82481_;
        return fwd * Mth.m_14031_(this.hullPitch * (float) (Math.PI / 180D))
                - left * Mth.m_14031_(this.hullRoll * (float) (Math.PI / 180D));
    }

    // deck slope along the turret's facing, degrees
    public float deckTiltAlongTurret(float pt) {
        float t = Mth.m_14179_(pt, this.turretYawO, this.turretYawClient) * (float) (Math.PI / 180D);
        float pitch = this.getRenderPitch(pt) * (float) (Math.PI / 180D);
        float roll = this.getRenderRoll(pt) * (float) (Math.PI / 180D);
        float up = Mth.m_14031_(pitch) * Mth.m_14089_(t) + Mth.m_14031_(roll) * Mth.m_14031_(t);
        return (float) Math.asin(Mth.m_14036_(up, -1F, 1F)) * (float) (180D / Math.PI);
    }

    @Nullable
    public Entity getSpottedTarget() {
        int id = this.f_19804_.m_135370_(SPOTTED);
        // Null when nothing is marked or the id is no longer in the level.
        return id < 0 ? null : this.m_9236_().m_6815_(id);
    }

    // module health, 0..100
    public int getPartHp(TankPart part) {
        return this.f_19804_.m_135370_(PARTS[part.ordinal()]);
    }

    private void setPartHp(TankPart part, int hp) {
        // Clamped to 0..MAX_HP.
        this.f_19804_.m_135381_(PARTS[part.ordinal()], Mth.m_14045_(hp, 0, TankPart.MAX_HP));
    }

    public TankPart.State partState(TankPart part) {
        return TankPart.stateOf(this.getPartHp(part));
    }

    @Nullable
    public ShellType getLoadedAmmo() {
        int id = this.f_19804_.m_135370_(LOADED_AMMO);
        return id < 0 ? null : ShellType.byId(id);
    }

    /**
     * Only the three shell types have rack slots; any other constant throws.
     */
    private EntityDataAccessor<Integer> ammoSlot(ShellType type) {
        EntityDataAccessor<Integer> accessor;
        switch (type) {
            case AP:
                accessor = AMMO_AP;
                break;
            case HE:
                accessor = AMMO_HE;
                break;
            case HEAT:
                accessor = AMMO_HEAT;
                break;
            default:
                throw new IncompatibleClassChangeError();
        }

        return accessor;
    }

    public int getAmmo(ShellType type) {
        return this.f_19804_.m_135370_(this.ammoSlot(type));
    }

    private void setAmmo(ShellType type, int count) {
        // Negative counts are stored as 0.
        this.f_19804_.m_135381_(this.ammoSlot(type), Math.max(0, count));
    }

    // the stamped seat, else the passenger's index while not yet stamped
    @Nullable
    public CrewSeat seatOf(Entity passenger) {
        for (CrewSeat seat : CrewSeat.values()) {
            if (this.f_19804_.m_135370_(SEATS[seat.ordinal()]) == passenger.m_19879_()) {
                return seat;
            }
        }
        int index = this.m_20197_().indexOf(passenger);
        return index < 0 ? null : CrewSeat.byId(index);
    }

    // whoever is stamped into this seat and still aboard
    @Nullable
    private Entity occupant(CrewSeat seat) {
        int id = this.f_19804_.m_135370_(SEATS[seat.ordinal()]);
        for (Entity e : this.m_20197_()) {
            if (e.m_19879_() == id) {
                return e;
            }
        }
        return null;
    }

    // the player in this post, else a player in one of its stand-in seats
    @Nullable
    public Player dutyHolder(CrewSeat station) {
        if (this.occupant(station) instanceof Player p) {
            return p;
        }
        for (CrewSeat other : station.standIns()) {
            if (this.occupant(other) instanceof Player deputy) {
                return deputy;
            }
        }
        return null;
    }

    public boolean hasDuty(Entity entity, CrewSeat station) {
        return entity != null && this.dutyHolder(station) == entity;
    }

    public boolean isStandIn(CrewSeat station) {
        // True only when the duty is held by a player in another seat.
        return !(this.occupant(station) instanceof Player) && this.dutyHolder(station) != null;
    }

    // a stand-in works slower
    private double workSlowdown(CrewSeat station) {
        // The result multiplies durations: crank time, load ticks and spot cooldown all grow by it
        // when a deputy does the work.
        return this.isStandIn(station) ? Config.STAND_IN_SLOWDOWN.get() : 1.0D;
    }

    // every player aboard hears it on the action bar
    private void tellCrew(Component message) {
        // Goes to the action bar of every player passenger, not to soldiers.
        for (Entity e : this.m_20197_()) {
            if (e instanceof Player p) {
                p.m_5661_(message, true);
            }
        }
    }

    public boolean hasCommander() {
        return this.occupant(CrewSeat.COMMANDER) instanceof Player;
    }

    // game time of the last main-gun shot
    public long getLastFiredTick() {
        return this.lastFiredTick;
    }

    // last measured movement, blocks a tick — server-only, 0 on the client
    public double getServerSpeed() {
        return this.serverSpeed;
    }

    public boolean isHatchOpen(CrewSeat seat) {
        // Seats without a hatch always read closed, so isCrewProtected treats them as shut.
        return seat.hasHatch() && (this.f_19804_.m_135370_(HATCHES) & (1 << seat.ordinal())) != 0;
    }

    public boolean isCrewProtected(Entity passenger) {
        // A passenger with no seat at all is not protected.
        CrewSeat seat = this.seatOf(passenger);
        return seat != null && !this.isHatchOpen(seat);
    }

    // eased open amount, client-side
    public float getHatchAnim(CrewSeat seat, float pt) {
        return Mth.m_14179_(pt, this.hatchAnimO[seat.ordinal()], this.hatchAnim[seat.ordinal()]);
    }

    public boolean isRampDown() {
        return (this.f_19804_.m_135370_(DOORS) & DOOR_RAMP) != 0;
    }

    public boolean isCargoHatchOpen() {
        return (this.f_19804_.m_135370_(DOORS) & DOOR_CARGO) != 0;
    }

    public void setRampDown(boolean down) {
        // The early return makes the XOR below always flip toward the requested state and keeps
        // the sounds from replaying.
        if (down == this.isRampDown()) {
            return;
        }
        this.f_19804_.m_135381_(DOORS, this.f_19804_.m_135370_(DOORS) ^ DOOR_RAMP);
        this.m_5496_(SoundEvents.f_12312_, 0.8F, 0.5F);
        this.m_5496_(down ? SoundEvents.f_12056_ : SoundEvents.f_12055_, 1.2F, 0.6F);
    }

    public void setCargoHatchOpen(boolean open) {
        if (open == this.isCargoHatchOpen()) {
            return;
        }
        this.f_19804_.m_135381_(DOORS, this.f_19804_.m_135370_(DOORS) ^ DOOR_CARGO);
        this.m_5496_(open ? SoundEvents.f_12012_ : SoundEvents.f_12011_, 1.0F, 0.6F);
    }

    // shut or open every hatch not manned by a player
    public void setButtonedUp(boolean shut) {
        // Player-manned seats keep their hatch as set by that player; only the changed mask is
        // written, with one sound.
        int hatches = this.f_19804_.m_135370_(HATCHES);
        for (CrewSeat seat : CrewSeat.values()) {
            if (!seat.hasHatch() || this.occupant(seat) instanceof Player) {
                continue;
            }
            hatches = shut ? hatches & ~(1 << seat.ordinal()) : hatches | (1 << seat.ordinal());
        }
        if (hatches == this.f_19804_.m_135370_(HATCHES)) {
            return;
        }
        this.f_19804_.m_135381_(HATCHES, hatches);
        this.m_5496_(shut ? SoundEvents.f_12011_ : SoundEvents.f_12012_, 1.0F, 0.6F);
    }

    // client-side eased amounts for the model
    public float getRampAnim(float pt) {
        return Mth.m_14179_(pt, this.rampAnimO, this.rampAnim);
    }

    public float getSteer(float pt) {
        return Mth.m_14179_(pt, this.steerO, this.steer);
    }

    public float getDeploy(float pt) {
        return Mth.m_14179_(pt, this.deployO, this.deploy);
    }

    public float getSpin(float pt) {
        return Mth.m_14179_(pt, this.spinO, this.spin);
    }

    public float getCargoHatchAnim(float pt) {
        return Mth.m_14179_(pt, this.cargoAnimO, this.cargoAnim);
    }

    public float getVaneAnim(float pt) {
        return Mth.m_14179_(pt, this.vaneAnimO, this.vaneAnim);
    }

    public float getAntennaPitch(float pt) {
        return Mth.m_14179_(pt, this.antennaPitchO, this.antennaPitch);
    }

    public float getAntennaRoll(float pt) {
        return Mth.m_14179_(pt, this.antennaRollO, this.antennaRoll);
    }

    private void toggleHatch(Player player) {
        // Flips only the caller's own seat bit; seats without hatches just get a message.
        CrewSeat seat = this.seatOf(player);
        if (seat == null) {
            return;
        }
        if (!seat.hasHatch()) {
            player.m_5661_(Component.m_237115_("hud.mtccraft.no_hatch"), true);
            return;
        }
        boolean open = !this.isHatchOpen(seat);
        this.f_19804_.m_135381_(HATCHES, this.f_19804_.m_135370_(HATCHES) ^ (1 << seat.ordinal()));
        this.m_5496_(open ? SoundEvents.f_12012_ : SoundEvents.f_12011_, 1.0F, 0.6F);
    }

    // move to the next free seat
    private void switchSeat(Player player) {
        // Tries the other seats in turn as CrewSeat.byId maps the ids after the current one; the
        // first with no occupant takes the player's stamp and the old stamp is cleared.
        CrewSeat from = this.seatOf(player);
        if (from == null) {
            return;
        }
        for (int i = 1; i < SEATS.length; i++) {
            CrewSeat to = CrewSeat.byId(from.ordinal() + i);
            if (this.occupant(to) == null) {
                this.f_19804_.m_135381_(SEATS[from.ordinal()], -1);
                this.f_19804_.m_135381_(SEATS[to.ordinal()], player.m_19879_());
                player.m_5661_(Component.m_237110_("hud.mtccraft.seat_now",
                        Component.m_237115_("seat.mtccraft." + to.id)), true);
                return;
            }
        }
        // Reached only when every other seat has an occupant.
        player.m_5661_(Component.m_237115_("hud.mtccraft.seats_full"), true);
    }

    @Override
    protected void m_20348_(Entity passenger) {
        super.m_20348_(passenger);
        if (this.m_9236_().f_46443_) {
            return;
        }
        // an unclaimed hull joins the team of its first player
        if (this.getTeamSide() == TankTeam.NONE && passenger instanceof Player p) {
            this.setTeamSide(TankTeam.of(p));
        }
        if (!(passenger instanceof Player)) {
            return;
        }
        for (CrewSeat seat : CrewSeat.values()) {
            if (this.occupant(seat) == null || this.occupant(seat) == passenger) {
                this.f_19804_.m_135381_(SEATS[seat.ordinal()], passenger.m_19879_());
                return;
            }
        }
    }

    @Override
    protected void m_20351_(Entity passenger) {
        super.m_20351_(passenger);
        if (this.m_9236_().f_46443_) {
            return; // the server stamps the seats
        }
        for (EntityDataAccessor<Integer> seat : SEATS) {
            if (this.f_19804_.m_135370_(seat) == passenger.m_19879_()) {
                this.f_19804_.m_135381_(seat, -1);
            }
        }
    }

    @Override
    public void m_8119_() {
        // an AI hull that fell out of the world is put back on the surface
        if (!this.m_9236_().f_46443_ && this.isAi() && this.m_20186_() < this.m_9236_().m_141937_() - 4) {
            int x = this.m_146903_();
            int z = this.m_146907_();
            if (this.m_9236_().m_46805_(this.m_20183_().m_175288_(this.m_9236_().m_141937_()))) {
                int y = this.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                if (y > this.m_9236_().m_141937_()) {
                    // Velocity is zeroed so the hull doesn't keep falling after the move to half a
                    // block above the surface.
                    this.m_20256_(Vec3.f_82478_);
                    this.m_6021_(this.m_20185_(), y + 0.5D, this.m_20189_());
                }
            }
        }

        super.m_8119_();
        this.tickLerp();

        // Counted on both sides, since the gear change that starts it fires on each side.
        if (this.shiftTimer > 0) {
            --this.shiftTimer;
        }

        // Only the side that controls the hull moves it: a client drives from its driver's two
        // input fields, the server from the brain when it is in charge, otherwise speed bleeds 10%
        // a tick.
        if (this.m_6109_()) {
            if (this.m_9236_().f_46443_) {
                LivingEntity driver = this.m_6688_();
                this.drive(
                        driver != null ? driver.f_20902_ : 0.0F,
                        driver != null ? driver.f_20900_ : 0.0F,
                        driver);
            } else if (this.aiInCharge()) {
                this.brain.tick((ServerLevel) this.m_9236_());
                this.drive(this.brain.forward, this.brain.turn, null);
            } else {
                this.speed *= 0.9F;
            }

            this.applyMotion();
        } else {
            // The other side's position comes from tickLerp, so its own velocity is cleared.
            this.m_20256_(Vec3.f_82478_);
        }

        this.tickTilt();
        this.tickParts();

        if (this.m_9236_().f_46443_) {
            this.clientTick();
        } else {
            this.serverTick();
        }
    }

    private float handling() {
        // The factors multiply: a deputy driver on damaged tracks gets 0.6 * 0.6 = 0.36.
        float handling = this.isStandIn(CrewSeat.DRIVER) ? STAND_IN_HANDLING : 1.0F;
        if (this.partState(TankPart.TRACKS) == TankPart.State.DAMAGED) {
            handling *= 0.6F; // damaged tracks
        }
        return handling;
    }

    private float power() {
        // A damaged engine gives 65% of the spec's power scale.
        return this.spec.powerScale() * (this.partState(TankPart.ENGINE) == TankPart.State.DAMAGED ? 0.65F : 1.0F);
    }

    // top speed this gear can reach with the current handling and power
    float gearTop(Gear gear) {
        // A spec top speed of 0.3 with a deputy driver and damaged engine becomes 0.3 * 0.6 * 0.65
        // = 0.117.
        return this.spec.topSpeed(gear) * this.handling() * this.power();
    }

    // tracked drive: throttle goes through the gearbox, steering turns the whole hull
    private void drive(float forward, float turn, @Nullable LivingEntity driver) {
        // Forward is throttle input and turn is steering input; without a running engine or with
        // destroyed tracks the hull can only coast and its turn rate eases to zero.
        TankPart.State tracks = this.partState(TankPart.TRACKS);
        boolean mobile = this.getEngineState() == ENGINE_RUNNING && tracks != TankPart.State.DESTROYED;

        float handling = this.handling();
        float power = this.power();

        Gear gear = this.getGear();

        // in reverse gear the back key drives and the forward key brakes
        float throttle = gear == Gear.REVERSE ? -forward : forward;
        if (throttle < 0F) {
            speed = Mth.m_14121_(speed, 0F, BRAKE);
        } else if (!mobile || throttle == 0F || gear == Gear.NEUTRAL || this.shiftTimer > 0) {
            speed = Mth.m_14121_(speed, 0F, COAST); // coast: road drag only
        } else {
            // Pull shrinks as speed nears the gear's top: with gear.pull 0.01, power 1 and speed
            // at half of top, the step is 0.01 * (1 - 0.25) = 0.0075 a tick.
            float top = this.gearTop(gear);
            float rpm = Mth.m_14036_(speed / top, 0F, 1F);
            float pull = gear.pull * power * (1F - 0.5F * rpm);
            // below its lug speed a forward gear pulls weakly
            if (gear.isForward() && speed < gear.lugSpeed() * spec.speedScale()) {
                pull *= 0.3F;
            }
            // After a downshift speed can be past the new top; it then falls back at a fixed 0.012
            // a tick instead of pulling.
            boolean over = gear.isForward() ? speed > top : speed < top;
            speed = Mth.m_14121_(speed, top, over ? 0.012F : pull);
        }

        float turnTarget = 0F;
        if (mobile && turn != 0F) {
            // steering inverts while backing
            float dir = speed < -0.01F ? -1F : 1F;
            // turns are slower at speed
            float easing = 1F - 0.45F * Math.abs(speed) / this.spec.maxSpeed();
            // The sign of turn picks the direction, its size doesn't; positive input turns the
            // hull toward lower yaw when going forward.
            turnTarget = -Math.signum(turn) * HULL_TURN_RATE * handling * easing * dir;
        }
        turnVel = Mth.m_14121_(turnVel, turnTarget, TURN_INERTIA);

        if (turnVel != 0F) {
            this.m_146922_(this.m_146908_() + turnVel);
            // hard turns shed speed
            this.speed *= 1F - 0.004F * Math.abs(turnVel);
            // The driver's view turns with the hull so the camera keeps its heading relative to
            // the hull.
            if (driver != null && this.seatOf(driver) == CrewSeat.DRIVER) {
                driver.m_146922_(driver.m_146908_() + turnVel);
                driver.m_5616_(driver.m_6080_() + turnVel);
            }
        }
    }

    // slope the hull sits on, eased so the deck isn't kicking
    private void tickTilt() {
        // The O copies are taken before the airborne check, so the drawn pose is held still in the
        // air.
        this.hullPitchO = this.hullPitch;
        this.hullRollO = this.hullRoll;

        if (!this.m_20096_()) {
            return; // keep the pose while airborne
        }

        HullGeometry g = this.geo();
        double reach = Math.min(TILT_REACH, g.length() * 0.41D);
        double half = Math.min(TILT_HALF_WIDTH, g.halfWidth * 0.71D);
        double front = this.groundAt(this.hullPoint(reach, 0.0D, 0.0D));
        double rear = this.groundAt(this.hullPoint(-reach, 0.0D, 0.0D));
        double left = this.groundAt(this.hullPoint(0.0D, 0.0D, half));
        double right = this.groundAt(this.hullPoint(0.0D, 0.0D, -half));

        // Pitch is the angle whose tangent is the height difference over the probe span: front
        // ground 1 block higher across 2 * 3.8 blocks gives about 7.5 degrees, and the hull eases
        // 20% of the way there each tick.
        float pitch = (float) (Mth.m_14136_(front - rear, 2.0D * reach) * 57.295776F);
        float roll = (float) (Mth.m_14136_(right - left, 2.0D * half) * 57.295776F);
        this.hullPitch += (Mth.m_14036_(pitch, -MAX_TILT, MAX_TILT) - this.hullPitch) * 0.2F;
        this.hullRoll += (Mth.m_14036_(roll, -MAX_TILT, MAX_TILT) - this.hullRoll) * 0.2F;
    }

    // top solid surface under a point, scanning down from above the hull
    private double groundAt(Vec3 p) {
        // The ray runs from 1.6 above to 2.0 below the hull's feet; a miss returns the lower end,
        // so a drop reads as 2 blocks down.
        Vec3 from = new Vec3(p.f_82479_, this.m_20186_() + 1.6D, p.f_82481_);
        Vec3 to = new Vec3(p.f_82479_, this.m_20186_() - 2.0D, p.f_82481_);
        BlockHitResult hit = this.m_9236_().m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        return hit.m_6662_() == HitResult.Type.MISS ? to.f_82480_ : hit.m_82450_().f_82480_;
    }

    // move along the hull's heading, stopping short when the leading edge would run into something
    private void applyMotion() {
        // Motion is rebuilt from speed and yaw each tick, so only gravity carries over in
        // velocity.
        float yaw = this.m_146908_() * (float) (Math.PI / 180D);
        Vec3 fwd = new Vec3(-Mth.m_14031_(yaw), 0.0D, Mth.m_14089_(yaw));

        boolean ground = this.m_20096_();
        // On the ground a small constant -0.04 keeps the hull pressed down; in the air 0.08 a tick
        // of gravity accumulates, capped at -2 below.
        double vy = ground ? -0.04D : this.m_20184_().f_82480_ - 0.08D;

        double dx = fwd.f_82479_ * speed;
        double dz = fwd.f_82481_ * speed;

        // probe the leading part's box above step height, where it will be next
        AABB lead = (speed >= 0 ? this.nose : this.tail).m_20191_();
        AABB probe = new AABB(lead.f_82288_,
                lead.f_82289_ + this.m_274421_() + 0.05D, lead.f_82290_,
                lead.f_82291_, lead.f_82289_ + 2.4D, lead.f_82293_)
                .m_165897_(0.1D, 0.0D, 0.1D).m_82386_(dx, 0.0D, dz);
        // AI hulls count a hit when the level's block-collision query yields anything; player
        // hulls when the level's free-space test fails.
        boolean blocked = this.isAi()
                ? this.m_9236_().m_186434_(this, probe).iterator().hasNext()
                : !this.m_9236_().m_45756_(this, probe);

        // Only counts while actually moving, so a parked hull against a wall isn't reported as
        // blocked.
        this.noseBlocked = Math.abs(this.speed) > 0.001D && blocked;
        if (this.noseBlocked) {
            dx = dz = 0.0D;
            // Horizontal motion stops and speed drops to 30%, so the drive winds down instead of
            // pushing into the obstacle.
            this.speed *= 0.3F;
        }

        this.m_20334_(dx, Math.max(vy, -2.0D), dz);
        this.m_6478_(MoverType.SELF, this.m_20184_());

        // bumping a wall halves the speed
        if (this.f_19862_ && !this.f_19863_) {
            this.speed *= 0.5F;
        }
    }

    private void serverTick() {
        // Gun laying runs before the loader and burst steps, so a burst round this tick leaves
        // along this tick's laying.
        this.tickEngine();
        this.tickGunner();
        this.tickLoader();
        this.tickBurst();
        this.tickRamming();
        this.tickCoax();
        if (this.isAi() && !this.hasPlayerAboard()) {
            // AI separation only runs when no player is aboard.
            this.tickSeparation();
        }

        if (this.spotCooldown > 0) {
            --this.spotCooldown;
        }

        // the spot marker times out
        if (this.spottedTimer > 0 && --this.spottedTimer == 0) {
            this.f_19804_.m_135381_(SPOTTED, -1);
        }

        // our own glow from being spotted times out
        if (this.markedTimer > 0 && --this.markedTimer == 0) {
            this.m_146915_(false);
        }

        if (this.repairCooldown > 0) {
            --this.repairCooldown;
        }
    }

    // server: measure the hull's movement, then burn fuel, carry riders,
    // shove or ram entities and crush blocks ahead
    private void tickRamming() {
        // Movement is measured from last tick's position, so it covers collision pushes and
        // separation too, not just drive.
        Vec3 now = this.m_20182_();
        Vec3 moved = this.lastServerPos == null ? Vec3.f_82478_ : now.m_82546_(this.lastServerPos);
        float turned = Mth.m_14177_(this.m_146908_() - this.lastServerYaw);
        this.lastServerPos = now;
        this.lastServerYaw = this.m_146908_();

        double v = moved.m_165924_();
        // Over 2 blocks in a tick is treated as a teleport: the stored position has already moved
        // on, so only this one tick is skipped.
        if (v > 2D) {
            return; // teleport: no phantom crush damage
        }
        this.serverSpeed = v;
        this.tickFuel(v);
        this.carryRiders(moved, turned, false);

        Vec3 dir = v < 1e-4D ? Vec3.f_82478_
                : new Vec3(moved.f_82479_, 0D, moved.f_82481_).m_82541_();

        Player driver = this.dutyHolder(CrewSeat.DRIVER);
        Set<Entity> done = new HashSet<>();

        // Each box sweeps forward along the travel direction by 0.6 + 2v blocks, e.g. 1.0 block at
        // v = 0.2; below 0.01 blocks a tick the box is only grown by 0.05 and entities are just
        // nudged away.
        for (AABB box : this.solidBoxes()) {
            // at a crawl only touching entities are pushed
            AABB path = v < 0.01D
                    ? box.m_82400_(0.05D)
                    : box.m_82369_(dir.m_82490_(0.6D + v * 2D)).m_82377_(0.1D, -0.1D, 0.1D);

            for (Entity e : this.m_9236_().m_6249_(this, path, candidate ->
                    !this.isSelf(candidate)
                            && candidate.m_20202_() != this
                            && !candidate.m_5833_()
                            && (candidate instanceof LivingEntity || candidate.m_6094_())
                            && !(candidate instanceof TankHullPart))) {
                // entities standing on top ride along instead
                if (standsOn(e, box) || !done.add(e)) {
                    continue;
                }

                Vec3 shove = shoveOut(e, box, dir, v);
                // friendly soldiers are never run over
                boolean friend = e instanceof SoldierEntity s
                        && s.getTeamSide() == this.getTeamSide() && this.getTeamSide() != TankTeam.NONE;

                // A friendly soldier at a crawl that passes the extra entity check is only pushed
                // when its box still meets the box adjusted by 0.3, so soldiers close beside the
                // hull are left alone.
                if (friend && v < 0.01D && e.m_6047_()) {
                    if (!box.m_82406_(0.3D).m_82381_(e.m_20191_())) {
                        continue;
                    }
                }

                if (v >= RAM_SPEED && e instanceof LivingEntity living && !friend) {
                    // Damage is billed to the player holding the driver duty if there is one,
                    // otherwise to a source without a player.
                    float dmg = (float) (v * 45.0D);
                    living.m_6469_(driver != null
                            ? this.m_269291_().m_269333_(driver)
                            : this.m_269291_().m_269264_(), dmg);
                    this.m_5496_(SoundEvents.f_12314_, 1.2F, 0.6F);
                    shove = shove.m_82520_(0, 0.25D, 0); // pop hit targets up
                }

                e.m_5997_(shove.f_82479_, shove.f_82480_, shove.f_82481_);
                e.f_19864_ = true; // sync the push
            }
        }

        // crush soft blocks ahead, only when moving and allowed by the config
        if (!Config.TANKS_CRUSH_BLOCKS.get() || v < 0.03D) {
            return;
        }

        // The leading box is the nose when the movement points along the hull's forward axis, else
        // the tail, so reversing crushes behind; it is swept 0.8 + 3v blocks ahead.
        AABB front = (moved.m_82526_(this.hullPoint(1.0D, 0.0D, 0.0D).m_82546_(now)) >= 0D ? this.nose : this.tail)
                .m_20191_().m_82369_(dir.m_82490_(0.8D + v * 3D));
        int y0 = Mth.m_14107_(front.f_82289_);
        // Three block layers are checked, from the leading box's bottom up.
        int y1 = y0 + 2;

        for (BlockPos pos : BlockPos.m_121976_(Mth.m_14107_(front.f_82288_), y0,
                Mth.m_14107_(front.f_82290_), Mth.m_14107_(front.f_82291_), y1,
                Mth.m_14107_(front.f_82293_))) {
            BlockState state = this.m_9236_().m_8055_(pos);
            if (isCrushable(state)) {
                // Soft blocks break with drops and go on to the next position.
                this.m_9236_().m_46953_(pos, true, driver);
                continue;
            }
            // at ramming speed a log brings the whole tree down
            if (v >= TREE_SPEED && state.m_204336_(BlockTags.f_13106_)) {
                this.fellTree(pos.m_7949_(), driver);
            }
        }
    }

    // bring down the trunk above a rammed log, with its crown, if it looks like a tree
    private void fellTree(BlockPos hit, @Nullable Player driver) {
        // Walks down at most 3 logs to find the trunk base and up at most 16 to find its top.
        BlockPos base = hit;
        for (int i = 0; i < 3 && this.m_9236_().m_8055_(base.m_7495_()).m_204336_(BlockTags.f_13106_); i++) {
            base = base.m_7495_();
        }
        BlockPos top = base;
        for (int i = 0; i < 16 && this.m_9236_().m_8055_(top.m_7494_()).m_204336_(BlockTags.f_13106_); i++) {
            top = top.m_7494_();
        }
        // a tree needs leaves around the top of its trunk
        int crown = 0;
        // Counts leaf-tagged blocks in the 5 by 4 by 5 box around the trunk top, stopping at 4.
        for (BlockPos p : BlockPos.m_121940_(top.m_7918_(-2, -1, -2), top.m_7918_(2, 2, 2))) {
            if (this.m_9236_().m_8055_(p).m_204336_(BlockTags.f_13035_)) {
                crown++;
                if (crown >= 4) {
                    break;
                }
            }
        }
        // Fewer than 4 leaves or a trunk more than 14 blocks tall is not treated as a tree, so log
        // structures without leaves survive.
        if (crown < 4 || top.m_123342_() - base.m_123342_() > 14) {
            return;
        }

        // the trunk, without drops
        for (BlockPos p = base; p.m_123342_() <= top.m_123342_(); p = p.m_7494_()) {
            this.m_9236_().m_46953_(p, false, driver);
        }
        // and the leaves around the crown
        for (BlockPos p : BlockPos.m_121940_(top.m_7918_(-3, -4, -3), top.m_7918_(3, 3, 3))) {
            if (this.m_9236_().m_8055_(p).m_204336_(BlockTags.f_13035_)) {
                this.m_9236_().m_46953_(p, false, driver);
            }
        }
        this.m_5496_(SoundEvents.f_12601_, 1.5F, 0.6F);
        // Felling a tree costs 30% of the hull's speed.
        this.speed *= 0.7F;
    }

    // entities standing on top of a box ride it instead of being shoved
    private static boolean standsOn(Entity e, AABB box) {
        // Anything whose feet are within 0.3 below the box's top counts as standing on it.
        return e.m_20186_() >= box.f_82292_ - 0.3D;
    }

    // push sideways away from the box's centre and along the direction of travel
    private Vec3 shoveOut(Entity e, AABB box, Vec3 dir, double v) {
        // Picks the hull side the entity is on and pushes that way plus along the travel
        // direction, both by 0.15 + 1.8v: at v = 0.1 each is 0.33 blocks; a still hull gives a
        // zero direction, so the push is sideways only.
        Vec3 c = box.m_82399_();
        float yaw = this.m_146908_() * (float) (Math.PI / 180D);
        Vec3 left = new Vec3(Mth.m_14089_(yaw), 0.0D, Mth.m_14031_(yaw));
        Vec3 rel = e.m_20182_().m_82546_(c);
        double side = rel.m_82526_(left) >= 0.0D ? 1.0D : -1.0D;
        double push = 0.15D + v * 1.8D;
        return left.m_82490_(side * push).m_82549_(dir.m_82490_(push));
    }

    // move whatever stands on the hull along with it; the server carries
    // everything but players, the client only its own player
    private void carryRiders(Vec3 moved, float turned, boolean localPlayerOnly) {
        // Nothing to carry when the hull neither moved nor turned.
        if (moved.m_82556_() < 1e-8D && Math.abs(turned) < 1e-4D) {
            return;
        }
        Vec3 centre = this.m_20182_();
        Vec3 before = centre.m_82546_(moved);
        double cos = Mth.m_14089_(turned * (float) (Math.PI / 180D));
        double sin = Mth.m_14031_(turned * (float) (Math.PI / 180D));
        Set<Entity> done = new HashSet<>();
        for (AABB box : this.solidBoxes()) {
            // The feet window spans 0.3 below to 0.5 above the box top, stretched by vertical
            // movement so riders are still found after the hull rises or drops.
            double feetLow = box.f_82292_ - 0.3D - Math.max(0.0D, moved.f_82480_);
            double feetHigh = box.f_82292_ + 0.5D - Math.min(0.0D, moved.f_82480_);
            // The search widens horizontally by this tick's travel plus 0.2, since riders still
            // stand where the hull was.
            double reach = moved.m_165924_() + 0.2D;
            AABB top = new AABB(box.f_82288_, feetLow, box.f_82290_, box.f_82291_, feetHigh, box.f_82293_)
                    .m_82377_(reach, 0.0D, reach);
            for (Entity e : this.m_9236_().m_6249_(this, top, candidate ->
                    !this.isSelf(candidate)
                            && !(candidate instanceof TankHullPart)
                            && !candidate.m_20159_()
                            && !candidate.m_5833_()
                            && !candidate.f_19794_)) {
                boolean player = e instanceof Player;
                // The client moves only its local player; the server moves everything except
                // players, each once.
                if ((localPlayerOnly ? !(e instanceof Player p) || !p.m_7578_() : player)
                        || !done.add(e) || e.m_20186_() < feetLow) {
                    continue;
                }
                // Each rider's offset from the old centre is rotated by the turn and re-anchored
                // at the new centre: a rider 2 blocks along x with a 90-degree turn ends 2 blocks
                // along z from the new centre.
                Vec3 rel = e.m_20182_().m_82546_(before);
                double x = rel.f_82479_ * cos - rel.f_82481_ * sin;
                double z = rel.f_82481_ * cos + rel.f_82479_ * sin;
                e.m_6034_(centre.f_82479_ + x, e.m_20186_() + moved.f_82480_, centre.f_82481_ + z);
                e.m_146922_(e.m_146908_() + turned);
                e.m_5616_(e.m_6080_() + turned);
                if (e instanceof LivingEntity living) {
                    living.f_20883_ += turned;
                }
            }
        }
    }

    // client: push the local player out of the hull boxes along the shallower axis
    private void ejectLocalPlayer(Player player) {
        // Riding or spectating players are left alone.
        if (player.m_20159_() || player.m_5833_()) {
            return;
        }
        AABB pb = player.m_20191_();
        for (AABB box : this.solidBoxes()) {
            if (pb.m_82381_(box) && !standsOn(player, box)) {
                // Overlap depth on each axis; the player is pushed out along the shallower one, 2%
                // past it, away from the box centre: overlaps of 0.2 on x and 1.5 on z move the
                // player 0.204 along x.
                double px = Math.min(pb.f_82291_ - box.f_82288_, box.f_82291_ - pb.f_82288_);
                double pz = Math.min(pb.f_82293_ - box.f_82290_, box.f_82293_ - pb.f_82290_);
                Vec3 c = box.m_82399_();
                if (px < pz) {
                    player.m_6034_(player.m_20185_() + (player.m_20185_() > c.f_82479_ ? px : -px) * 1.02D,
                            player.m_20186_(), player.m_20189_());
                } else {
                    player.m_6034_(player.m_20185_(), player.m_20186_(),
                            player.m_20189_() + (player.m_20189_() > c.f_82481_ ? pz : -pz) * 1.02D);
                }
                // The box is re-read so the next hull box tests the moved player.
                pb = player.m_20191_();
            }
        }
    }

    // burn fuel while running, more under load; running dry stops the engine
    private void tickFuel(double v) {
        // AI hulls only burn fuel when the config makes them use supplies.
        if (this.getEngineState() != ENGINE_RUNNING || !this.usesSupplies()) {
            return;
        }
        // Load runs from 0.2 at rest to 1.0 at top speed; with FUEL_MINUTES at 30, full load burns
        // 100 / 36000 a tick, emptying the tank in 36000 ticks, while idling lasts five times
        // longer.
        double load = 0.2D + 0.8D * Math.min(1.0D, v / this.spec.maxSpeed());
        this.setFuel(this.getFuel() - (float) (load * FUEL_MAX / (Config.FUEL_MINUTES.get() * 1200.0D)));
        if (this.getFuel() <= 0.0F) {
            this.stopEngine();
            this.tellCrew(Component.m_237115_("hud.mtccraft.out_of_fuel"));
        }
    }

    public boolean canFellTrees() {
        // Handling and power both feed gearTop, so a deputy driver, damaged tracks or a damaged
        // engine can drop a hull below this line.
        return this.gearTop(Gear.FOURTH) >= 0.264D;
    }

    private boolean usesSupplies() {
        return !this.isAi() || Config.AI_USES_SUPPLIES.get();
    }

    // soft blocks the hull rolls straight through
    public static boolean isCrushable(BlockState state) {
        // Matches by tag or by exact block; the tree check in tickRamming runs only when none of
        // these match.
        return state.m_204336_(BlockTags.f_13035_) || state.m_204336_(BlockTags.f_13041_)
                || state.m_204336_(BlockTags.f_13104_) || state.m_204336_(BlockTags.f_13039_)
                || state.m_204336_(BlockTags.f_13055_) || state.m_204336_(Tags.Blocks.GLASS)
                || state.m_204336_(Tags.Blocks.GLASS_PANES)
                || state.m_60713_(Blocks.f_50571_)
                || state.m_60713_(Blocks.f_50130_)
                || state.m_60713_(Blocks.f_50128_)
                || state.m_60713_(Blocks.f_50685_) || state.m_60713_(Blocks.f_50359_)
                || state.m_60713_(Blocks.f_50360_)
                || state.m_60713_(Blocks.f_50033_);
    }

    // crank the engine until it starts; a destroyed engine stops it
    private void tickEngine() {
        int engine = this.getEngineState();
        // A destroyed engine shuts a running or starting engine and holds the crank at zero every
        // tick.
        if (this.partState(TankPart.ENGINE) == TankPart.State.DESTROYED) {
            if (engine != ENGINE_OFF) {
                this.stopEngine();
            }
            this.f_19804_.m_135381_(CRANK_PROGRESS, 0.0F);
            return;
        }
        // Only a starting engine advances the crank.
        if (engine != ENGINE_STARTING) {
            return;
        }
        // starter noise while cranking
        if (this.f_19797_ % 10 == 0) {
            this.m_5496_(SoundEvents.f_12070_, 0.8F, 0.5F);
        }
        // Per-tick progress is 1 / cranktime: 40 ticks normally, 60 with a damaged engine, longer
        // again with a deputy driver.
        double cranktime = ENGINE_START_TICKS * this.workSlowdown(CrewSeat.DRIVER)
                * (this.partState(TankPart.ENGINE) == TankPart.State.DAMAGED ? 1.5D : 1.0D);
        float progress = this.getCrankProgress() + (float) (1.0D / cranktime);
        if (progress >= 1.0F) {
            this.f_19804_.m_135381_(ENGINE, ENGINE_RUNNING);
            progress = 0.0F;
            this.m_5496_(SoundEvents.f_12009_,
                    1.5F, 0.5F);
        }
        this.f_19804_.m_135381_(CRANK_PROGRESS, progress);
    }

    private void toggleEngine(@Nullable Player driver) {
        // A second press during cranking or running stops the engine.
        switch (this.getEngineState()) {
            case ENGINE_STARTING:
            case ENGINE_RUNNING:
                this.stopEngine();
                break;
            case ENGINE_OFF:
            default:
                // A destroyed engine is reported before empty fuel; empty fuel only blocks hulls
                // that use supplies.
                String problem = this.partState(TankPart.ENGINE) == TankPart.State.DESTROYED
                        ? "hud.mtccraft.engine_dead"
                        : (this.getFuel() <= 0F && usesSupplies())
                                ? "hud.mtccraft.out_of_fuel" : null;
                if (problem == null) {
                    this.f_19804_.m_135381_(ENGINE, ENGINE_STARTING);
                    this.f_19804_.m_135381_(CRANK_PROGRESS, 0.0F);
                    this.m_5496_(SoundEvents.f_12312_, 1.5F, 0.4F);
                } else if (driver != null) {
                    driver.m_5661_(Component.m_237115_(problem), true);
                }
        }
    }

    private void shift(boolean up) {
        Gear from = this.getGear();
        // At the last gear up() or down() returns the same gear, and nothing is synced, so no
        // lockout starts.
        Gear to = up ? from.up() : from.down();
        if (to == from) {
            return;
        }
        this.f_19804_.m_135381_(GEAR, to.ordinal());
        this.m_5496_(SoundEvents.f_11745_, 1.0F, up ? 0.8F : 0.6F);
    }

    // lay the turret and gun toward the gunner's view, or the AI's aim
    private void tickGunner() {
        if (!this.isArmed()) {
            return;
        }
        Player gunner = this.dutyHolder(CrewSeat.GUNNER);
        float wantYaw;
        float wantPitch;
        // Player view angles are world angles; the brain's aim is used only while it is in charge
        // and its yaw is not NaN.
        if (gunner != null) {
            wantYaw = gunner.m_146908_();
            wantPitch = gunner.m_146909_();
        } else if (this.aiInCharge() && !Float.isNaN(this.brain.aimYaw)) {
            wantYaw = this.brain.aimYaw;
            wantPitch = this.brain.aimPitch;
        } else {
            return;
        }

        boolean standIn = this.isStandIn(CrewSeat.GUNNER);
        // Traverse is degrees a tick: a spec rate of 3 with a deputy is 1.2, then 0.48 on a
        // damaged turret; a destroyed turret cannot turn.
        float traverse = this.spec.traverse() * (standIn ? STAND_IN_TRAVERSE : 1.0F) * (switch (this.partState(TankPart.TURRET)) {
            case OK -> 1.0F;
            case DAMAGED -> 0.4F;
            case DESTROYED -> 0.0F;
        });
        float targetYaw = Mth.m_14177_(wantYaw - this.m_146908_());
        float cur = this.getTurretYaw();
        // The wrapped difference makes the turret take the short way round and clamps the step to
        // the traverse rate.
        float delta = Mth.m_14177_(targetYaw - cur);
        delta = Mth.m_14036_(delta, -traverse, traverse);
        this.f_19804_.m_135381_(TURRET_YAW, Mth.m_14177_(cur + delta));

        Weapon weapon = this.spec.weapon();
        // a stand-in elevates slower too
        float elevate = weapon.elevateRate * (standIn ? 0.6F : 1.0F);
        // Pitch follows the game's convention of negative up, so elevation is limited to -maxUp
        // and depression to maxDown, and moves toward the target by at most elevate a tick.
        float targetPitch = Mth.m_14036_(wantPitch, -weapon.maxUp, weapon.maxDown);
        this.f_19804_.m_135381_(GUN_PITCH, Mth.m_14121_(this.getGunPitch(), targetPitch, elevate));
    }

    // load the selected round while the loader holds the key, or always under AI
    private void tickLoader() {
        if (!this.isArmed()) {
            return;
        }
        ShellType sel = this.getSelectedAmmo();
        // AI hulls that don't use supplies get one round of the selected type whenever that rack
        // runs dry, so they never stop loading.
        if (this.aiInCharge() && !usesSupplies() && this.getAmmo(sel) == 0) {
            this.setAmmo(sel, 1);
        }
        // The loader key keeps loading through its grace tick; an AI in charge loads without a
        // key.
        boolean loading = this.f_19797_ <= this.loadHeldUntil || this.aiInCharge();
        if (this.getLoadedAmmo() == null && this.getAmmo(sel) != 0 && loading) {
            float progress = this.getLoadProgress();
            if (progress == 0.0F) {
                this.m_5496_(SoundEvents.f_11677_, 1.0F, 0.6F);
            }
            // Progress grows by 1 / (reload ticks * deputy slowdown): a 100-tick reload done by a
            // deputy with slowdown 1.5 takes 150 ticks, and a missile through a gun four times the
            // base.
            double ticks = this.reloadTicks();
            // a missile takes longer to load through a gun
            if (this.spec.missileRound(sel) && this.spec.weapon() != Weapon.ATGM) {
                ticks *= MISSILE_RELOAD_FACTOR;
            }
            progress += (float) (1.0D / (ticks * this.workSlowdown(CrewSeat.LOADER)));
            if (progress >= 1.0F) {
                // The round leaves the rack only when loading completes, so an interrupted load
                // costs nothing.
                this.setAmmo(sel, this.getAmmo(sel) - 1);
                this.f_19804_.m_135381_(LOADED_AMMO, sel.ordinal());
                progress = 0.0F;
                this.m_5496_(SoundEvents.f_12055_, 1.0F, 0.7F);
            }
            this.f_19804_.m_135381_(LOAD_PROGRESS, progress);
        } else {
            // With the breech full, the rack empty or the key released, progress drops to 0 and a
            // later load starts over.
            this.f_19804_.m_135381_(LOAD_PROGRESS, 0.0F);
        }
    }

    // the spec's reload, scaled by the config
    public double reloadTicks() {
        return this.spec.reloadTicks() * Config.RELOAD_SCALE.get();
    }

    // client: animation state, particles, engine sound and the local player on the hull
    private void clientTick() {
        // ease the drawn turret and gun toward the synced angles
        this.turretYawO = this.turretYawClient;
        this.gunPitchO = this.gunPitchClient;
        // Each tick closes half the remaining gap, so a 40-degree difference draws as 20, 10, 5;
        // yaw is wrapped, pitch is not.
        this.turretYawClient += Mth.m_14177_(this.getTurretYaw() - this.turretYawO) * 0.5F;
        this.gunPitchClient += (this.getGunPitch() - this.gunPitchO) * 0.5F;

        this.clientMoved = new Vec3(this.m_20185_() - this.f_19854_, 0D, this.m_20189_() - this.f_19856_).m_82553_();

        this.squatO = this.squat;
        double accel = this.clientMoved - this.lastClientMoved;
        this.lastClientMoved = this.clientMoved;
        // the body pitches with acceleration
        float dirSign = this.speed < -0.01F ? -1F : 1F; // reverse tips the other way
        // Squat follows the change in speed: accelerating by 0.01 a tick aims for 1.2 degrees,
        // clamped to ±3, and the body eases 15% toward it each tick.
        float squatTarget = (float) Mth.m_14008_(accel * 120D * dirSign, -3.0D, 3.0D);
        this.squat += (squatTarget - this.squat) * 0.15F;
        float yawRate = Mth.m_14036_(Mth.m_14177_(this.m_146908_() - this.lastClientYaw), -15.0F, 15.0F);
        this.lastClientYaw = this.m_146908_();
        this.antennaPitchO = this.antennaPitch;
        this.antennaRollO = this.antennaRoll;
        // random shake while moving
        float shake = this.clientMoved > 0.02D ? (this.f_19796_.m_188501_() - 0.5F) * (float) this.clientMoved * 18.0F : 0F;
        // damped spring
        this.antennaPitchVel += (float) (accel * dirSign * 900.0D) + shake
                - this.antennaPitch * 0.22F - this.antennaPitchVel * 0.12F;
        // Roll is driven by yaw rate times speed, so turning on the spot barely sways the antenna.
        this.antennaRollVel += yawRate * (float) this.clientMoved * 6.0F + shake * 0.6F
                - this.antennaRoll * 0.22F - this.antennaRollVel * 0.12F;
        this.antennaPitch = Mth.m_14036_(this.antennaPitch + this.antennaPitchVel, -25.0F, 25.0F);
        this.antennaRoll = Mth.m_14036_(this.antennaRoll + this.antennaRollVel, -25.0F, 25.0F);

        this.rampAnimO = this.rampAnim;
        // The ramp takes 30 ticks to swing fully; dust appears on the tick it first reaches fully
        // down.
        this.rampAnim = Mth.m_14121_(this.rampAnim, this.isRampDown() ? 1F : 0F, 0.033333335F);
        if (this.rampAnimO < 1F && this.rampAnim >= 1F) {
            for (int i = 0; i < 8; i++) {
                Vec3 p = this.hullPoint(-this.geo().rampBack - this.f_19796_.m_188500_() * 1.2D, 0.1D,
                        (this.f_19796_.m_188500_() - 0.5D) * 1.6D);
                this.m_9236_().m_7106_(ParticleTypes.f_123759_, p.f_82479_, p.f_82480_, p.f_82481_, 0.0D, 0.03D, 0.0D);
            }
        }
        this.cargoAnimO = this.cargoAnim;
        // The cargo hatch opens in 12.5 ticks and the water vanes in 25.
        this.cargoAnim = Mth.m_14121_(this.cargoAnim, this.isCargoHatchOpen() ? 1F : 0F, 0.08F);
        this.vaneAnimO = this.vaneAnim;
        this.vaneAnim = Mth.m_14121_(this.vaneAnim, this.m_20069_() ? 1F : 0F, 0.04F);

        this.steerO = this.steer;
        // Steering lean is nine times the clamped yaw rate, capped at ±28 degrees and eased 25% a
        // tick.
        this.steer += (Mth.m_14036_(yawRate * 9.0F, -28.0F, 28.0F) - this.steer) * 0.25F;
        this.stillTicks = this.clientMoved < 0.02D ? this.stillTicks + 1 : 0;
        this.deployO = this.deploy;
        // After more than 30 still ticks the mast rises over 40 ticks; any movement resets the
        // count and lowers it.
        this.deploy = Mth.m_14121_(this.deploy, this.stillTicks > 30 ? 1F : 0F, 0.025F);
        this.spinO = this.spin;
        // AA drum: spins up while firing or loading, winds down otherwise
        boolean spinUp = this.recoil > 0.05F || this.getLoadProgress() > 0.0F && this.spec.weapon() == Weapon.AA_GUN;
        this.spinRate = spinUp ? Math.min(60.0F, this.spinRate + 8.0F) : Math.max(0.0F, this.spinRate - 1.5F);
        this.spin += this.spinRate;

        this.recoilO = this.recoil;
        // kick when the shell leaves the breech
        boolean loaded = this.getLoadedAmmo() != null;
        // The breech going from full to empty is the shot as seen from the client; recoil then
        // falls by 0.08 a tick, about 12 ticks to rest.
        if (this.wasLoaded && !loaded) {
            this.recoil = 1.0F;
        }
        this.wasLoaded = loaded;
        this.recoil = Mth.m_14121_(this.recoil, 0F, 0.08F);

        // step-up: the hull climbs in one tick, the drawn hull eases up instead
        this.stepOffsetO = this.stepOffset;
        double dy = this.m_20186_() - this.f_19855_;
        // A rise between 0.3 and 1.5 blocks in one tick is a step-up: the drawn hull starts that
        // far below and climbs back at 0.12 a tick, so a 1-block step eases up over about 9 ticks.
        if (dy > 0.3D && dy < 1.5D) {
            this.stepOffset -= (float) dy;
        }
        this.stepOffset = Mth.m_14121_(this.stepOffset, 0, 0.12F);

        // carry the local player standing on the hull
        this.carryRiders(new Vec3(this.m_20185_() - this.f_19854_, this.m_20186_() - this.f_19855_,
                this.m_20189_() - this.f_19856_),
                Mth.m_14177_(this.m_146908_() - this.f_19859_), true);

        for (Player p : this.m_9236_().m_6907_()) {
            if (!p.m_7578_()) {
                continue;
            }
            this.ejectLocalPlayer(p);
        }

        // The flag is set before the sound starts so the loop is started only once.
        if (this.getEngineState() != ENGINE_OFF && !this.engineSoundPlaying) {
            this.engineSoundPlaying = true;
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TankEngineSound.start(this));
        }

        // exhaust: more while cranking
        int engine = this.getEngineState();
        // A bound of 1 always yields 0, so cranking smokes every tick; a running engine smokes
        // about one tick in three.
        if (engine != ENGINE_OFF && this.f_19796_.m_188503_(engine == ENGINE_STARTING ? 1 : 3) == 0) {
            // a centred exhaust spreads wider than a side pipe
            HullGeometry g = this.geo();
            // A side pipe has a non-zero left offset and gets a tight 0.25 spread; a centred pipe
            // spreads 0.8.
            double spread = g.exhaustLeft != 0D ? 0.25D : 0.8D;
            Vec3 p = this.hullPoint(-g.exhaustBack, g.exhaustHeight, g.exhaustLeft);
            this.m_9236_().m_7106_(engine == ENGINE_STARTING ? ParticleTypes.f_123755_ : ParticleTypes.f_123762_,
                    p.f_82479_ + (this.f_19796_.m_188500_() - 0.5D) * spread, p.f_82480_,
                    p.f_82481_ + (this.f_19796_.m_188500_() - 0.5D) * spread,
                    0.0D, 0.05D + this.clientMoved * 0.2D, 0.0D);
        }

        // Hard acceleration, with squat over 1.2 degrees, puffs extra smoke about half the time.
        if (engine == ENGINE_RUNNING && this.squat > 1.2F && this.f_19796_.m_188503_(2) == 0) {
            Vec3 p = this.hullPoint(-this.geo().exhaustBack, this.geo().exhaustHeight, this.geo().exhaustLeft);
            this.m_9236_().m_7106_(ParticleTypes.f_123755_, p.f_82479_, p.f_82480_, p.f_82481_,
                    0.0D, 0.08D, 0.0D);
        }

        if (this.partState(TankPart.ENGINE) == TankPart.State.DESTROYED) {
            Vec3 p = this.hullPoint(-this.geo().exhaustBack * 0.8D, this.geo().exhaustHeight,
                    this.geo().exhaustLeft * 0.5D + (this.f_19796_.m_188500_() - 0.5D) * 2.0D);
            this.m_9236_().m_7106_(ParticleTypes.f_123777_, p.f_82479_, p.f_82480_, p.f_82481_,
                    0.0D, 0.07D, 0.0D);
            if (this.f_19796_.m_188503_(4) == 0) {
                this.m_9236_().m_7106_(ParticleTypes.f_123744_, p.f_82479_, p.f_82480_, p.f_82481_,
                        0.0D, 0.03D, 0.0D);
            }
        }

        for (CrewSeat seat : CrewSeat.values()) {
            int i = seat.ordinal();
            this.hatchAnimO[i] = this.hatchAnim[i];
            // Hatches reach fully open or shut in 5 ticks.
            this.hatchAnim[i] = Mth.m_14121_(this.hatchAnim[i], this.isHatchOpen(seat) ? 1.0F : 0.0F, 0.2F);
        }

        // Track dust needs movement over 0.05 blocks on the ground, on about half the ticks, from
        // a random side.
        if (this.clientMoved > 0.05D && this.m_20096_() && this.f_19796_.m_188503_(2) == 0) {
            Vec3 p = this.hullPoint(-this.geo().trackBack, 0.1D,
                    (this.f_19796_.m_188499_() ? 1 : -1) * this.geo().trackSide);
            this.m_9236_().m_7106_(ParticleTypes.f_123759_, p.f_82479_, p.f_82480_, p.f_82481_,
                    0.0D, 0.02D, 0.0D);
        }
    }

    // hull-relative point: forward, up, left of the hull origin
    public Vec3 hullPoint(double forward, double up, double left) {
        // Uses the hull yaw only; the tilt is added separately through tiltLift where needed.
        return offset(this.m_20182_(), this.m_146908_(), forward, up, left);
    }

    // point in the turret's frame, rotated around the turret ring
    public Vec3 turretPoint(double forward, double up, double left) {
        // The client uses the smoothed yaw so parts and riders line up with the drawn turret; the
        // server uses the synced value.
        float turretYaw = this.m_9236_().f_46443_ ? this.turretYawClient : this.getTurretYaw();
        Vec3 pivot = this.hullPoint(this.geo().turretFwd(), 0.0D, 0.0D);
        // Forward is given from the hull origin, so the turret pivot distance is taken off before
        // rotating about the pivot.
        return offset(pivot, this.m_146908_() + turretYaw,
                forward - this.geo().turretFwd(), up, left);
    }

    /**
     * Yaw 0 maps forward to +z and left to +x; yaw 90 maps forward to -x and left to +z.
     */
    private static Vec3 offset(Vec3 origin, float yawDegrees, double forward, double up, double left) {
        float yaw = yawDegrees * (float) (Math.PI / 180D);
        double sin = Mth.m_14031_(yaw);
        double cos = Mth.m_14089_(yaw);
        double x = -sin * forward + cos * left;
        double z = cos * forward + sin * left;
        return new Vec3(origin.f_82479_ + x, origin.f_82480_ + up, origin.f_82481_ + z);
    }

    // direction the main gun points
    public Vec3 gunDirection() {
        // World yaw is hull yaw plus turret yaw, with the synced gun pitch; no tilt is applied.
        return Vec3.m_82498_(this.getGunPitch(), this.m_146908_() + this.getTurretYaw());
    }

    public Vec3 muzzlePosition() {
        // The trunnion sits at gun height above the turret pivot, moved along the turret heading
        // by gunFwd - turretFwd; the barrel then runs barrelLength along the gun direction.
        float turretYaw = (this.m_146908_() + this.getTurretYaw()) * (float) (Math.PI / 180D);
        Vec3 turretFwd = new Vec3(-Mth.m_14031_(turretYaw), 0D, Mth.m_14089_(turretYaw));

        // gun trunnion on the turret, then the barrel along the gun direction
        Vec3 pivot = this.hullPoint(this.geo().turretFwd(), this.geo().gunHeight(), 0D)
                .m_82549_(turretFwd.m_82490_(this.geo().gunFwd() - this.geo().turretFwd()));
        Vec3 muzzle = pivot.m_82549_(this.gunDirection().m_82490_(this.geo().barrelLength()));
        // follow the hull tilt
        return muzzle.m_82520_(0.0D, this.tiltLift(pivot), 0.0D);
    }

    // crew key actions from the client
    public void handleAction(Player player, TankActionPacket.Action action) {
        switch (action) {
            case TOGGLE_HATCH:
                this.toggleHatch(player);
                break;
            case SWITCH_SEAT:
                this.switchSeat(player);
                break;
            case TOGGLE_ENGINE:
                if (this.hasDuty(player, CrewSeat.DRIVER)) {
                    this.toggleEngine(player);
                }
                break;
            case GEAR_UP:
            case GEAR_DOWN:
                if (this.hasDuty(player, CrewSeat.DRIVER)) {
                    this.shift(action == TankActionPacket.Action.GEAR_UP);
                }
                break;
            case FIRE:
                if (this.hasDuty(player, CrewSeat.GUNNER)) {
                    this.fire(player);
                }
                break;
            case LOAD_HELD:
                if (this.hasDuty(player, CrewSeat.LOADER)) {
                    this.loadHeldUntil = this.f_19797_ + HELD_GRACE;
                }
                break;
            case CYCLE_AMMO:
                if (this.hasDuty(player, CrewSeat.LOADER)) {
                    ShellType next = this.getSelectedAmmo();
                    // Steps through the shell types after the current one and stops at the first
                    // the spec racks; if none do, the loop ends back where it started and nothing
                    // changes.
                    for (int i = 0; i < ShellType.values().length; i++) {
                        next = ShellType.byId(next.ordinal() + 1);
                        if (this.spec.fullRack(next) > 0) {
                            break;
                        }
                    }
                    if (next != this.getSelectedAmmo()) {
                        this.f_19804_.m_135381_(SELECTED_AMMO, next.ordinal());
                        // Changing type drops any partial load.
                        this.f_19804_.m_135381_(LOAD_PROGRESS, 0.0F);
                        player.m_5661_(Component.m_237110_("hud.mtccraft.ammo_selected",
                                Component.m_237115_("ammo.mtccraft." + next.id)), true);
                    }
                }
                break;
            case SPOT:
                if (this.hasDuty(player, CrewSeat.COMMANDER)) {
                    this.spot(player);
                }
                break;
            case COAX_HELD:
                // the coax fires while the key is held
                if (this.hasDuty(player, CrewSeat.GUNNER)) {
                    this.coaxHeldUntil = this.f_19797_ + HELD_GRACE;
                }
                break;
        }
    }

    private void stopEngine() {
        // Also clears the crank, so a later start begins from zero.
        this.f_19804_.m_135381_(ENGINE, ENGINE_OFF);
        this.f_19804_.m_135381_(CRANK_PROGRESS, 0.0F);
        this.m_5496_(SoundEvents.f_12311_, 1.5F,
                0.4F);
    }

    // the AI uses the same controls as the crew
    void aiStartEngine() {
        // Goes through toggleEngine with no player, so the same engine and fuel checks apply
        // silently.
        if (this.getEngineState() == ENGINE_OFF) {
            this.toggleEngine(null);
        }
    }

    void aiShift(boolean up) {
        this.shift(up);
    }

    // switch ammo if the spec carries that type and, with supplies, there is some left
    void aiSelectAmmo(ShellType type) {
        // Skips types the spec never carries and, when supplies count, types with an empty rack.
        if (this.getSelectedAmmo() == type || this.spec.fullRack(type) == 0) {
            return;
        }
        if (usesSupplies() && this.getAmmo(type) == 0) {
            return;
        }
        this.f_19804_.m_135381_(SELECTED_AMMO, type.ordinal());
        this.f_19804_.m_135381_(LOAD_PROGRESS, 0.0F);
    }

    void aiFire() {
        if (!this.isArmed()) {
            return;
        }
        // Uses the same fire path as a gunner, with no player, so AI scatter applies.
        this.fire(null);
    }

    // the AI has a target
    public boolean isEngaging() {
        return this.brain != null && this.brain.target() != null;
    }

    // AI coax fire at a point for the next couple of ticks; hunt tightens the laying
    void aiCoax(Vec3 at, boolean hunt) {
        if (!this.hasCoax()) {
            return;
        }
        // The window is two ticks, so the brain has to keep calling this for the coax to keep
        // firing.
        this.coaxHeldUntil = this.f_19797_ + 2;
        this.coaxAim = at;
        this.coaxHunt = hunt;
    }

    // cannon and autocannon hulls carry a coax
    public boolean hasCoax() {
        return this.spec.weapon() == Weapon.CANNON || this.spec.weapon() == Weapon.AUTOCANNON;
    }

    // coax belt: rounds while held, with a pause after each belt
    private void tickCoax() {
        if (!this.hasCoax()) {
            return;
        }
        // The timer counts down even when nobody holds the trigger, so the pause runs out while
        // idle.
        if (this.coaxTimer > 0) {
            --this.coaxTimer;
        }
        if (this.f_19797_ >= this.coaxHeldUntil
                || this.coaxTimer > 0 || !(this.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        // a destroyed turret silences the coax
        if (this.partState(TankPart.TURRET) == TankPart.State.DESTROYED) {
            return;
        }
        Player gunner = this.dutyHolder(CrewSeat.GUNNER);
        // bore-sighted with the main gun; without a gunner the AI aims at its point
        Vec3 gun = this.gunDirection();
        // Rounds start 70% of a barrel length back from the muzzle and 0.25 up, beside the main
        // gun.
        Vec3 from = this.muzzlePosition().m_82546_(gun.m_82490_(this.geo().barrelLength() * 0.7D)).m_82520_(0.0D, 0.25D, 0.0D);
        Vec3 dir = gunner == null && this.coaxAim != null ? this.coaxAim.m_82546_(from).m_82541_() : gun;
        boolean hunt = gunner == null && this.coaxHunt;
        // A player gunner gets 1.2 degrees; the AI gets 1.2 + 0.5 * AI_SPREAD, or 0.7 + 0.3 *
        // AI_SPREAD in point fire, so with AI_SPREAD 2 that is 2.2 against 1.3.
        float spread = gunner != null ? COAX_SPREAD
                : (hunt ? COAX_SPREAD_HUNT : COAX_SPREAD)
                        + Config.AI_SPREAD.get().floatValue() * (hunt ? 0.3F : 0.5F);
        Firearms.traceShot(server, this, gunner != null ? gunner : this, from, dir,
                spread, COAX_RANGE, COAX_DAMAGE);
        server.m_6263_(null, from.f_82479_, from.f_82480_, from.f_82481_,
                SoundEvents.f_11913_, SoundSource.NEUTRAL, 1.6F, 2.0F);
        server.m_8767_(ParticleTypes.f_123744_, from.f_82479_ + dir.f_82479_ * 2.0D,
                from.f_82480_ + dir.f_82480_ * 2.0D, from.f_82481_ + dir.f_82481_ * 2.0D, 2, 0.05D, 0.05D, 0.05D, 0.01D);
        // Only the chosen branch increments coaxShots; in point fire the 10th, 20th and so on
        // round starts a 16-tick pause, else the 6th, 12th and so on start a 30-tick pause.
        this.coaxTimer = hunt ? ++this.coaxShots % COAX_BURST_HUNT == 0
                ? COAX_PAUSE_HUNT : COAX_GAP_HUNT
                : ++this.coaxShots % COAX_BURST == 0
                        ? COAX_PAUSE : COAX_GAP;
    }

    // one step of resupply: fuel, hull, and optionally a round of each short type
    public void resupply(boolean rearm) {
        // Each call adds 1 fuel, 1 health up to max and, when rearming, one round to each rack
        // below its full size; refilling takes many calls.
        this.setFuel(this.getFuel() + 1F);
        if (this.getHealth() < this.getMaxHealth()) {
            this.f_19804_.m_135381_(HEALTH, Math.min(this.getMaxHealth(), this.getHealth() + 1F));
        }
        if (rearm) {
            for (ShellType t : ShellType.values()) {
                if (this.getAmmo(t) < this.spec.fullRack(t)) {
                    this.setAmmo(t, this.getAmmo(t) + 1);
                }
            }
        }
    }

    // the commander marks whatever he looks at within SPOT_RANGE and reveals it to the team
    private void spot(Player commander) {
        if (this.spotCooldown > 0) {
            commander.m_5661_(Component.m_237115_("hud.mtccraft.spot_wait"), true);
            return;
        }
        // The block ray runs first so the entity pick stops at the first solid surface within 300
        // blocks.
        Vec3 eye = commander.m_146892_();
        Vec3 end = eye.m_82549_(commander.m_20252_(1.0F).m_82490_(SPOT_RANGE));
        BlockHitResult block = this.m_9236_().m_45547_(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, commander));
        if (block.m_6662_() != HitResult.Type.MISS) {
            end = block.m_82450_();
        }
        EntityHitResult hit = ProjectileUtil.m_37304_(this.m_9236_(), commander, eye, end,
                new AABB(eye, end).m_82400_(1.0D),
                e -> !this.isSelf(e) && e.m_20202_() != this && e.m_6087_() && !e.m_5833_());
        if (hit == null) {
            commander.m_5661_(Component.m_237115_("hud.mtccraft.spot_nothing"), true);
            return;
        }

        Entity target = hit.m_82443_();
        // A hit on a hull part or on a rider is moved up to the tank itself, so the tank gets the
        // marker and the glow.
        if (target instanceof TankHullPart part) {
            target = part.getParent(); // spot the tank, not one of its parts
        }
        if (target.m_20202_() instanceof TankEntity vehicle) {
            target = vehicle;
        }
        if (target instanceof TankEntity tank) {
            tank.markSpotted();
        }

        // reveal it to the whole team
        if (this.m_9236_() instanceof ServerLevel server) {
            VisionSystem.get(server).reveal(this.getTeamSide(), target, SPOT_TICKS);
        } else if (target instanceof LivingEntity living) {
            living.m_7292_(new MobEffectInstance(MobEffects.f_19619_,
                    SPOT_TICKS, 0, false, false));
        }

        this.f_19804_.m_135381_(SPOTTED, target.m_19879_());
        this.spottedTimer = SPOT_TICKS;
        this.spotCooldown = (int) Math.round(SPOT_COOLDOWN * this.workSlowdown(CrewSeat.COMMANDER));

        Vec3 to = target.m_20182_().m_82546_(this.m_20182_());
        // Bearing is measured clockwise from -z: a target due north reads 0, due east 90, and
        // floorMod keeps it in 0..359.
        int bearing = Math.floorMod(Math.round((float) (Mth.m_14136_(to.f_82479_, -to.f_82481_) * 57.295776F)), 360);
        this.tellCrew(Component.m_237110_("hud.mtccraft.spotted", target.m_5446_(), (int) to.m_82553_(), bearing));
        this.m_5496_(SoundEvents.f_11871_, 0.6F, 0.6F);
    }

    // glow while spotted
    private void markSpotted() {
        // markedTimer counts down in serverTick and clears the glow flag when it reaches zero.
        this.m_146915_(true);
        this.markedTimer = SPOT_TICKS;
    }

    private void fire(@Nullable Player gunner) {
        // A running burst blocks the next shot until its last round leaves.
        if (!this.isArmed() || this.burstLeft > 0) {
            return;
        }
        // a destroyed barrel can't fire
        if (this.partState(TankPart.BARREL) == TankPart.State.DESTROYED) {
            if (gunner != null) {
                gunner.m_5661_(Component.m_237115_("hud.mtccraft.gun_destroyed"), true);
            }
            return;
        }
        ShellType loaded = this.getLoadedAmmo();
        if (loaded == null) {
            if (gunner != null) {
                gunner.m_5661_(Component.m_237115_("hud.mtccraft.not_loaded"), true);
            }
            return;
        }
        // The breech is emptied and the fire tick recorded before branching, so missiles and
        // bursts count as shots too.
        this.f_19804_.m_135381_(LOADED_AMMO, -1);
        this.lastFiredTick = this.m_9236_().m_46467_();

        if (this.spec.missileRound(loaded)) {
            this.launchMissile(gunner);
            return;
        }
        if (this.spec.weapon() != Weapon.CANNON) {
            // burst weapons fire their rounds over the next ticks
            this.burstLeft = this.spec.weapon().burst;
            this.burstAmmo = loaded;
            this.burstGunner = gunner;
            this.burstTimer = 0;
            this.triggerAnim("fire", "fire");
            this.tickBurst(); // the first round leaves this tick
            return;
        }

        Vec3 muzzle = this.muzzlePosition();
        Vec3 dir = this.gunDirection();
        // a damaged barrel and AI gunners scatter the shot
        float spread = (this.partState(TankPart.BARREL) == TankPart.State.DAMAGED ? DAMAGED_BARREL_SPREAD : 0.0F)
                + (gunner == null ? Config.AI_SPREAD.get().floatValue() : 0.0F);
        if (spread > 0) {
            dir = Vec3.m_82498_(this.getGunPitch() + (float) this.f_19796_.m_188583_() * spread,
                    this.m_146908_() + this.getTurretYaw() + (float) this.f_19796_.m_188583_() * spread);
        }
        ShellEntity.fire(this.m_9236_(), this, loaded, muzzle, dir);
        this.triggerAnim("fire", "fire");

        this.m_9236_().m_6263_(null, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_,
                SoundEvents.f_11913_, SoundSource.NEUTRAL, 6.0F, 0.55F);
        this.m_9236_().m_6263_(null, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_,
                SoundEvents.f_11931_, SoundSource.NEUTRAL, 6.0F, 0.5F);

        if (this.m_9236_() instanceof ServerLevel server) {
            // Flash and smoke start 0.8 blocks beyond the muzzle along the fired direction.
            Vec3 ahead = muzzle.m_82549_(dir.m_82490_(0.8D));
            server.m_8767_(ParticleTypes.f_123813_, ahead.f_82479_, ahead.f_82480_, ahead.f_82481_, 2, 0.2D, 0.2D, 0.2D, 0.0D);
            server.m_8767_(ParticleTypes.f_123744_, ahead.f_82479_, ahead.f_82480_, ahead.f_82481_, 25, 0.3D, 0.3D, 0.3D, 0.15D);
            // muzzle smoke
            for (int i = 0; i < 30; ++i) {
                double s = 0.05D + this.f_19796_.m_188500_() * 0.3D;
                server.m_8767_(ParticleTypes.f_123755_, ahead.f_82479_, ahead.f_82480_, ahead.f_82481_, 0,
                        dir.f_82479_ + (this.f_19796_.m_188500_() - 0.5D) * 0.8D,
                        dir.f_82480_ + this.f_19796_.m_188500_() * 0.3D,
                        dir.f_82481_ + (this.f_19796_.m_188500_() - 0.5D) * 0.8D, s);
            }
            // dust kicked up around the hull
            Vec3 ground = this.hullPoint(0.0D, 0.1D, 0.0D);
            server.m_8767_(ParticleTypes.f_123796_, ground.f_82479_, ground.f_82480_, ground.f_82481_, 20, 2.0D, 0.1D, 2.0D, 0.02D);
        }
    }

    // fires the next round of a burst once its gap has passed
    private void tickBurst() {
        // Server only; the timer counts down the gap before the next round.
        if (this.burstLeft <= 0 || !(this.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        if (this.burstTimer > 0) {
            --this.burstTimer;
            return;
        }
        Weapon w = this.spec.weapon();
        --this.burstLeft;
        // The timer is gap - 1 because a tick spent counting down does not fire: a gap of 3 sets
        // 2, counts to 1 and then 0, and the next round leaves on the third tick.
        this.burstTimer = Math.max(0, w.gap - 1);

        Vec3 muzzle = this.muzzlePosition();
        Vec3 dir = this.gunDirection();
        // A gunner that is gone or fails the liveness check makes the round count as AI fire, with
        // half the config spread added.
        boolean ai = this.burstGunner == null || !this.burstGunner.m_6084_();
        float extra = ai ? Config.AI_SPREAD.get().floatValue() * 0.5F : 0.0F;
        if (this.partState(TankPart.BARREL) == TankPart.State.DAMAGED) {
            extra += DAMAGED_BARREL_SPREAD;
        }

        // Bullet weapons trace hits directly with weapon reach based on the spec's sight range;
        // everything else launches a ShellEntity.
        if (w.bullets()) {
            float damage = HMG_DAMAGE + 1.5F * this.spec.tier();
            Entity struck = Firearms.traceShot(server, this, ai ? this : this.burstGunner, muzzle, dir,
                    HMG_SPREAD + extra, w.reach(this.spec.sightRange()), damage);
            if (struck instanceof TankEntity hit) {
                hit.takeGunfire(this, damage * 0.6F);
            }
            server.m_6263_(null, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_,
                    SoundEvents.f_11913_, SoundSource.NEUTRAL, 1.8F, 1.8F);
            server.m_8767_(ParticleTypes.f_123744_, muzzle.f_82479_ + dir.f_82479_ * 0.5D,
                    muzzle.f_82480_ + dir.f_82480_ * 0.5D, muzzle.f_82481_ + dir.f_82481_ * 0.5D, 2,
                    0.05D, 0.05D, 0.05D, 0.01D);
            if (this.burstLeft == 0) {
                this.burstGunner = null;
            }
            return;
        }

        float shapeSpread = switch (w) {
            case AA_GUN -> AA_SPREAD;
            case MLRS -> ROCKET_SPREAD;
            case HOWITZER, MORTAR -> HOWITZER_SPREAD;
            default -> BURST_SPREAD;
        };
        float spread = extra + shapeSpread;
        // Falls back to the main ammo if the burst started without one; speed and gravity come
        // from the weapon when set, else the ammo's speed and 0.02 gravity.
        ShellType ammo = this.burstAmmo != null ? this.burstAmmo : this.mainAmmo();
        Vec3 d = Firearms.scatter(dir, spread, this.f_19796_);
        // Each round deals the spec's gun damage times the weapon's share per round.
        ShellEntity.fireFrom(server, this, ammo, this.spec.gunDamage() * w.roundShare,
                this.spec.tier(), muzzle, d, w.speed > 0 ? w.speed : ammo.speed,
                w.gravity > 0 ? w.gravity : 0.02D);

        // Howitzers and mortars get louder, deeper sound, more smoke and a dust ring around the
        // hull.
        boolean heavy = w == Weapon.HOWITZER || w == Weapon.MORTAR;
        server.m_6263_(null, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_,
                w == Weapon.MLRS ? SoundEvents.f_11932_ : SoundEvents.f_11913_,
                SoundSource.NEUTRAL, heavy ? 6.0F : 2.5F, heavy ? 0.5F : w == Weapon.MLRS ? 0.6F : 1.4F);
        Vec3 ahead = muzzle.m_82549_(d.m_82490_(0.6D));
        server.m_8767_(ParticleTypes.f_123744_, ahead.f_82479_, ahead.f_82480_, ahead.f_82481_,
                heavy ? 20 : 4, 0.1D, 0.1D, 0.1D, 0.05D);
        server.m_8767_(ParticleTypes.f_123755_, ahead.f_82479_, ahead.f_82480_, ahead.f_82481_,
                heavy ? 20 : w == Weapon.MLRS ? 6 : 2, 0.2D, 0.2D, 0.2D, 0.04D);
        if (heavy) {
            // heavy guns kick up dust
            Vec3 ground = this.hullPoint(0, 0.1D, 0);
            server.m_8767_(ParticleTypes.f_123796_, ground.f_82479_, ground.f_82480_, ground.f_82481_,
                    15, 2.0D, 0.1D, 2.0D, 0.02D);
        }
        if (this.burstLeft == 0) {
            this.burstGunner = null;
        }
    }

    private void launchMissile(@Nullable Player gunner) {
        // Every missile is a HEAT round one tier above the hull, at the ATGM speed with no
        // gravity, and guided by this tank after launch.
        if (!(this.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        Vec3 muzzle = this.muzzlePosition();
        Vec3 dir = this.gunDirection();
        // ATGM carriers use their gun damage, gun-launched missiles a tier-based value
        float damage = this.spec.weapon() == Weapon.ATGM
                ? this.spec.gunDamage()
                : TankSpecs.missileDamage(this.spec.tier());
        ShellEntity missile = ShellEntity.fireFrom(server, this, ShellType.HEAT, damage,
                this.spec.tier() + 1, muzzle, dir, Weapon.ATGM.speed, 0D);
        missile.guideBy(this);
        this.triggerAnim("fire", "fire");
        server.m_6263_(null, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_,
                SoundEvents.f_11932_, SoundSource.NEUTRAL, 4.0F, 0.5F);
        server.m_6263_(null, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_,
                SoundEvents.f_11874_, SoundSource.NEUTRAL, 3.0F, 0.6F);
        Vec3 back = muzzle.m_82546_(dir.m_82490_(1.2D));
        server.m_8767_(ParticleTypes.f_123755_, back.f_82479_, back.f_82480_, back.f_82481_, 25, 0.4D, 0.3D, 0.4D, 0.06D);
        server.m_8767_(ParticleTypes.f_123744_, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_, 10, 0.1D, 0.1D, 0.1D, 0.05D);
    }

    // machine-gun fire; main battle tanks shrug it off
    public void takeGunfire(Entity shooter, float amount) {
        // Ignored on the client and on removed or dead hulls.
        if (this.m_9236_().f_46443_ || this.m_213877_() || this.getHealth() <= 0F) {
            return;
        }
        // MBT hulls take no machine-gun damage at all, and their brains aren't alerted by it
        // either.
        if (this.spec.category() == UnitCategory.MBT) {
            return;
        }
        if (this.brain != null) {
            this.brain.onAttacked(shooter);
        }
        if (!this.isSelf(shooter)) {
            this.lastAttacker = shooter;
        }
        this.applyDamage(amount);
    }

    // called from the shell's collision with the entry point and flight direction,
    // so armour face and module can be worked out
    public void takeShellHit(ShellEntity shell, ShellType type, Vec3 velocity, AABB struck) {
        // where the shell's path enters the struck box
        Vec3 start = shell.m_20182_();
        // The shell's path this tick is clipped against the struck box grown by 0.3; with no
        // crossing the shell's own position stands in as the hit point.
        Vec3 hitPos = struck.m_82400_(0.3D)
                .m_82371_(start, start.m_82549_(velocity))
                .orElse(start);

        // which face took it, from where the round came
        float yaw = this.m_146908_() * (float) (Math.PI / 180D);
        Vec3 front = new Vec3(-Mth.m_14031_(yaw), 0.0, Mth.m_14089_(yaw));
        Vec3 from = new Vec3(-velocity.f_82479_, 0.0, -velocity.f_82481_).m_82541_();
        double dot = from.m_82526_(front); // 1 = square frontal, -1 = dead rear
        // from points back toward the shot's origin; a dot over 0.707 means within 45 degrees of
        // the hull's front, so a shell fired straight into the nose reads FRONT.
        ShellType.ArmourFace face = dot > 0.707D ? ShellType.ArmourFace.FRONT
                : dot < -0.707D ? ShellType.ArmourFace.REAR : ShellType.ArmourFace.SIDE;

        float dmg = shell.impactDamage() * type.armourFactor(face);
        // a round of no higher tier can't kill an undamaged hull in one hit
        if (shell.getTier() <= this.spec.tier() && this.getHealth() >= this.getMaxHealth() - 0.5f) {
            dmg = Math.min(dmg, this.getMaxHealth() * 0.9F);
        }

        TankPart part = this.partAt(hitPos, from);

        if (this.brain != null) {
            this.brain.onAttacked(shell.m_19749_());
        }
        if (shell.m_19749_() != null && !this.isSelf(shell.m_19749_())) {
            this.lastAttacker = shell.m_19749_();
        }

        // tell the shooting gunner what he hit
        Player p = shell.m_19749_() instanceof TankEntity shooter
                ? shooter.dutyHolder(CrewSeat.GUNNER) : null;
        if (p != null) {
            Component where = Component.m_237115_(
                    part == null ? "part.mtccraft.hull" : "part.mtccraft." + part.id);
            p.m_5661_(Component.m_237110_("hud.mtccraft.hit_" + face.name().toLowerCase(), (int) dmg, where),
                    true);
        }

        // The module takes damage scaled from the same hull damage before the hull itself is hit.
        if (part != null) {
            this.damagePart(part, moduleDamage(dmg));
        }
        this.applyDamage(dmg);
    }

    // a mine destroys the tracks and takes a chunk of the hull
    public void takeMineHit() {
        // A mine drops the tracks straight to zero and takes 35% of max health, e.g. 105 of 300.
        if (this.m_9236_().f_46443_ || this.m_213877_() || this.getHealth() <= 0F) {
            return;
        }
        this.damagePart(TankPart.TRACKS, TankPart.MAX_HP);
        this.applyDamage(this.getMaxHealth() * 0.35F);
    }

    // small repair: worst module first, else the hull; false if nothing to fix
    public boolean fieldRepair() {
        // Picks the lowest module below full; ties keep the first in TankPart order.
        TankPart worst = null;
        for (TankPart part : TankPart.values()) {
            if (this.getPartHp(part) < TankPart.MAX_HP && (worst == null || this.getPartHp(part) < this.getPartHp(worst))) {
                worst = part;
            }
        }
        if (worst != null) {
            // A module gains 10 points, or the hull 3% of max health once every module is whole.
            this.setPartHp(worst, this.getPartHp(worst) + 10);
        } else if (this.getHealth() < this.getMaxHealth()) {
            this.f_19804_.m_135381_(HEALTH, Math.min(this.getMaxHealth(), this.getHealth() + this.getMaxHealth() * 0.03F));
        } else {
            return false;
        }
        this.m_5496_(SoundEvents.f_11671_, 0.6F, 1.4F);
        return true;
    }

    // hull damage as a share of max health, scaled to module points
    private int moduleDamage(float hullDamage) {
        // Converts hull damage to module points: 25 damage on a 100-health hull gives 25 / 100 *
        // 160 = 40 points, and small hits can round to 0.
        return Math.round(hullDamage / this.getMaxHealth() * 160.0F);
    }

    public void takeBlast(ShellEntity shell, float amount) {
        if (this.m_9236_().f_46443_ || this.m_213877_() || this.getHealth() <= 0F) {
            return;
        }
        if (this.brain != null) {
            this.brain.onAttacked(shell.m_19749_());
        }
        if (shell.m_19749_() != null && !this.isSelf(shell.m_19749_())) {
            this.lastAttacker = shell.m_19749_();
        }
        // blasts go into the tracks, and half into the hull
        this.damagePart(TankPart.TRACKS, moduleDamage(amount * 0.6F));
        this.applyDamage(amount * 0.5F);
    }

    // module at a hit point: turret or barrel above the deck, tracks along the
    // low sides, engine at the rear; null means the hull itself
    @Nullable
    private TankPart partAt(Vec3 hitPos, Vec3 cameFrom) {
        // The hit is converted to hull texels: forward, left and up from the origin.
        float yaw = this.m_146908_() * (float) (Math.PI / 180D);
        Vec3 rel = hitPos.m_82546_(this.m_20182_());
        double fwd = (-Mth.m_14031_(yaw) * rel.f_82479_ + Mth.m_14089_(yaw) * rel.f_82481_) / UNIT;
        double left = (Mth.m_14089_(yaw) * rel.f_82479_ + Mth.m_14031_(yaw) * rel.f_82481_) / UNIT;
        double up = rel.f_82480_ / UNIT;
        HullGeometry g = this.geo();
        double deck = g.deck / UNIT;
        double halfWidth = g.halfWidth / UNIT;

        if (up >= deck) {
            // a shot from in front of the gun may hit the barrel
            float gunYaw = (this.m_146908_() + this.getTurretYaw()) * (float) (Math.PI / 180D);
            Vec3 gunFwd = new Vec3(-Mth.m_14031_(gunYaw), 0D, Mth.m_14089_(gunYaw));
            // A dot over 0.9 puts the shot within about 26 degrees of the gun's forward line; such
            // hits split evenly between barrel and turret.
            boolean facingGun = cameFrom.m_82526_(gunFwd) > 0.9D;
            return facingGun && this.f_19796_.m_188499_() ? TankPart.BARREL : TankPart.TURRET;
        }
        // Below 70% of deck height and in the outer 46% of the half width the tracks take it, so
        // side hits low down land on the tracks before the engine check.
        if (Math.abs(left) >= halfWidth * 0.54D && up < deck * 0.7D) {
            return TankPart.TRACKS;
        }
        // Rear hits beyond 47% of the back length land on the engine; anything else is hull only.
        if (fwd <= -g.back / UNIT * 0.47D) {
            return TankPart.ENGINE;
        }
        return null;
    }

    // damage one module and tell the crew when its state changes
    private void damagePart(TankPart part, int amount) {
        // Zero or negative amounts, such as a small hit rounded to 0 points, change nothing.
        if (amount <= 0) {
            return;
        }
        TankPart.State before = this.partState(part);
        this.setPartHp(part, this.getPartHp(part) - amount);
        TankPart.State after = this.partState(part);
        if (after == before) {
            return;
        }
        Component name = Component.m_237115_("part.mtccraft." + part.id);
        if (after == TankPart.State.DESTROYED) {
            this.tellCrew(Component.m_237110_("hud.mtccraft.part_destroyed", name));
            this.m_5496_(SoundEvents.f_12018_, 2.0F, 0.5F);
            // A newly destroyed engine also shuts a running or starting engine.
            if (part == TankPart.ENGINE && this.getEngineState() != ENGINE_OFF) {
                this.stopEngine();
            }
        } else {
            this.tellCrew(Component.m_237110_("hud.mtccraft.part_damaged", name));
        }
    }

    // wrench repair: the worst module first, the hull once every module is whole
    private void repair(Player player) {
        // Same worst-module rule as fieldRepair but with REPAIR_PART points, or 5% of max health
        // on the hull, and it starts the 20-tick cooldown only when something was repaired.
        TankPart worst = null;
        for (TankPart part : TankPart.values()) {
            if (this.getPartHp(part) < TankPart.MAX_HP && (worst == null || this.getPartHp(part) < this.getPartHp(worst))) {
                worst = part;
            }
        }
        if (worst != null) {
            this.setPartHp(worst, this.getPartHp(worst) + REPAIR_PART);
            player.m_5661_(Component.m_237110_("hud.mtccraft.repaired_part",
                    Component.m_237115_("part.mtccraft." + worst.id), this.getPartHp(worst), TankPart.MAX_HP), true);
        } else if (this.getHealth() < this.getMaxHealth()) {
            this.f_19804_.m_135381_(HEALTH, Math.min(this.getMaxHealth(), this.getHealth() + this.getMaxHealth() * 0.05F));
            player.m_5661_(Component.m_237110_("hud.mtccraft.repaired_hull", (int) this.getHealth()), true);
        } else {
            return; // nothing to repair
        }
        this.repairCooldown = 20;
        this.m_5496_(SoundEvents.f_11671_, 1.0F, 1.2F);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (this.m_6673_(source)) {
            return false;
        }
        // True on the client and for removed or dead hulls, so the caller treats the hit as taken.
        if (this.m_9236_().f_46443_ || this.m_213877_() || this.getHealth() <= 0F) {
            return true;
        }
        // A creative player's direct hit removes the hull only while sneaking; without sneaking it
        // does nothing.
        if (source.m_7639_() instanceof Player p && p.m_150110_().f_35937_
                && source.m_7640_() == p) {
            // a creative player removes the hull with a sneaking punch
            if (!p.m_6144_()) {
                return false;
            }
            this.m_20153_();
            this.m_146870_();
            return true;
        }
        if (this.brain != null) {
            this.brain.onAttacked(source.m_7639_());
        }
        if (source.m_7639_() != null && !this.isSelf(source.m_7639_())) {
            this.lastAttacker = source.m_7639_();
        }
        if (source.m_269533_(DamageTypeTags.f_268415_)) {
            // one explosion hits several boxes: bill it once
            if (source == this.lastBlast) {
                return true;
            }
            this.lastBlast = source;
            this.damagePart(TankPart.TRACKS, moduleDamage(amount * 0.6F));
            this.applyDamage(amount * 0.5F);
            return true;
        }
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            // This type applies its full amount to the hull, with no module damage.
            this.applyDamage(amount);
            return true;
        }
        return false;
    }

    private void applyDamage(float amount) {
        // Health is stored floored at 0, but the unfloored value decides destruction.
        float hp = this.getHealth() - amount;
        this.f_19804_.m_135381_(HEALTH, Math.max(0F, hp));
        if (this.m_9236_() instanceof ServerLevel sl) {
            // Every damaging hit on the server is reported to the match's heat map at the hull's
            // block position and team.
            MatchManager.get(sl).heat().hit(this.m_20183_(), this.getTeamSide(), true);
        }
        if (hp <= 0F) {
            this.destroy();
        } else {
            this.m_5496_(SoundEvents.f_11668_, 2.0F, 0.5F);
        }
    }

    private void destroy() {
        // Runs once: the removed check stops a second call from another hit on the same tick.
        if (!(this.m_9236_() instanceof ServerLevel server) || this.m_213877_()) {
            return;
        }
        Vec3 c = this.m_20182_().m_82520_(0, SCALE * 1.25D, 0);
        // The match manager is told before riders are spilled and the hull is removed.
        MatchManager.get(server).onTankDestroyed(server, this);
        List<SoldierEntity> inside = riders();
        this.m_20153_(); // spill the riders beside the wreck

        for (SoldierEntity rider : inside) {
            // Each spilled soldier takes 4 to 13 damage.
            rider.m_6469_(this.m_269291_().m_269036_(null, null),
                    4 + this.f_19796_.m_188503_(10));
        }

        this.m_146870_();
        // The explosion uses ExplosionInteraction.NONE, so the wreck doesn't break blocks around
        // it.
        server.m_254849_(this, c.f_82479_, c.f_82480_, c.f_82481_, 5.0F, Level.ExplosionInteraction.NONE);
        server.m_8767_(ParticleTypes.f_123812_, c.f_82479_, c.f_82480_, c.f_82481_, 3, 1.0D, 0.5D, 1.0D, 0.0D);
        server.m_8767_(ParticleTypes.f_123756_, c.f_82479_, c.f_82480_, c.f_82481_, 40, 1.5D, 0.5D, 1.5D, 0.0D);
        server.m_8767_(ParticleTypes.f_123778_, c.f_82479_, c.f_82480_, c.f_82481_, 30, 1.0D, 0.5D, 1.0D, 0.02D);
    }

    // shells go into the rack, jerry cans into the tank, the wrench repairs;
    // otherwise a non-sneaking click climbs aboard
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // State only changes on the server; the client returns the same sided result so both agree
        // on the click.
        ItemStack stack = player.m_21120_(hand);
        if (stack.m_41720_() instanceof ShellItem shell) {
            if (!this.m_9236_().f_46443_) {
                // Shells are added without checking the spec's rack size, so hand loading can
                // exceed a full rack.
                this.setAmmo(shell.type, this.getAmmo(shell.type) + 1);
                if (!player.m_150110_().f_35937_) {
                    stack.m_41774_(1);
                }
                this.m_5496_(SoundEvents.f_11677_, 1f, 0.8f);
            }
            return InteractionResult.m_19078_(this.m_9236_().f_46443_);
        }
        if (stack.m_41720_() instanceof JerryCanItem) {
            // A full tank passes on both sides, so the can isn't used up and the click falls
            // through.
            if (this.getFuel() >= 99.5F) {
                return InteractionResult.PASS; // topped off already
            }
            if (!this.m_9236_().f_46443_) {
                this.setFuel(this.getFuel() + JERRY_CAN_FUEL);
                if (!player.m_150110_().f_35937_) {
                    stack.m_41774_(1);
                }
                this.m_5496_(SoundEvents.f_11778_, 1f, 0.7f);
                player.m_5661_(Component.m_237110_("hud.mtccraft.refuelled", Math.round(this.getFuel())), true);
            }
            return InteractionResult.m_19078_(this.m_9236_().f_46443_);
        }
        if (stack.m_41720_() instanceof WrenchItem) {
            // The wrench does nothing while repairCooldown runs, but the click is still consumed.
            if (!this.m_9236_().f_46443_ && this.repairCooldown == 0) {
                this.repair(player);
            }
            return InteractionResult.m_19078_(this.m_9236_().f_46443_);
        }
        // Boarding is refused only when both sides are on different real teams; a NONE team on
        // either side lets anyone in.
        if (!player.m_36341_() && this.m_7310_(player)) {
            TankTeam mine = this.getTeamSide();
            TankTeam theirs = TankTeam.of(player);
            if (mine != TankTeam.NONE && theirs != TankTeam.NONE && mine != theirs) {
                if (!this.m_9236_().f_46443_) {
                    player.m_5661_(Component.m_237115_("hud.mtccraft.enemy_tank"), true);
                }
                return InteractionResult.FAIL;
            }
            if (!this.m_9236_().f_46443_) {
                player.m_20329_(this);
            }
            return InteractionResult.m_19078_(this.m_9236_().f_46443_);
        }
        return InteractionResult.PASS;
    }

    @Override
    protected boolean m_7310_(Entity passenger) {
        // soldiers ride only in carriers, up to eight
        if (passenger instanceof SoldierEntity) {
            return this.isCarrier() && this.riders().size() < TankSpec.CARRIER_CAPACITY;
        }
        int crew = 0;
        for (Entity e : this.m_20197_()) {
            if (!(e instanceof SoldierEntity)) {
                crew++;
            }
        }
        return crew < MAX_CREW;
    }

    @Nullable
    @Override
    public LivingEntity m_6688_() {
        // Whoever holds the driver duty steers; before any stamp, a first passenger that is a
        // player does.
        Player driver = this.dutyHolder(CrewSeat.DRIVER);
        if (driver != null) {
            return driver;
        }
        // no seat stamped yet: fall back to the first passenger if it's a player
        return this.m_146895_() instanceof Player p ? p : null;
    }

    @Override
    protected void m_19956_(Entity passenger, Entity.MoveFunction move) {
        if (!this.m_20363_(passenger)) {
            return;
        }
        // soldiers sit in pairs along the cargo bay
        if (passenger instanceof SoldierEntity s) {
            // Soldiers sit in pairs along the bay, 0.5 blocks apart per row: index 3 is row 1,
            // placed 0.9 blocks behind the origin on the -0.6 side.
            int i = Math.max(0, this.riders().indexOf(s));
            Vec3 p = this.hullPoint(-0.4D - (i / 2) * 0.5D, 0.35D, i % 2 == 0 ? 0.6D : -0.6D);
            move.m_20372_(passenger, p.f_82479_, p.f_82480_ + this.tiltLift(p), p.f_82481_);
            return;
        }
        CrewSeat seat = this.seatOf(passenger);
        if (seat == null) {
            return;
        }
        // Seat texels map to blocks with x negated into left and y negated into forward, z up
        // minus NECK_HEIGHT: a seat at height 20 texels sits at 2.0 - 1.45 = 0.55.
        double[] at = this.geo().seat(seat); // seat position in texels
        double forward = -at[1] * UNIT;
        double left = -at[0] * UNIT;
        double up = at[2] * UNIT - NECK_HEIGHT;
        // Turret seats turn with the turret unless the geometry says all seats are in the hull.
        Vec3 p = seat.onTurret && !this.geo().hullSeats
                ? this.turretPoint(forward, up, left)
                : this.hullPoint(forward, up, left);
        // On the client riders also get the step offset so they rise with the drawn hull, not the
        // collision box.
        double lift = this.tiltLift(p) + (this.m_9236_().f_46443_ ? this.stepOffset : 0D);
        move.m_20372_(passenger, p.f_82479_, p.f_82480_ + lift, p.f_82481_);
    }

    @Override
    public Vec3 m_7688_(LivingEntity passenger) {
        // carried soldiers get off behind the ramp
        if (this.isCarrier() && passenger instanceof SoldierEntity) {
            double across = (this.f_19796_.m_188500_() - 0.5D) * 2.0D;
            double ramp = this.geo().rampBack > 0 ? this.geo().rampBack : this.geo().back;
            for (double back : new double[]{ramp + 0.8D, ramp + 2.0D}) {
                Vec3 at = this.hullPoint(-back, 0.0D, across);
                Vec3 safe = DismountHelper.m_38441_(passenger.m_6095_(), this.m_9236_(),
                        BlockPos.m_274446_(at), true);
                if (safe != null) {
                    return safe;
                }
            }
        }
        // Everyone else tries beside each track first, then behind and in front, and takes the
        // first spot DismountHelper accepts.
        double side = this.geo().trackSide() + 1.6D;
        double[][] spots = {{0.0D, side}, {0.0D, -side},
                {-this.geo().trackBack() - 1.5D, 0.0D}, {this.geo().trackBack() + 1.5D, 0.0D}};
        for (double[] s : spots) {
            Vec3 at = this.hullPoint(s[0], 0.0D, s[1]);
            Vec3 safe = DismountHelper.m_38441_(passenger.m_6095_(), this.m_9236_(),
                    BlockPos.m_274446_(at), true);
            if (safe != null) {
                return safe;
            }
        }
        return super.m_7688_(passenger);
    }

    @Override
    public Component m_5446_() {
        // A claimed hull shows in its team colour, prefixed with [AI] when the brain drives.
        Component name = Component.m_237113_(this.spec.name());
        TankTeam team = this.getTeamSide();
        if (team == TankTeam.NONE) {
            return name;
        }
        return Component.m_237113_(this.isAi() ? "[AI] " : "").m_7220_(name).m_130940_(team.chat);
    }

    @Override
    public float m_278726_() {
        return 4.2F;
    }

    @Override
    public boolean m_6087_() {
        return !this.m_213877_();
    }

    @Override
    public boolean m_5829_() {
        return true;
    }

    @Override
    public boolean m_7337_(Entity other) {
        // other tanks' hull parts don't block us; their turret parts do
        if (other instanceof TankHullPart part
                && (part.getParent() != this && !part.onTurret)) {
            return false;
        }
        return other.m_5829_() && !this.isSelf(other) && !this.m_20365_(other);
    }

    // AI hulls push apart from overlapping tanks, modelled as segments along each hull
    private void tickSeparation() {
        // Each hull is reduced to a centre line from near its back to near its front; overlapping
        // tanks push this one away from the closest point on the other's line.
        HullGeometry g = this.geo();
        Vec3 a0 = this.hullPoint(-(g.back - 0.3D), 0.0D, 0.0D);
        Vec3 a1 = this.hullPoint(g.front - 0.4D, 0.0D, 0.0D);
        double reach = g.length() + 2.0D * g.halfWidth;
        Vec3 push = Vec3.f_82478_;
        for (TankEntity other : this.m_9236_().m_6443_(TankEntity.class,
                this.m_20191_().m_82377_(reach, 3.0D, reach), tank -> tank != this && tank.m_6084_())) {
            HullGeometry og = other.geo();
            Vec3 b0 = other.hullPoint(-(og.back - 0.3D), 0.0D, 0.0D);
            Vec3 b1 = other.hullPoint(og.front - 0.4D, 0.0D, 0.0D);
            Vec3[] pq = closestPoints(a0, a1, b0, b1);
            Vec3 apart = new Vec3(pq[0].f_82479_ - pq[1].f_82479_, 0.0D, pq[0].f_82481_ - pq[1].f_82481_);
            double d = apart.m_82553_();
            double overlap = g.halfWidth + og.halfWidth - 0.2D - d;
            // a hull sitting on top of another gets pushed off harder
            boolean onTop = this.m_20186_() > other.m_20186_() + 0.8D && overlap > 0.0D;
            if (overlap <= 0.0D) {
                continue;
            }
            // Crossing lines give no direction, so centre to centre is used, and an exact stack
            // falls back to +x.
            if (d < 1e-3D) {
                apart = this.m_20182_().m_82546_(other.m_20182_()).m_82542_(1, 0, 1);
            }
            if (apart.m_82556_() < 1e-6D) {
                apart = new Vec3(1, 0, 0); // same spot: pick a direction
            }
            push = push.m_82549_(apart.m_82541_().m_82490_(Math.min(onTop ? 0.35D : 0.12D, overlap * 0.5D)));
        }
        if (push.m_82556_() > 1e-6D) {
            // The sum of all pushes is applied as one collision-checked move.
            this.m_6478_(MoverType.SELF, push);
        }
    }

    // closest points between two segments, in the XZ plane
    private static Vec3[] closestPoints(Vec3 aStart, Vec3 aEnd, Vec3 bStart, Vec3 bEnd) {
        // Standard closest points between two segments, flattened to XZ; the result holds the
        // point on a, then the point on b, both at y 0.
        double ux = aEnd.f_82479_ - aStart.f_82479_, uz = aEnd.f_82481_ - aStart.f_82481_;
        double vx = bEnd.f_82479_ - bStart.f_82479_, vz = bEnd.f_82481_ - bStart.f_82481_;
        double wx = aStart.f_82479_ - bStart.f_82479_, wz = aStart.f_82481_ - bStart.f_82481_;
        double a = ux * ux + uz * uz, b = ux * vx + uz * vz, c = vx * vx + vz * vz;
        double d = ux * wx + uz * wz, e = vx * wx + vz * wz, den = a * c - b * b;
        // Parallel segments (den near 0) start from s = 0; t is then solved for s and, if it falls
        // outside 0..1, clamped and s re-solved.
        double s = den < 1e-9D ? 0.0D : Mth.m_14008_((b * e - c * d) / den, 0.0D, 1.0D);
        double t = c < 1e-9D ? 0.0D : (b * s + e) / c;
        if (t < 0.0D) {
            t = 0.0D;
            s = a < 1e-9D ? 0.0D : Mth.m_14008_(-d / a, 0.0D, 1.0D);
        } else if (t > 1.0D) {
            t = 1.0D;
            s = a < 1e-9D ? 0.0D : Mth.m_14008_((b - d) / a, 0.0D, 1.0D);
        }
        return new Vec3[]{new Vec3(aStart.f_82479_ + ux * s, 0.0D, aStart.f_82481_ + uz * s),
                new Vec3(bStart.f_82479_ + vx * t, 0.0D, bStart.f_82481_ + vz * t)};
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public void m_7601_(BlockState state, Vec3 multiplier) {
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public ItemStack m_142340_() {
        // Picking the hull gives the spawner item for its spec.
        return new ItemStack(ModItems.spawnerFor(this.spec));
    }

    @Override
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        // interpolate toward server positions over ten ticks
        this.lerpX = x;
        this.lerpY = y;
        this.lerpZ = z;
        this.lerpYRot = yRot;
        this.lerpSteps = 10;
    }

    private void tickLerp() {
        if (this.m_6109_()) {
            // the controlling side owns the position
            this.lerpSteps = 0;
            this.m_217006_(this.m_20185_(), this.m_20186_(), this.m_20189_());
        }
        if (this.lerpSteps > 0) {
            // Each step covers the remaining gap divided by the steps left, so 1 block away moves
            // 0.1 a tick and arrives in 10 ticks.
            double x = this.m_20185_() + (this.lerpX - this.m_20185_()) / this.lerpSteps;
            double y = this.m_20186_() + (this.lerpY - this.m_20186_()) / this.lerpSteps;
            double z = this.m_20189_() + (this.lerpZ - this.m_20189_()) / this.lerpSteps;
            this.m_146922_(this.m_146908_() + (float) Mth.m_14175_(this.lerpYRot - this.m_146908_()) / this.lerpSteps);
            --this.lerpSteps;
            this.m_6034_(x, y, z);
            this.m_19915_(this.m_146908_(), this.m_146909_());
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128359_("Spec", this.spec.id());
        if (this.owner != null) {
            tag.m_128362_("Owner", this.owner);
        }
        tag.m_128350_("Health", this.getHealth());
        tag.m_128350_("TurretYaw", this.getTurretYaw());
        tag.m_128405_("Selected", this.f_19804_.m_135370_(SELECTED_AMMO));
        tag.m_128405_("Loaded", this.f_19804_.m_135370_(LOADED_AMMO));
        for (ShellType t : ShellType.values()) {
            tag.m_128405_("Ammo_" + t.id, this.getAmmo(t));
        }
        tag.m_128405_("Hatches", this.f_19804_.m_135370_(HATCHES));
        for (TankPart p : TankPart.values()) {
            tag.m_128405_("Part_" + p.id, this.getPartHp(p));
        }
        tag.m_128350_("Fuel", this.getFuel());
        tag.m_128405_("Gear", this.f_19804_.m_135370_(GEAR));
        tag.m_128405_("Team", this.f_19804_.m_135370_(TEAM));
        tag.m_128379_("AI", this.isAi());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // setSpec runs first and refills the racks and health; the saved values below then
        // overwrite whatever the tag holds.
        this.setSpec(TankSpecs.byId(tag.m_128461_("Spec")));
        this.owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;

        if (tag.m_128441_("Health")) {
            this.f_19804_.m_135381_(HEALTH, tag.m_128457_("Health"));
        }
        this.f_19804_.m_135381_(TURRET_YAW, tag.m_128457_("TurretYaw"));
        // don't reselect ammo this spec doesn't carry
        if (this.spec.fullRack(ShellType.byId(tag.m_128451_("Selected"))) > 0) {
            this.f_19804_.m_135381_(SELECTED_AMMO, tag.m_128451_("Selected"));
        }
        if (tag.m_128441_("Loaded")) {
            this.f_19804_.m_135381_(LOADED_AMMO, tag.m_128451_("Loaded"));
        }
        if (tag.m_128441_("Hatches")) {
            this.f_19804_.m_135381_(HATCHES, tag.m_128451_("Hatches"));
        }
        for (ShellType t : ShellType.values()) {
            if (tag.m_128441_("Ammo_" + t.id)) {
                this.setAmmo(t, tag.m_128451_("Ammo_" + t.id));
            }
        }
        for (TankPart p : TankPart.values()) {
            if (tag.m_128441_("Part_" + p.id)) {
                this.setPartHp(p, tag.m_128451_("Part_" + p.id));
            }
        }
        if (tag.m_128441_("Fuel")) {
            this.setFuel(tag.m_128457_("Fuel"));
        }
        if (tag.m_128441_("Gear")) {
            this.f_19804_.m_135381_(GEAR, tag.m_128451_("Gear"));
        }
        // The team is read before the AI flag so the recreated brain joins the saved team.
        if (tag.m_128441_("Team")) {
            this.setTeamSide(TankTeam.byId(tag.m_128451_("Team")));
        }
        if (tag.m_128471_("AI")) {
            this.makeAi(this.getTeamSide()); // recreate the brain
        }
        // spotted glow doesn't survive a reload
        this.m_146915_(false);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The base controller blends over 5 ticks; driving plays at clientMoved / 0.2 speed,
        // capped at 2, so 0.1 blocks a tick plays at half speed, and a running engine at rest
        // idles.
        controllers.add(new AnimationController<>(this, "base", 5, state -> {
            if (this.clientMoved > 0.02D) {
                state.getController().setAnimationSpeed(Math.min(2.0D, this.clientMoved / 0.2D));
                return state.setAndContinue(DRIVE);
            }
            state.getController().setAnimationSpeed(1.0D);
            if (this.getEngineState() != ENGINE_OFF) {
                return state.setAndContinue(IDLE);
            }
            return PlayState.STOP;
        }));
        // The fire controller stops on its own and plays FIRE only when triggered.
        controllers.add(new AnimationController<>(this, "fire", 0, state -> PlayState.STOP)
                .triggerableAnim("fire", FIRE));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
