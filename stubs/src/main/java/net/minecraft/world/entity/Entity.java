// Stand-in for net.minecraft.world.entity.Entity: position, rotation, motion, box collision, riding, synched data, NBT and removal.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.Team;
import net.minecraftforge.entity.PartEntity;

public abstract class Entity {
    /** ENTITY_COUNTER: the source of entity ids. */
    public static final AtomicInteger f_19843_ = new AtomicInteger();

    protected static final int FLAG_SHIFT_KEY_DOWN = 1;
    protected static final int FLAG_INVISIBLE = 5;
    protected static final int FLAG_GLOWING = 6;
    protected static final EntityDataAccessor<Byte> DATA_SHARED_FLAGS_ID =
            SynchedEntityData.m_135353_(Entity.class, EntityDataSerializers.f_135027_);
    protected static final EntityDataAccessor<Boolean> DATA_NO_GRAVITY =
            SynchedEntityData.m_135353_(Entity.class, EntityDataSerializers.f_135035_);
    protected static final EntityDataAccessor<Pose> DATA_POSE =
            SynchedEntityData.m_135353_(Entity.class, EntityDataSerializers.POSE);

    private static final double COLLISION_EPSILON = 1.0E-7;

    private final EntityType<?> type;
    private int id = f_19843_.incrementAndGet();
    /** blocksBuilding: blocks may not be placed inside this entity. */
    public boolean f_19850_;
    private List<Entity> passengers = Collections.emptyList();
    protected int boardingCooldown;
    @Nullable
    private Entity vehicle;
    private Level level;
    /** xo, yo, zo: the position at the start of the tick. */
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    private Vec3 position = Vec3.f_82478_;
    private BlockPos blockPosition = BlockPos.f_121853_;
    private ChunkPos chunkPosition = new ChunkPos(0, 0);
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot;
    private float xRot;
    /** yRotO, xRotO: the rotation at the start of the tick. */
    public float f_19859_;
    public float f_19860_;
    private AABB bb;
    private boolean onGround;
    /** horizontalCollision, verticalCollision (set by move). */
    public boolean f_19862_;
    public boolean f_19863_;
    public boolean verticalCollisionBelow;
    /** hurtMarked: the motion changed by a hit and must be sent to clients. */
    public boolean f_19864_;
    protected Vec3 stuckSpeedMultiplier = Vec3.f_82478_;
    @Nullable
    private RemovalReason removalReason;
    /** fallDistance */
    public float f_19789_;
    /** xOld, yOld, zOld: the position at the start of the tick, for rendering. */
    public double f_19790_;
    public double f_19791_;
    public double f_19792_;
    /** noPhysics: moves straight through blocks. */
    public boolean f_19794_;
    /** random */
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    /** tickCount */
    public int f_19797_;
    protected boolean wasTouchingWater;
    /** invulnerableTime: ticks of damage immunity after a hit. */
    public int f_19802_;
    protected boolean firstTick = true;
    /** entityData */
    protected final SynchedEntityData f_19804_;
    /** hasImpulse: the motion changed and must be sent to clients. */
    public boolean f_19812_;
    private EntityDimensions dimensions;
    private float eyeHeight;
    protected UUID uuid;
    private boolean invulnerable;
    private boolean hasGlowingTag;
    private float maxUpStep;
    @Nullable
    private CompoundTag persistentData;
    private boolean inLevel;
    private double packetX;
    private double packetY;
    private double packetZ;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.m_20680_();
        this.uuid = new UUID(f_19796_.m_188505_() & ~0xF000L | 0x4000L,
                f_19796_.m_188505_() & 0x3FFFFFFFFFFFFFFFL | 0x8000000000000000L);
        this.f_19804_ = new SynchedEntityData(this);
        // Only three base fields are defined here; Minecraft's Entity also defines air supply,
        // custom name, silence and frozen ticks.
        this.f_19804_.m_135372_(DATA_SHARED_FLAGS_ID, (byte) 0);
        this.f_19804_.m_135372_(DATA_NO_GRAVITY, false);
        this.f_19804_.m_135372_(DATA_POSE, Pose.STANDING);
        this.m_8097_();
        this.m_6034_(0.0, 0.0, 0.0);
        this.eyeHeight = m_6380_(Pose.STANDING, this.dimensions);
    }

    // ---- identity ------------------------------------------------------------------------------

    /** getId */
    public int m_19879_() {
        return id;
    }

    /** setId */
    public void m_20234_(int id) {
        this.id = id;
    }

    /** getUUID */
    public UUID m_20148_() {
        return uuid;
    }

    /** setUUID */
    public void m_20084_(UUID uuid) {
        this.uuid = uuid;
    }

    /** getStringUUID */
    public String m_20149_() {
        return uuid.toString();
    }

    /** getType */
    public EntityType<?> m_6095_() {
        return type;
    }

    /** level */
    public Level m_9236_() {
        return level;
    }

    /** setLevel: moves the entity's home to another level (dimension change). */
    protected void setLevel(Level level) {
        this.level = level;
    }

    /** damageSources: the level's damage source factory. */
    public DamageSources m_269291_() {
        return level.m_269111_();
    }

    /** is(Entity): the same entity (multipart parts answer for their parent). */
    public boolean m_7306_(Entity entity) {
        return this == entity;
    }

    /** Forge: getPersistentData, a tag kept with the entity for mods. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    /** Forge: isMultipartEntity */
    public boolean isMultipartEntity() {
        return false;
    }

    /** Forge: getParts, for a multipart entity. */
    @Nullable
    public PartEntity<?>[] getParts() {
        return null;
    }

    // ---- synched data --------------------------------------------------------------------------

    /** defineSynchedData: each entity class defines its synched fields here. */
    protected abstract void m_8097_();

    /** getEntityData */
    public SynchedEntityData m_20088_() {
        return f_19804_;
    }

    /** onSyncedDataUpdated: a synched value changed (on either side). */
    public void m_7350_(EntityDataAccessor<?> key) {
        if (DATA_POSE.equals(key)) {
            m_6210_();
        }
    }

    protected boolean getSharedFlag(int flag) {
        return (f_19804_.m_135370_(DATA_SHARED_FLAGS_ID) & 1 << flag) != 0;
    }

    protected void setSharedFlag(int flag, boolean set) {
        byte b = f_19804_.m_135370_(DATA_SHARED_FLAGS_ID);
        f_19804_.m_135381_(DATA_SHARED_FLAGS_ID, (byte) (set ? b | 1 << flag : b & ~(1 << flag)));
    }

    /** isShiftKeyDown */
    public boolean m_6144_() {
        return getSharedFlag(FLAG_SHIFT_KEY_DOWN);
    }

    /** setShiftKeyDown */
    public void m_20260_(boolean down) {
        setSharedFlag(FLAG_SHIFT_KEY_DOWN, down);
    }

    /** isInvisible */
    public boolean m_20145_() {
        return getSharedFlag(FLAG_INVISIBLE);
    }

    /** setInvisible */
    public void m_6842_(boolean invisible) {
        setSharedFlag(FLAG_INVISIBLE, invisible);
    }

    /** setGlowingTag */
    public void m_146915_(boolean glowing) {
        this.hasGlowingTag = glowing;
        setSharedFlag(FLAG_GLOWING, m_142038_());
    }

    /** isCurrentlyGlowing: the client reads the synched flag, the server the tag. */
    public boolean m_142038_() {
        return level.f_46443_ ? getSharedFlag(FLAG_GLOWING) : hasGlowingTag;
    }

    /** isNoGravity */
    public boolean m_20068_() {
        return f_19804_.m_135370_(DATA_NO_GRAVITY);
    }

    /** setNoGravity */
    public void m_20242_(boolean noGravity) {
        f_19804_.m_135381_(DATA_NO_GRAVITY, noGravity);
    }

    /** getPose */
    public Pose m_20089_() {
        return f_19804_.m_135370_(DATA_POSE);
    }

    /** setPose */
    public void m_20124_(Pose pose) {
        f_19804_.m_135381_(DATA_POSE, pose);
    }

    /** isCrouching */
    public boolean m_6047_() {
        return m_20089_() == Pose.CROUCHING;
    }

    // ---- size ----------------------------------------------------------------------------------

    /** getDimensions: the hitbox for a pose (the type's size by default). */
    public EntityDimensions m_6972_(Pose pose) {
        return type.m_20680_();
    }

    /** getEyeHeight(pose, dimensions) */
    protected float m_6380_(Pose pose, EntityDimensions dimensions) {
        return dimensions.f_20378_ * 0.85F;
    }

    /** refreshDimensions: re-reads the size for the current pose and rebuilds the box. */
    public void m_6210_() {
        Pose pose = m_20089_();
        EntityDimensions dims = m_6972_(pose);
        // A null size keeps the old one; Minecraft also moves a grown entity out of blocks on the
        // server.
        if (dims == null) {
            return;
        }
        this.dimensions = dims;
        this.eyeHeight = m_6380_(pose, dims);
        reapplyPosition();
    }

    /** getBbWidth */
    public float m_20205_() {
        return dimensions.f_20377_;
    }

    /** getBbHeight */
    public float m_20206_() {
        return dimensions.f_20378_;
    }

    /** getEyeY */
    public double m_20188_() {
        return position.f_82480_ + eyeHeight;
    }

    /** getEyePosition */
    public Vec3 m_146892_() {
        return new Vec3(m_20185_(), m_20188_(), m_20189_());
    }

    /** getBoundingBox */
    public AABB m_20191_() {
        return bb;
    }

    /** setBoundingBox */
    public void m_20011_(AABB box) {
        this.bb = box;
    }

    /** makeBoundingBox: the box of the current size at the current position. */
    protected AABB m_142242_() {
        return dimensions.m_20393_(position);
    }

    /** getBoundingBoxForCulling */
    public AABB m_6921_() {
        return m_20191_();
    }

    /** shouldRenderAtSqrDistance */
    public boolean m_6783_(double distSq) {
        double size = averageEdge();
        if (Double.isNaN(size)) {
            size = 1.0;
        }
        // No view scale here; Minecraft also multiplies by the entity view scale setting.
        size *= 64.0;
        return distSq < size * size;
    }

    private double averageEdge() {
        AABB b = m_20191_();
        return ((b.f_82291_ - b.f_82288_) + (b.f_82292_ - b.f_82289_) + (b.f_82293_ - b.f_82290_)) / 3.0;
    }

    /** getNameTagOffsetY */
    public float m_278726_() {
        return m_20206_() + 0.5F;
    }

    // ---- position and rotation -----------------------------------------------------------------

    /** position */
    public Vec3 m_20182_() {
        return position;
    }

    /** getX */
    public double m_20185_() {
        return position.f_82479_;
    }

    /** getY */
    public double m_20186_() {
        return position.f_82480_;
    }

    /** getZ */
    public double m_20189_() {
        return position.f_82481_;
    }

    /** blockPosition */
    public BlockPos m_20183_() {
        return blockPosition;
    }

    /** getBlockX */
    public int m_146903_() {
        return blockPosition.m_123341_();
    }

    /** getBlockY */
    public int m_146904_() {
        return blockPosition.m_123342_();
    }

    /** getBlockZ */
    public int m_146907_() {
        return blockPosition.m_123343_();
    }

    /** chunkPosition */
    public ChunkPos m_146902_() {
        return chunkPosition;
    }

    /** setPosRaw: moves the position without touching the box. */
    public final void m_20343_(double x, double y, double z) {
        if (position.f_82479_ != x || position.f_82480_ != y || position.f_82481_ != z) {
            this.position = new Vec3(x, y, z);
            int bx = Mth.m_14107_(x);
            int by = Mth.m_14107_(y);
            int bz = Mth.m_14107_(z);
            if (bx != blockPosition.m_123341_() || by != blockPosition.m_123342_() || bz != blockPosition.m_123343_()) {
                this.blockPosition = new BlockPos(bx, by, bz);
                // Only fields change here; Minecraft also tells the level's entity storage that
                // the entity moved.
                if (chunkPosition.f_45578_ != bx >> 4 || chunkPosition.f_45579_ != bz >> 4) {
                    this.chunkPosition = new ChunkPos(blockPosition);
                }
            }
        }
    }

    /** setPos: moves the entity and its box. */
    public void m_6034_(double x, double y, double z) {
        m_20343_(x, y, z);
        m_20011_(m_142242_());
    }

    protected void reapplyPosition() {
        m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
    }

    /** getYRot */
    public float m_146908_() {
        return yRot;
    }

    /** setYRot (non-finite values are refused) */
    public void m_146922_(float yRot) {
        if (Float.isFinite(yRot)) {
            this.yRot = yRot;
        }
    }

    /** getXRot */
    public float m_146909_() {
        return xRot;
    }

    /** setXRot (non-finite values are refused) */
    public void m_146926_(float xRot) {
        if (Float.isFinite(xRot)) {
            this.xRot = xRot;
        }
    }

    /** setRot */
    protected void m_19915_(float yRot, float xRot) {
        m_146922_(yRot % 360.0F);
        m_146926_(xRot % 360.0F);
    }

    /** getYHeadRot (entities without a head face their body's way) */
    public float m_6080_() {
        return 0.0F;
    }

    /** setYHeadRot */
    public void m_5616_(float yHeadRot) {
    }

    /** getViewYRot */
    public float m_5675_(float partialTick) {
        return partialTick == 1.0F ? m_146908_() : Mth.m_14179_(partialTick, f_19859_, m_146908_());
    }

    /** getViewXRot */
    public float m_5686_(float partialTick) {
        return partialTick == 1.0F ? m_146909_() : Mth.m_14179_(partialTick, f_19860_, m_146909_());
    }

    /** getViewVector: the unit vector the entity looks along. */
    public Vec3 m_20252_(float partialTick) {
        return calculateViewVector(m_5686_(partialTick), m_5675_(partialTick));
    }

    protected static Vec3 calculateViewVector(float xRot, float yRot) {
        float pitch = xRot * ((float) Math.PI / 180F);
        float yaw = -yRot * ((float) Math.PI / 180F);
        float cosYaw = (float) Math.cos(yaw);
        float sinYaw = (float) Math.sin(yaw);
        float cosPitch = (float) Math.cos(pitch);
        float sinPitch = (float) Math.sin(pitch);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    /** moveTo: position and rotation at once, as a fresh start (old values too). */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_20343_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
        setOldPosAndRot();
        reapplyPosition();
    }

    /** absMoveTo: position and rotation, keeping the old values. */
    public void m_19890_(double x, double y, double z, float yRot, float xRot) {
        // Old values stay here; Minecraft's absMoveTo resets them, clamps pitch to -90..90 and X
        // and Z to ±30,000,000.
        m_6034_(x, y, z);
        m_19915_(yRot, xRot);
    }

    /** teleportTo: moves there and carries the passengers along. */
    public void m_6021_(double x, double y, double z) {
        // Runs on either side here; Minecraft's base teleportTo does nothing outside a server
        // level.
        m_7678_(x, y, z, m_146908_(), m_146909_());
        f_19789_ = 0.0F;
        for (Entity p : m_20197_()) {
            m_7332_(p);
        }
    }

    /** dismountTo */
    public void m_6038_(double x, double y, double z) {
        m_6021_(x, y, z);
    }

    /** lerpTo: the host's position update; plain entities take it at once. */
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        m_6034_(x, y, z);
        m_19915_(yRot, xRot);
    }

    /** syncPacketPositionCodec: the base the network's position deltas count from. */
    public void m_217006_(double x, double y, double z) {
        this.packetX = x;
        this.packetY = y;
        this.packetZ = z;
    }

    /** setOldPosAndRot: the start-of-tick values render interpolation reads. */
    public void setOldPosAndRot() {
        double x = m_20185_();
        double y = m_20186_();
        double z = m_20189_();
        this.f_19854_ = x;
        this.f_19855_ = y;
        this.f_19856_ = z;
        this.f_19790_ = x;
        this.f_19791_ = y;
        this.f_19792_ = z;
        this.f_19859_ = m_146908_();
        this.f_19860_ = m_146909_();
    }

    /** distanceTo */
    public float m_20270_(Entity other) {
        return (float) Math.sqrt(m_20280_(other));
    }

    /** distanceToSqr(Entity) */
    public double m_20280_(Entity other) {
        return m_20238_(other.m_20182_());
    }

    /** distanceToSqr(Vec3) */
    public double m_20238_(Vec3 p) {
        double dx = m_20185_() - p.f_82479_;
        double dy = m_20186_() - p.f_82480_;
        double dz = m_20189_() - p.f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    // ---- motion and collision ------------------------------------------------------------------

    /** getDeltaMovement */
    public Vec3 m_20184_() {
        return deltaMovement;
    }

    /** setDeltaMovement(Vec3) */
    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    /** setDeltaMovement(x, y, z) */
    public void m_20334_(double x, double y, double z) {
        m_20256_(new Vec3(x, y, z));
    }

    /** push(x, y, z): adds to the motion. */
    public void m_5997_(double x, double y, double z) {
        m_20256_(m_20184_().m_82520_(x, y, z));
        this.f_19812_ = true;
    }

    /** push(Entity): two overlapping entities shove each other apart. */
    public void m_7334_(Entity other) {
        if (m_20365_(other) || other.f_19794_ || this.f_19794_) {
            return;
        }
        double dx = other.m_20185_() - m_20185_();
        double dz = other.m_20189_() - m_20189_();
        double max = Math.max(Math.abs(dx), Math.abs(dz));
        if (max >= 0.01) {
            max = Math.sqrt(max);
            dx /= max;
            dz /= max;
            double f = Math.min(1.0, 1.0 / max);
            dx *= f * 0.05;
            dz *= f * 0.05;
            if (!m_20160_() && m_6094_()) {
                m_5997_(-dx, 0.0, -dz);
            }
            if (!other.m_20160_() && other.m_6094_()) {
                other.m_5997_(dx, 0.0, dz);
            }
        }
    }

    /** onGround */
    public boolean m_20096_() {
        return onGround;
    }

    /** setOnGround */
    public void m_6853_(boolean onGround) {
        this.onGround = onGround;
    }

    /** maxUpStep: how high a move may step up. */
    public float m_274421_() {
        return maxUpStep;
    }

    /** setMaxUpStep */
    public void m_274367_(float step) {
        this.maxUpStep = step;
    }

    /** makeStuckInBlock: slows the next move (cobwebs and the like). */
    public void m_7601_(BlockState state, Vec3 multiplier) {
        this.f_19789_ = 0.0F;
        this.stuckSpeedMultiplier = multiplier;
    }

    /**
     * move: moves the box by the motion, axis by axis (Y, then X, then Z) against block collision
     * boxes and the boxes of entities this one collides with, stepping up by maxUpStep where that
     * gets further; sets onGround and the collision flags.
     */
    public void m_6478_(MoverType moverType, Vec3 movement) {
        if (f_19794_) {
            m_6034_(m_20185_() + movement.f_82479_, m_20186_() + movement.f_82480_, m_20189_() + movement.f_82481_);
            return;
        }
        if (stuckSpeedMultiplier.m_82556_() > 1.0E-7) {
            movement = new Vec3(movement.f_82479_ * stuckSpeedMultiplier.f_82479_,
                    movement.f_82480_ * stuckSpeedMultiplier.f_82480_,
                    movement.f_82481_ * stuckSpeedMultiplier.f_82481_);
            stuckSpeedMultiplier = Vec3.f_82478_;
            m_20256_(Vec3.f_82478_);
        }
        Vec3 allowed = collide(movement);
        if (allowed.m_82556_() > 1.0E-7) {
            m_6034_(m_20185_() + allowed.f_82479_, m_20186_() + allowed.f_82480_, m_20189_() + allowed.f_82481_);
        }
        boolean xCollided = Math.abs(movement.f_82479_ - allowed.f_82479_) >= 1.0E-5;
        boolean zCollided = Math.abs(movement.f_82481_ - allowed.f_82481_) >= 1.0E-5;
        this.f_19862_ = xCollided || zCollided;
        this.f_19863_ = movement.f_82480_ != allowed.f_82480_;
        this.verticalCollisionBelow = f_19863_ && movement.f_82480_ < 0.0;
        this.onGround = verticalCollisionBelow;
        checkFallDamage(allowed.f_82480_, onGround);
        if (f_19862_) {
            Vec3 v = m_20184_();
            m_20334_(xCollided ? 0.0 : v.f_82479_, v.f_82480_, zCollided ? 0.0 : v.f_82481_);
        }
        if (f_19863_) {
            Vec3 v = m_20184_();
            // Vertical motion always stops here; in Minecraft the block landed on decides, so
            // slime blocks bounce.
            m_20334_(v.f_82479_, 0.0, v.f_82481_);
        }
        // No block speed factor here; Minecraft then slows motion on soul sand and honey.
        checkInsideBlocks();
    }

    /** The part of the movement the surroundings allow, with step-up. */
    private Vec3 collide(Vec3 movement) {
        AABB box = m_20191_();
        float step = m_274421_();
        AABB region = box.m_82369_(movement);
        if (step > 0.0F) {
            region = region.m_82363_(0.0, step, 0.0);
        }
        // No world border here; Minecraft also collides with the world border's shape.
        List<AABB> obstacles = collisionBoxes(region);
        Vec3 v = movement.m_82556_() == 0.0 ? movement : collideBoundingBox(movement, box, obstacles);
        boolean xCollided = movement.f_82479_ != v.f_82479_;
        boolean zCollided = movement.f_82481_ != v.f_82481_;
        boolean landed = movement.f_82480_ != v.f_82480_ && movement.f_82480_ < 0.0;
        if (step > 0.0F && (landed || onGround) && (xCollided || zCollided)) {
            Vec3 stepped = collideBoundingBox(new Vec3(movement.f_82479_, step, movement.f_82481_), box, obstacles);
            Vec3 up = collideBoundingBox(new Vec3(0.0, step, 0.0),
                    box.m_82363_(movement.f_82479_, 0.0, movement.f_82481_), obstacles);
            if (up.f_82480_ < step) {
                Vec3 across = collideBoundingBox(new Vec3(movement.f_82479_, 0.0, movement.f_82481_),
                        box.m_82386_(up.f_82479_, up.f_82480_, up.f_82481_), obstacles).m_82549_(up);
                if (across.m_165925_() > stepped.m_165925_()) {
                    stepped = across;
                }
            }
            if (stepped.m_165925_() > v.m_165925_()) {
                Vec3 down = collideBoundingBox(new Vec3(0.0, -stepped.f_82480_ + movement.f_82480_, 0.0),
                        box.m_82386_(stepped.f_82479_, stepped.f_82480_, stepped.f_82481_), obstacles);
                return stepped.m_82549_(down);
            }
        }
        return v;
    }

    /** Block collision boxes and the boxes of entities this one collides with, in the region. */
    private List<AABB> collisionBoxes(AABB region) {
        List<AABB> out = new ArrayList<>();
        for (VoxelShape shape : level.m_186434_(this, region)) {
            out.addAll(shape.m_83299_());
        }
        for (Entity e : level.m_6249_(this, region.m_82400_(COLLISION_EPSILON), e -> !e.m_5833_() && m_7337_(e))) {
            out.add(e.m_20191_());
        }
        return out;
    }

    /** Moves the box Y first, then X, then Z, each as far as the obstacles allow. */
    private static Vec3 collideBoundingBox(Vec3 movement, AABB box, List<AABB> obstacles) {
        double dy = movement.f_82480_;
        double dx = movement.f_82479_;
        double dz = movement.f_82481_;
        if (dy != 0.0) {
            dy = collideAxis(1, box, obstacles, dy);
            box = box.m_82386_(0.0, dy, 0.0);
        }
        // X always moves before Z here; Minecraft moves the larger of the two first, which can
        // change where a corner stops the box.
        if (dx != 0.0) {
            dx = collideAxis(0, box, obstacles, dx);
            box = box.m_82386_(dx, 0.0, 0.0);
        }
        if (dz != 0.0) {
            dz = collideAxis(2, box, obstacles, dz);
        }
        return new Vec3(dx, dy, dz);
    }

    /** How far the box may move along one axis (0 x, 1 y, 2 z) before touching an obstacle. */
    private static double collideAxis(int axis, AABB box, List<AABB> obstacles, double d) {
        for (AABB o : obstacles) {
            if (Math.abs(d) < COLLISION_EPSILON) {
                return 0.0;
            }
            if (!overlapsOther(axis, box, o)) {
                continue;
            }
            double boxMin = min(box, axis);
            double boxMax = max(box, axis);
            if (d > 0.0 && min(o, axis) >= boxMax - COLLISION_EPSILON) {
                d = Math.min(d, min(o, axis) - boxMax);
            } else if (d < 0.0 && max(o, axis) <= boxMin + COLLISION_EPSILON) {
                d = Math.max(d, max(o, axis) - boxMin);
            }
        }
        return d;
    }

    /** Overlap on the two axes other than the given one. */
    private static boolean overlapsOther(int axis, AABB a, AABB b) {
        for (int other = 0; other < 3; other++) {
            if (other != axis && !(max(b, other) > min(a, other) + COLLISION_EPSILON
                    && min(b, other) < max(a, other) - COLLISION_EPSILON)) {
                return false;
            }
        }
        return true;
    }

    private static double min(AABB b, int axis) {
        return axis == 0 ? b.f_82288_ : axis == 1 ? b.f_82289_ : b.f_82290_;
    }

    private static double max(AABB b, int axis) {
        return axis == 0 ? b.f_82291_ : axis == 1 ? b.f_82292_ : b.f_82293_;
    }

    /** Counts the fall while airborne; on landing causes fall damage and clears it. */
    protected void checkFallDamage(double dy, boolean onGround) {
        if (onGround) {
            if (f_19789_ > 0.0F) {
                // The block landed on is not asked here; in Minecraft Block.fallOn deals this, so
                // hay bales soften it.
                m_142535_(f_19789_, 1.0F, m_269291_().fall());
            }
            f_19789_ = 0.0F;
        } else if (dy < 0.0) {
            f_19789_ -= (float) dy;
        }
    }

    /** causeFallDamage: plain entities pass it on to their passengers and take none. */
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        for (Entity p : m_20197_()) {
            p.m_142535_(distance, multiplier, source);
        }
        return false;
    }

    /** Tells each block the box is inside (Block.entityInside: mines, cobwebs...). */
    protected void checkInsideBlocks() {
        AABB box = m_20191_();
        int x0 = Mth.m_14107_(box.f_82288_ + 1.0E-7);
        int y0 = Mth.m_14107_(box.f_82289_ + 1.0E-7);
        int z0 = Mth.m_14107_(box.f_82290_ + 1.0E-7);
        int x1 = Mth.m_14107_(box.f_82291_ - 1.0E-7);
        int y1 = Mth.m_14107_(box.f_82292_ - 1.0E-7);
        int z1 = Mth.m_14107_(box.f_82293_ - 1.0E-7);
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    if (m_213877_()) {
                        return;
                    }
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.m_8055_(pos);
                    if (!state.m_60795_()) {
                        state.m_60734_().m_7892_(state, level, pos, this);
                    }
                }
            }
        }
    }

    /** isInWater: some fluid overlaps the box. */
    public boolean m_20069_() {
        return wasTouchingWater;
    }

    protected void updateInWaterState() {
        AABB box = m_20191_().m_82406_(0.001);
        boolean touching = false;
        for (BlockPos pos : BlockPos.m_121976_(Mth.m_14107_(box.f_82288_), Mth.m_14107_(box.f_82289_),
                Mth.m_14107_(box.f_82290_), Mth.m_14107_(box.f_82291_), Mth.m_14107_(box.f_82292_),
                Mth.m_14107_(box.f_82293_))) {
            // Any fluid counts here, lava too, and no current pushes; Minecraft checks water only
            // and applies its flow.
            if (!level.m_6425_(pos).m_76178_()) {
                touching = true;
                break;
            }
        }
        if (touching) {
            f_19789_ = 0.0F;
        }
        this.wasTouchingWater = touching;
    }

    /** isInWall: the eyes are inside a block's collision box. */
    public boolean m_5830_() {
        if (f_19794_) {
            return false;
        }
        float w = dimensions.f_20377_ * 0.8F;
        Vec3 eye = m_146892_();
        AABB eyeBox = new AABB(eye.f_82479_ - w / 2, eye.f_82480_ - 5.0E-7, eye.f_82481_ - w / 2,
                eye.f_82479_ + w / 2, eye.f_82480_ + 5.0E-7, eye.f_82481_ + w / 2);
        for (BlockPos pos : BlockPos.m_121976_(Mth.m_14107_(eyeBox.f_82288_), Mth.m_14107_(eyeBox.f_82289_),
                Mth.m_14107_(eyeBox.f_82290_), Mth.m_14107_(eyeBox.f_82291_), Mth.m_14107_(eyeBox.f_82292_),
                Mth.m_14107_(eyeBox.f_82293_))) {
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_()) {
                continue;
            }
            // No suffocation test here; Minecraft skips blocks that do not suffocate, such as
            // glass.
            VoxelShape shape = state.m_60812_(level, pos);
            if (shape.m_83281_()) {
                continue;
            }
            for (AABB b : shape.m_83216_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()).m_83299_()) {
                if (b.m_82381_(eyeBox)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** canBeCollidedWith: a solid body others collide with (boats, tanks). */
    public boolean m_5829_() {
        return false;
    }

    /** canCollideWith: collides with the other's box when it is solid and not in the same vehicle. */
    public boolean m_7337_(Entity other) {
        return other.m_5829_() && !m_20365_(other);
    }

    /** isPushable */
    public boolean m_6094_() {
        return false;
    }

    /** isPickable: can be hit by rays (aim, projectiles). */
    public boolean m_6087_() {
        return false;
    }

    // ---- ticking -------------------------------------------------------------------------------

    /**
     * The level's tick of a top-level entity: old values, tickCount, the entity's tick, then
     * its passengers' ride ticks, each placed by this vehicle.
     */
    public void tickInLevel() {
        setOldPosAndRot();
        f_19797_++;
        m_8119_();
        for (Entity passenger : m_20197_()) {
            tickPassenger(passenger);
        }
    }

    private void tickPassenger(Entity passenger) {
        if (passenger.m_213877_() || passenger.m_20202_() != this) {
            passenger.m_8127_();
            return;
        }
        passenger.setOldPosAndRot();
        passenger.f_19797_++;
        passenger.m_6083_();
        for (Entity p : passenger.m_20197_()) {
            passenger.tickPassenger(p);
        }
    }

    /** Called by the level once the entity is stored in it (Forge onAddedToWorld). */
    public void onAddedToLevel() {
        this.inLevel = true;
    }

    /** Whether the entity is stored in its level. */
    public boolean isAddedToLevel() {
        return inLevel;
    }

    /** tick */
    public void m_8119_() {
        m_6075_();
    }

    /** baseTick: riding upkeep, water state, the fall out of the world. */
    public void m_6075_() {
        if (vehicle != null && vehicle.m_213877_()) {
            m_8127_();
        }
        if (boardingCooldown > 0) {
            boardingCooldown--;
        }
        this.f_19859_ = m_146908_();
        this.f_19860_ = m_146909_();
        // No fire, lava, portal or freezing upkeep here; Minecraft's baseTick also runs those.
        updateInWaterState();
        if (m_20186_() < level.m_141937_() - 64) {
            m_6088_();
        }
        this.firstTick = false;
    }

    /** onBelowWorld */
    protected void m_6088_() {
        m_146870_();
    }

    /** rideTick: a passenger's tick, then its place on the vehicle. */
    public void m_6083_() {
        m_20256_(Vec3.f_82478_);
        m_8119_();
        if (m_20159_()) {
            m_20202_().m_7332_(this);
        }
    }

    /** isControlledByLocalInstance: this side moves the entity (a local player driver, else the server). */
    public boolean m_6109_() {
        LivingEntity controller = m_6688_();
        if (controller instanceof Player p) {
            return p.m_7578_();
        }
        return isEffectiveAi();
    }

    /** isEffectiveAi: the server runs this entity's logic. */
    public boolean isEffectiveAi() {
        return !level.f_46443_;
    }

    // ---- riding --------------------------------------------------------------------------------

    /** getPassengers */
    public List<Entity> m_20197_() {
        return passengers;
    }

    /** getFirstPassenger */
    @Nullable
    public Entity m_146895_() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    /** hasPassenger */
    public boolean m_20363_(Entity entity) {
        return passengers.contains(entity);
    }

    /** isVehicle */
    public boolean m_20160_() {
        return !passengers.isEmpty();
    }

    /** getVehicle */
    @Nullable
    public Entity m_20202_() {
        return vehicle;
    }

    /** isPassenger */
    public boolean m_20159_() {
        return vehicle != null;
    }

    /** getRootVehicle */
    public Entity m_20201_() {
        Entity e = this;
        while (e.m_20159_()) {
            e = e.m_20202_();
        }
        return e;
    }

    /** isPassengerOfSameVehicle */
    public boolean m_20365_(Entity other) {
        return m_20201_() == other.m_20201_();
    }

    /** getControllingPassenger */
    @Nullable
    public LivingEntity m_6688_() {
        return null;
    }

    /** startRiding */
    public boolean m_20329_(Entity vehicle) {
        return startRiding(vehicle, false);
    }

    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this.vehicle || vehicle == this) {
            return false;
        }
        for (Entity e = vehicle; e.vehicle != null; e = e.vehicle) {
            if (e.vehicle == this) {
                return false;
            }
        }
        if (!force && (!canRide(vehicle) || !vehicle.m_7310_(this))) {
            return false;
        }
        if (m_20159_()) {
            m_8127_();
        }
        m_20124_(Pose.STANDING);
        this.vehicle = vehicle;
        vehicle.m_20348_(this);
        return true;
    }

    /** canRide: not while sneaking, nor right after getting off. */
    protected boolean canRide(Entity vehicle) {
        return !m_6144_() && boardingCooldown <= 0;
    }

    /** canAddPassenger: one passenger by default. */
    protected boolean m_7310_(Entity passenger) {
        return passengers.isEmpty();
    }

    /** addPassenger: a player goes first when the first seat holds no player. */
    protected void m_20348_(Entity passenger) {
        if (passenger.m_20202_() != this) {
            throw new IllegalStateException("Use x.startRiding(y), not y.addPassenger(x)");
        }
        List<Entity> list = new ArrayList<>(passengers);
        if (!level.f_46443_ && passenger instanceof Player && !(m_146895_() instanceof Player)) {
            list.add(0, passenger);
        } else {
            list.add(passenger);
        }
        this.passengers = Collections.unmodifiableList(list);
    }

    /** removePassenger */
    protected void m_20351_(Entity passenger) {
        if (passenger.m_20202_() == this) {
            throw new IllegalStateException("Use x.stopRiding(y), not y.removePassenger(x)");
        }
        List<Entity> list = new ArrayList<>(passengers);
        list.remove(passenger);
        this.passengers = list.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(list);
        passenger.boardingCooldown = 60;
    }

    /** stopRiding */
    public void m_8127_() {
        removeVehicle();
    }

    /** removeVehicle */
    public void removeVehicle() {
        if (vehicle != null) {
            Entity old = vehicle;
            this.vehicle = null;
            old.m_20351_(this);
        }
    }

    /** ejectPassengers */
    public void m_20153_() {
        List<Entity> list = new ArrayList<>(passengers);
        for (int i = list.size() - 1; i >= 0; i--) {
            list.get(i).m_8127_();
        }
    }

    /** positionRider: places the passenger on this vehicle. */
    public void m_7332_(Entity passenger) {
        m_19956_(passenger, Entity::m_6034_);
    }

    /** positionRider(passenger, move): above the vehicle by the riding offsets. */
    protected void m_19956_(Entity passenger, MoveFunction move) {
        if (m_20363_(passenger)) {
            double y = m_20186_() + m_6048_() + passenger.m_6049_();
            move.m_20372_(passenger, m_20185_(), y, m_20189_());
        }
    }

    /** getPassengersRidingOffset */
    public double m_6048_() {
        return m_20206_() * 0.75;
    }

    /** getMyRidingOffset */
    public double m_6049_() {
        return 0.0;
    }

    /** getDismountLocationForPassenger: on top of this entity. */
    public Vec3 m_7688_(LivingEntity passenger) {
        return new Vec3(m_20185_(), m_20191_().f_82292_, m_20189_());
    }

    // ---- damage and interaction ----------------------------------------------------------------

    /** hurt: plain entities take no damage. */
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source)) {
            return false;
        }
        markHurt();
        return false;
    }

    protected void markHurt() {
        this.f_19864_ = true;
    }

    /** isInvulnerableTo */
    public boolean m_6673_(DamageSource source) {
        return m_213877_() || invulnerable && !source.m_269533_(DamageTypeTags.f_268738_) && !source.m_269014_();
    }

    /** interact: what a right-click with a hand does. */
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** getPickResult: the item a pick-block gives, or null. */
    @Nullable
    public ItemStack m_142340_() {
        return null;
    }

    /** isAlive */
    public boolean m_6084_() {
        return !m_213877_();
    }

    /** isSpectator */
    public boolean m_5833_() {
        return false;
    }

    /** playSound: at the entity, heard by everyone near. */
    public void m_5496_(SoundEvent sound, float volume, float pitch) {
        // No silence check here; Minecraft plays nothing for a silent entity.
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), sound, m_5720_(), volume, pitch);
    }

    /** getSoundSource */
    public SoundSource m_5720_() {
        return SoundSource.NEUTRAL;
    }

    // ---- names and teams -----------------------------------------------------------------------

    /** getName */
    public Component m_7755_() {
        return type.m_20676_();
    }

    /** getDisplayName: the name, coloured by the team. */
    public Component m_5446_() {
        MutableComponent name = m_7755_().m_6881_();
        Team team = m_5647_();
        // Only the team colour is applied here; Minecraft also adds the team prefix and suffix and
        // a hover event.
        if (team != null && team.m_7414_() != null && team.m_7414_().m_126665_() != null) {
            name = name.m_130940_(team.m_7414_());
        }
        return name;
    }

    /** getScoreboardName: the UUID for entities, the name for players. */
    public String m_6302_() {
        return m_20149_();
    }

    /** getTeam: the scoreboard team this entity belongs to, or null. */
    @Nullable
    public Team m_5647_() {
        return Scoreboard.forLevel(level).m_83500_(m_6302_());
    }

    // ---- removal -------------------------------------------------------------------------------

    /** isRemoved */
    public boolean m_213877_() {
        return removalReason != null;
    }

    /** getRemovalReason */
    @Nullable
    public RemovalReason m_146911_() {
        return removalReason;
    }

    /** kill */
    public void m_6074_() {
        m_142687_(RemovalReason.KILLED);
    }

    /** discard */
    public void m_146870_() {
        m_142687_(RemovalReason.DISCARDED);
    }

    /** remove */
    public void m_142687_(RemovalReason reason) {
        m_142467_(reason);
    }

    /**
     * setRemoved: records the reason, gets off the vehicle (when destroyed), drops the
     * passengers and takes the entity out of its level.
     */
    public void m_142467_(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
        }
        // The reason passed in decides here; Minecraft tests the first reason stored, which can
        // differ on a second call.
        if (reason.m_146965_()) {
            m_8127_();
        }
        for (Entity p : new ArrayList<>(m_20197_())) {
            p.m_8127_();
        }
        if (inLevel) {
            inLevel = false;
            level.removeEntityInternal(this);
        }
    }

    /** unsetRemoved: the entity is live again (moved between levels). */
    public void m_146912_() {
        this.removalReason = null;
    }

    /** shouldBeSaved */
    public boolean m_142391_() {
        if (removalReason != null && !removalReason.m_146966_()) {
            return false;
        }
        // A vehicle carrying exactly one player is still saved here; Minecraft leaves it out.
        return !m_20159_();
    }

    // ---- NBT -----------------------------------------------------------------------------------

    /** saveWithoutId: position, motion, rotation, flags, UUID, Forge data, then the entity's own data. */
    public CompoundTag m_20240_(CompoundTag tag) {
        // For a passenger this keeps its own X and Z with the vehicle's Y; Minecraft saves the
        // vehicle's X and Z with the passenger's own Y.
        Vec3 pos = vehicle != null ? new Vec3(m_20185_(), vehicle.m_20186_(), m_20189_()) : position;
        // Pos, Motion and Rotation are compounds here; Minecraft writes number lists, so the
        // layouts differ.
        tag.m_128365_("Pos", vec(pos.f_82479_, pos.f_82480_, pos.f_82481_));
        Vec3 v = m_20184_();
        tag.m_128365_("Motion", vec(v.f_82479_, v.f_82480_, v.f_82481_));
        CompoundTag rot = new CompoundTag();
        rot.m_128350_("Yaw", m_146908_());
        rot.m_128350_("Pitch", m_146909_());
        tag.m_128365_("Rotation", rot);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128362_("UUID", uuid);
        if (hasGlowingTag) {
            tag.m_128379_("Glowing", true);
        }
        if (m_20068_()) {
            tag.m_128379_("NoGravity", true);
        }
        if (persistentData != null) {
            tag.m_128365_("ForgeData", persistentData.m_6426_());
        }
        m_7380_(tag);
        return tag;
    }

    private static CompoundTag vec(double x, double y, double z) {
        CompoundTag t = new CompoundTag();
        t.m_128347_("X", x);
        t.m_128347_("Y", y);
        t.m_128347_("Z", z);
        return t;
    }

    /** load: the reverse of saveWithoutId. */
    public void m_20258_(CompoundTag tag) {
        CompoundTag pos = tag.m_128469_("Pos");
        CompoundTag motion = tag.m_128469_("Motion");
        CompoundTag rot = tag.m_128469_("Rotation");
        m_20334_(clampMotion(motion.m_128459_("X")), clampMotion(motion.m_128459_("Y")),
                clampMotion(motion.m_128459_("Z")));
        // No range clamp here; Minecraft limits X and Z to ±30,000,000 and Y to ±20,000,000 on
        // load.
        m_20343_(pos.m_128459_("X"), pos.m_128459_("Y"), pos.m_128459_("Z"));
        m_146922_(rot.m_128457_("Yaw"));
        m_146926_(rot.m_128457_("Pitch"));
        setOldPosAndRot();
        m_5616_(m_146908_());
        f_19789_ = tag.m_128457_("FallDistance");
        onGround = tag.m_128471_("OnGround");
        invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) {
            uuid = tag.m_128342_("UUID");
        }
        reapplyPosition();
        m_146915_(tag.m_128471_("Glowing"));
        m_20242_(tag.m_128471_("NoGravity"));
        if (tag.m_128441_("ForgeData")) {
            persistentData = tag.m_128469_("ForgeData").m_6426_();
        }
        m_7378_(tag);
    }

    private static double clampMotion(double v) {
        return Math.abs(v) > 10.0 ? 0.0 : v;
    }

    /** readAdditionalSaveData: the entity's own fields. */
    protected abstract void m_7378_(CompoundTag tag);

    /** addAdditionalSaveData: the entity's own fields. */
    protected abstract void m_7380_(CompoundTag tag);

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + type.m_147048_() + " id=" + id + ", "
                + String.format("x=%.2f, y=%.2f, z=%.2f", m_20185_(), m_20186_(), m_20189_())
                + (removalReason != null ? ", removed=" + removalReason : "") + "]";
    }

    /** Sets a passenger's position (positionRider's move step). */
    @FunctionalInterface
    public interface MoveFunction {
        void m_20372_(Entity entity, double x, double y, double z);
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        /** shouldDestroy */
        public boolean m_146965_() {
            return destroy;
        }

        /** shouldSave */
        public boolean m_146966_() {
            return save;
        }
    }
}
