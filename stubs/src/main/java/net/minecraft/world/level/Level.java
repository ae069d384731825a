// Stand-in for net.minecraft.world.level.Level: blocks through chunks, the entity store and its queries, explosions and effects.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

public abstract class Level implements LevelAccessor {
    private static final ResourceKey<Registry<Level>> DIMENSION =
            ResourceKey.m_135788_(new ResourceLocation("minecraft", "dimension"));
    /** OVERWORLD */
    public static final ResourceKey<Level> f_46428_ =
            ResourceKey.m_135785_(DIMENSION, new ResourceLocation("minecraft", "overworld"));

    /** Lowest y and number of rows of every level (the overworld's -64..319). */
    public static final int MIN_Y = -64;
    public static final int HEIGHT = 384;
    private static final int MAX_XZ = 30_000_000;

    /** isClientSide */
    public final boolean f_46443_;
    /** random */
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    private final ResourceKey<Level> dimension;
    /** Game time in ticks. */
    protected long gameTime;

    private final List<Entity> entities = new ArrayList<>();
    private final Int2ObjectMap<Entity> entitiesById = new Int2ObjectOpenHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final List<Player> players = new ArrayList<>();
    private final List<Entity> multipart = new ArrayList<>();
    @Nullable
    private DamageSources damageSources;

    /** Counts of the effects that are recorded but not simulated. */
    public int soundsPlayed, particlesAdded, levelEvents, blockProgressUpdates;

    protected Level(boolean isClientSide, ResourceKey<Level> dimension) {
        this.f_46443_ = isClientSide;
        this.dimension = dimension;
    }

    // ---- identity and time ---------------------------------------------------------------------

    /** dimension */
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    /** getGameTime */
    public long m_46467_() {
        return gameTime;
    }

    /** getServer: null on the client. */
    @Nullable
    public MinecraftServer m_7654_() {
        return null;
    }

    /** registryAccess */
    public RegistryAccess m_9598_() {
        return RegistryAccess.shared();
    }

    /** getScoreboard: the run's one scoreboard. */
    public Scoreboard m_6188_() {
        return Scoreboard.forLevel(this);
    }

    /** damageSources: one per level. */
    public DamageSources m_269111_() {
        if (damageSources == null) {
            damageSources = new DamageSources(this);
        }
        return damageSources;
    }

    /**
     * Every level gets the same fixed range here, nether included, where Minecraft reads height
     * and lowest y from the level's dimension type.
     */
    @Override
    public int m_141928_() {
        return HEIGHT;
    }

    @Override
    public int m_141937_() {
        return MIN_Y;
    }

    /** getSeaLevel */
    public int m_5736_() {
        return 63;
    }

    // ---- chunks and blocks ---------------------------------------------------------------------

    /** getChunkSource */
    public abstract ChunkSource m_7726_();

    /** getChunk(x, z): the chunk, loading or generating it. */
    public LevelChunk m_6325_(int x, int z) {
        return m_7726_().getChunk(x, z, true);
    }

    /** getChunkAt(pos) */
    public LevelChunk m_46865_(BlockPos pos) {
        return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /** hasChunkAt: whether the chunk holding pos is loaded. */
    public boolean m_46805_(BlockPos pos) {
        return m_7726_().m_5563_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /** isInWorldBounds */
    public boolean m_46739_(BlockPos pos) {
        return !isOutsideBuildHeight(pos.m_123342_()) && inXZ(pos.m_123341_(), pos.m_123343_());
    }

    private static boolean inXZ(int x, int z) {
        return x >= -MAX_XZ && z >= -MAX_XZ && x < MAX_XZ && z < MAX_XZ;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        if (!m_46739_(pos)) {
            return Blocks.f_50016_.m_49966_();
        }
        LevelChunk chunk = m_46865_(pos);
        return chunk == null ? Blocks.f_50016_.m_49966_() : chunk.m_8055_(pos);
    }

    @Nullable
    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        if (!m_46739_(pos)) {
            return null;
        }
        LevelChunk chunk = m_46865_(pos);
        return chunk == null ? null : chunk.m_7702_(pos);
    }

    /**
     * getHeight(type, x, z): the first free y above the column's top block of that heightmap. The
     * stand-in loads chunks on any read (it has no player chunk loading), so this loads too.
     */
    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        if (!inXZ(x, z)) {
            return m_5736_() + 1;
        }
        LevelChunk chunk = m_6325_(x >> 4, z >> 4);
        return chunk == null ? m_141937_() : chunk.m_5885_(type, x & 15, z & 15) + 1;
    }

    /** setBlock(pos, state, flags) with the host's 512 levels of neighbour-shape recursion. */
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    /**
     * setBlock: writes through the chunk (block hooks, block entities, heightmaps); unless flag 16
     * is set, the six neighbours then get updateShape and are replaced (or destroyed) when their
     * shape answer differs.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (!m_46739_(pos)) {
            return false;
        }
        LevelChunk chunk = m_46865_(pos);
        if (chunk == null) {
            return false;
        }
        BlockPos at = pos.m_7949_();
        BlockState old = chunk.setBlockState(at, state, (flags & 64) != 0);
        if (old == null) {
            return false;
        }
        // Flag 1 triggers no neighborChanged calls in this stub, unlike Minecraft, which notifies
        // the neighbours when it is set; only the shape updates below run.
        if ((flags & 16) == 0 && recursionLeft > 0) {
            BlockState now = m_8055_(at);
            int neighbourFlags = flags & ~(1 | 32);
            for (Direction d : Direction.values()) {
                BlockPos n = at.m_121945_(d);
                BlockState ns = m_8055_(n);
                if (ns.m_60795_()) {
                    continue;
                }
                BlockState updated = ns.m_60734_().m_7417_(ns, d.m_122424_(), now, this, n, at);
                if (updated != ns) {
                    if (updated.m_60795_()) {
                        destroyBlock(n, (neighbourFlags & 32) == 0, null, recursionLeft - 1);
                    } else {
                        setBlock(n, updated, neighbourFlags, recursionLeft - 1);
                    }
                }
            }
        }
        return true;
    }

    /** removeBlock: replaces the block by air (or by its fluid's source block, not modelled: air). */
    public boolean m_7471_(BlockPos pos, boolean moving) {
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3 | (moving ? 64 : 0));
    }

    /** destroyBlock(pos, drop) */
    public boolean m_46961_(BlockPos pos, boolean drop) {
        return m_46953_(pos, drop, null);
    }

    /** destroyBlock(pos, drop, breaker): the block becomes air; item drops are not modelled. */
    public boolean m_46953_(BlockPos pos, boolean drop, @Nullable Entity breaker) {
        return destroyBlock(pos, drop, breaker, 512);
    }

    private boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity breaker, int recursionLeft) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) {
            return false;
        }
        levelEvents++;
        return setBlock(pos, Blocks.f_50016_.m_49966_(), 3, recursionLeft);
    }

    /**
     * getBlockCollisions: the collision shapes, moved to their block positions, of every block
     * whose shape overlaps the box.
     */
    public Iterable<VoxelShape> m_186434_(@Nullable Entity entity, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        int x0 = Mth.m_14107_(box.f_82288_ - 1.0E-7) - 1;
        int x1 = Mth.m_14107_(box.f_82291_ + 1.0E-7) + 1;
        int y0 = Mth.m_14107_(box.f_82289_ - 1.0E-7) - 1;
        int y1 = Mth.m_14107_(box.f_82292_ + 1.0E-7) + 1;
        int z0 = Mth.m_14107_(box.f_82290_ - 1.0E-7) - 1;
        int z1 = Mth.m_14107_(box.f_82293_ + 1.0E-7) + 1;
        y0 = Math.max(y0, m_141937_());
        y1 = Math.min(y1, m_151558_() - 1);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int y = y0; y <= y1; y++) {
                    BlockState state = m_8055_(pos.m_122178_(x, y, z));
                    if (state.m_60795_()) {
                        continue;
                    }
                    // The entity is ignored here: each block answers its plain collision shape,
                    // where Minecraft asks with the entity's collision context.
                    VoxelShape shape = state.m_60812_(this, pos);
                    if (shape.m_83281_()) {
                        continue;
                    }
                    VoxelShape moved = shape.m_83216_(x, y, z);
                    for (AABB b : moved.m_83299_()) {
                        if (b.m_82381_(box)) {
                            out.add(moved);
                            break;
                        }
                    }
                }
            }
        }
        return out;
    }

    /**
     * noCollision(entity, box): no block collision box and no solid entity (one the entity
     * collides with; without an entity, any that can be collided with) overlaps the box.
     */
    public boolean m_45756_(@Nullable Entity entity, AABB box) {
        if (m_186434_(entity, box).iterator().hasNext()) {
            return false;
        }
        Predicate<Entity> solid = entity == null
                ? e -> !e.m_5833_() && e.m_5829_()
                : e -> !e.m_5833_() && entity.m_7337_(e);
        return m_6249_(entity, box.m_82400_(1.0E-7), solid).isEmpty();
    }

    // ---- entities ------------------------------------------------------------------------------

    /**
     * addFreshEntity: posts EntityJoinLevelEvent; unless cancelled (or the entity is removed or
     * its UUID taken) the entity is stored and told so.
     */
    public boolean m_7967_(Entity entity) {
        if (entity.m_213877_() || entitiesByUuid.containsKey(entity.m_20148_())
                || entitiesById.get(entity.m_19879_()) == entity) {
            return false;
        }
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) {
            return false;
        }
        entities.add(entity);
        entitiesById.put(entity.m_19879_(), entity);
        entitiesByUuid.put(entity.m_20148_(), entity);
        if (entity instanceof Player p) {
            players.add(p);
        }
        if (entity.isMultipartEntity()) {
            multipart.add(entity);
        }
        entity.onAddedToLevel();
        return true;
    }

    /** Forgets the entity (called by the entity's removal) and posts EntityLeaveLevelEvent. */
    public void removeEntityInternal(Entity entity) {
        if (!entities.remove(entity)) {
            return;
        }
        if (entitiesById.get(entity.m_19879_()) == entity) {
            entitiesById.remove(entity.m_19879_());
        }
        entitiesByUuid.remove(entity.m_20148_(), entity);
        players.remove(entity);
        multipart.remove(entity);
        MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    /** A copy of the stored entities, in the order they were added. */
    public List<Entity> entities() {
        return new ArrayList<>(entities);
    }

    /** getEntity(id): a stored entity or a part of a stored multipart entity. */
    @Nullable
    public Entity m_6815_(int id) {
        Entity e = entitiesById.get(id);
        if (e != null) {
            return e;
        }
        for (Entity owner : multipart) {
            PartEntity<?>[] parts = owner.getParts();
            if (parts != null) {
                for (PartEntity<?> part : parts) {
                    if (part.m_19879_() == id) {
                        return part;
                    }
                }
            }
        }
        return null;
    }

    /** The stored entity with that UUID. */
    @Nullable
    public Entity entityByUuid(UUID id) {
        return entitiesByUuid.get(id);
    }

    /**
     * getEntities(except, box, predicate): entities (and parts of multipart entities) other than
     * except whose box overlaps.
     */
    public List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> out = new ArrayList<>();
        for (int i = 0; i < entities.size(); i++) {
            Entity e = entities.get(i);
            if (e != except && e.m_20191_().m_82381_(box) && predicate.test(e)) {
                out.add(e);
            }
            if (e.isMultipartEntity()) {
                PartEntity<?>[] parts = e.getParts();
                if (parts != null) {
                    for (PartEntity<?> part : parts) {
                        if (part != except && part.m_20191_().m_82381_(box) && predicate.test(part)) {
                            out.add(part);
                        }
                    }
                }
            }
        }
        return out;
    }

    /** getEntities(except, box): non-spectators. */
    public List<Entity> m_45933_(@Nullable Entity except, AABB box) {
        return m_6249_(except, box, e -> !e.m_5833_());
    }

    /** getEntitiesOfClass(class, box, predicate), parts of multipart entities included. */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (int i = 0; i < entities.size(); i++) {
            Entity e = entities.get(i);
            if (type.isInstance(e) && e.m_20191_().m_82381_(box) && predicate.test(type.cast(e))) {
                out.add(type.cast(e));
            }
            if (e.isMultipartEntity()) {
                PartEntity<?>[] parts = e.getParts();
                if (parts != null) {
                    for (PartEntity<?> part : parts) {
                        if (type.isInstance(part) && part.m_20191_().m_82381_(box) && predicate.test(type.cast(part))) {
                            out.add(type.cast(part));
                        }
                    }
                }
            }
        }
        return out;
    }

    /** getEntitiesOfClass(class, box): non-spectators. */
    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return m_6443_(type, box, e -> !e.m_5833_());
    }

    /** players: the players in this level (live list). */
    public List<? extends Player> m_6907_() {
        return Collections.unmodifiableList(players);
    }

    /** getPlayerByUUID */
    @Nullable
    public Player m_46003_(UUID id) {
        for (Player p : players) {
            if (p.m_20148_().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /**
     * getNearestPlayer(entity, distance): the nearest player that is neither spectator nor
     * creative, within distance (any distance when negative).
     */
    @Nullable
    public Player m_45930_(Entity from, double distance) {
        Player best = null;
        double bestSq = Double.MAX_VALUE;
        for (Player p : players) {
            if (p.m_5833_() || p.m_7500_()) {
                continue;
            }
            double d = p.m_20238_(from.m_20182_());
            if ((distance < 0 || d < distance * distance) && d < bestSq) {
                best = p;
                bestSq = d;
            }
        }
        return best;
    }

    // ---- explosions and effects ----------------------------------------------------------------

    /** explode(source, x, y, z, radius, interaction) */
    public Explosion m_254849_(@Nullable Entity source, double x, double y, double z, float radius,
                               ExplosionInteraction interaction) {
        // Only NONE keeps blocks in this stub; Minecraft also consults game rules for BLOCK, MOB
        // and TNT, so mob griefing can turn MOB into no block damage.
        Explosion explosion = new Explosion(this, source, x, y, z, radius, interaction != ExplosionInteraction.NONE);
        explosion.run();
        return explosion;
    }

    /** playSound(except, pos, sound, source, volume, pitch): counted. */
    public void m_5594_(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source,
                        float volume, float pitch) {
        soundsPlayed++;
    }

    /** playSound(except, x, y, z, sound, source, volume, pitch): counted. */
    public void m_6263_(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                        float volume, float pitch) {
        soundsPlayed++;
    }

    /** addParticle: counted. */
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        particlesAdded++;
    }

    /** destroyBlockProgress: counted. */
    public void m_6801_(int breakerId, BlockPos pos, int progress) {
        blockProgressUpdates++;
    }

    /** How an explosion treats blocks. */
    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT
    }
}
