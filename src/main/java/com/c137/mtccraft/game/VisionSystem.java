package com.c137.mtccraft.game;

import com.c137.mtccraft.Config;
import com.c137.mtccraft.entity.CrewSeat;
import com.c137.mtccraft.entity.SoldierEntity;
import com.c137.mtccraft.entity.TankEntity;
import com.c137.mtccraft.network.ModNetwork;
import com.c137.mtccraft.network.VisionPacket;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.PacketDistributor;

/**
 * Fog of war. Tanks, soldiers and players on foot are spotters for their side; an enemy
 * target becomes {@code seen} when a viewer has it within its sight radius, within the
 * effective range given by optics, facing, signature, cover and movement, and has an
 * unobstructed line to it. Targets within {@link #CLOSE_CORE} skip the range check, and a
 * tank that fired within {@link #FIRING_REVEAL_TICKS} can be spotted out to full sight range.
 */
public final class VisionSystem {
    /** Infantry eye sight in blocks, scaled by the soldier's role. */
    private static final float INFANTRY_SIGHT = 80f;
    /** Within this distance the range check is skipped and spotting is instant. */
    private static final double CLOSE_CORE = 16.0;
    private static final float FRONT = 1.0f, FLANK = 0.65f, REAR = 0.35f;
    /** A man's silhouette is a fraction of a tank's, so he is identified from closer; crouching shrinks it further. */
    private static final float TANK_SIGNATURE = 1.0f;
    private static final float INFANTRY_SIGNATURE = 0.30f;
    private static final float CROUCHED_SIGNATURE = 0.20f;
    /** Moving targets are seen from further away and spotted faster. */
    private static final float MOVING_EXPOSURE = 1.5f;
    /** A tank that fired this recently can be spotted instantly, out to the viewer's full sight range. */
    public static final int FIRING_REVEAL_TICKS = 60;
    /** Longest dwell needed to spot a target in full cover. */
    private static final int MAX_SPOT_TICKS = 60;
    /** How long a target stays seen after the last sighting. */
    private static final int LINGER_TICKS = 40;

    /** Server entity scan and rebuild cadence, in ticks. */
    private static final int INTERVAL = 5;
    /** Snapshot retransmit cadence. */
    private static final int RESEND_TICKS = 40;

    /** Optics bonus with a commander aboard. */
    private static final float COMMANDER_OPTICS = 1.25f;

    /**
     * Weak keys let an unloaded level drop its state; clearAll resets every level at once.
     */
    private static final Map<ServerLevel, VisionSystem> BY_LEVEL = new WeakHashMap<>();
    public static void clearAll() { BY_LEVEL.clear(); }
    public static VisionSystem get(ServerLevel level) {
        return BY_LEVEL.computeIfAbsent(level, l -> new VisionSystem());
    }

    /**
     * A fresh array on each call, so callers cannot alter a shared copy.
     */
    private static TankTeam[] sides() { return new TankTeam[]{TankTeam.RED, TankTeam.BLUE}; }

    private static final class Track {
        int spotTicks;
        boolean seen;
        long visibleUntil;
        /** End of a reveal window opened by {@link #reveal}. */
        long markedUntil;
    }

    /** Foliage cover factor, cached until the target changes block position. */
    private record Cover(BlockPos at, float factor) {}

    private final Map<TankTeam, Map<Integer, Track>> tracks = new EnumMap<>(TankTeam.class);
    private final Map<TankTeam, Set<Integer>> lastSent = new EnumMap<>(TankTeam.class);
    private final Map<Integer, Cover> covers = new HashMap<>();
    private List<Entity> targets = new ArrayList<>();
    private final Map<TankTeam, List<Viewer>> viewers = new EnumMap<>(TankTeam.class);
    private final Map<UUID, TankTeam> synced = new HashMap<>();

    private VisionSystem() {
        for (TankTeam side : sides()) {
            tracks.put(side, new HashMap<>());
            lastSent.put(side, Set.of());
        }
    }

    private record Viewer(Entity entity, Vec3 eye, float sight, float optics, float facingYaw,
                          boolean allRound) {}

    /** Is {@code target} visible to {@code side} right now? Teammates always are. */
    public boolean isSeenBy(TankTeam side, Entity target) {
        if (!Config.FOG_OF_WAR.get() || side == TankTeam.NONE) return true;
        Entity root = root(target);
        if (sideOf(root) == side) return true;
        // Looked up by the root's id, so a rider shares its tank's track.
        Track t = tracks.get(side).get(root.m_19879_());
        return t != null && t.seen;
    }

    /** Open a reveal window: the side "sees" the target for a while. */
    public void reveal(TankTeam side, Entity target, int ticks) {
        if (side == TankTeam.NONE) return;
        Entity root = root(target);
        // Only widens the window: a shorter reveal never cuts a longer one short.
        Track t = tracks.get(side).computeIfAbsent(root.m_19879_(), id -> new Track());
        t.markedUntil = Math.max(t.markedUntil, root.m_9236_().m_46467_() + ticks);
        // Set at once, so the side sees the target before the next update pass.
        t.seen = true;
    }

    /** A rider counts as the tank it sits in. */
    private static Entity root(Entity e) {
        return e.m_20202_() instanceof TankEntity tank ? tank : e;
    }

    private static TankTeam sideOf(Entity e) {
        return TankTeam.sideOf(e);
    }

    public void tick(ServerLevel level) {
        if (!Config.FOG_OF_WAR.get()) {
            // Off: everyone sees everyone.
            if (level.m_46467_() % RESEND_TICKS == 0) broadcast(level, true);
            return;
        }
        long now = level.m_46467_();

        // Also rebuilds when there are no targets, so the first tick after start or a clear
        // doesn't wait for the cadence.
        if (now % INTERVAL == 0 || targets.isEmpty()) {
            targets = targets(level);
            viewers.clear();
            for (TankTeam side : sides()) viewers.put(side, new ArrayList<>());
            for (Entity e : targets) {
                Viewer v = viewerOf(e);
                TankTeam side = sideOf(e);
                if (v != null && side != TankTeam.NONE) viewers.get(side).add(v);
            }
        }
        Set<Integer> alive = new HashSet<>();
        for (Entity target : targets) {
            if (target.m_213877_()) continue;
            alive.add(target.m_19879_());
            // Each target is updated once every INTERVAL ticks, staggered by id; update adds
            // INTERVAL to spotTicks per pass to match.
            if (Math.floorMod(target.m_19879_() + now, INTERVAL) != 0) continue; // spread raycast work across ticks
            TankTeam targetSide = sideOf(target);
            for (TankTeam side : sides()) {
                if (side == targetSide) continue;
                Track t = tracks.get(side).computeIfAbsent(target.m_19879_(), id -> new Track());
                update(t, level, target, viewers.get(side), now);
            }
        }
        // Tracks and covers of despawned or dropped entities are pruned each tick so the maps
        // can't grow without bound.
        for (TankTeam side : sides()) tracks.get(side).keySet().retainAll(alive);
        covers.keySet().retainAll(alive);

        broadcast(level, now % RESEND_TICKS == 0);
    }

    private void update(Track t, ServerLevel level, Entity target, List<Viewer> eyes, long now) {
        int needed = -1; // ticks the best viewer needs; -1 when nobody can see the target
        for (Viewer v : eyes) {
            int n = spotTicksNeeded(level, v, target, now);
            // Keeps the fastest viewer; stops early once one can spot instantly.
            if (n >= 0 && (needed < 0 || n < needed)) needed = n;
            if (needed == 0) break;
        }
        if (needed >= 0) {
            t.spotTicks += INTERVAL;
            // Accumulates across passes: a need of 20 ticks with INTERVAL 5 takes four consecutive
            // passes in view.
            if (t.spotTicks >= needed) {
                t.seen = true;
                t.visibleUntil = now + LINGER_TICKS;
            }
        } else {
            t.spotTicks = 0; // lost sight resets the build-up: re-entry starts cold
        }
        // Drop sight once both the linger and any reveal window have run out.
        if (t.seen && now > t.visibleUntil && now > t.markedUntil) t.seen = false;
    }

    /**
     * Spotting time for one viewer: {@code -1} = can't see; {@code 0} = instant (close
     * or the target fired lately); positive = ticks the viewer must keep it in sight
     * (cover lengthens it, movement halves it). Line of sight is always required.
     */
    private int spotTicksNeeded(ServerLevel level, Viewer v, Entity target, long now) {
        Vec3 aim = target.m_20182_();
        double dist = v.eye.m_82554_(aim);
        if (dist > v.sight) return -1;
        boolean close = dist <= CLOSE_CORE;
        boolean fired = target instanceof TankEntity tank && now - tank.getLastFiredTick() <= FIRING_REVEAL_TICKS;
        float cover = coverAt(level, target);

        double range;
        if (fired) {
            range = v.sight;
        } else {
            float exposure = isMoving(target) ? MOVING_EXPOSURE : 1.0f;
            // Capped at sight, so bonuses never push past the viewer's radius. Example: sight 100,
            // optics 1.25, flank 0.65, signature 1, cover 1, still gives 81.25.
            range = Math.min(v.sight, v.sight * v.optics * facing(v, aim) * signature(target) * cover * exposure);
        }
        // Close targets skip the range check but still need line of sight below.
        if (!close && dist > range) return -1;
        if (!hasLineOfSight(level, v.eye, target)) return -1;
        if (close || fired) return 0;

        // Cover lengthens the dwell; moving targets are spotted twice as fast.
        int ticks = Math.round(MAX_SPOT_TICKS * (1.0f - cover));
        return isMoving(target) ? ticks / 2 : ticks;
    }

    /** 1.0 within 45° of the viewer's facing, 0.65 quartering, 0.35 any rear bearing. */
    private static float facing(Viewer v, Vec3 at) {
        if (v.allRound) return FRONT;
        Vec3 d = at.m_82546_(v.eye);
        // The bearing is measured in the same yaw convention as facingYaw, so a target straight
        // ahead gives an offset near 0.
        float bearing = (float) (Mth.m_14136_(-d.f_82479_, d.f_82481_) * 57.2957763671875); // radians to degrees
        // Wrapped to [-180, 180] before abs, so the offset is 0..180.
        float off = Math.abs(Mth.m_14177_(bearing - v.facingYaw));
        return off <= 45f ? FRONT : off <= 135f ? FLANK : REAR;
    }

    private static float signature(Entity target) {
        if (target instanceof TankEntity tank) return TANK_SIGNATURE * tank.getSpec().signature();
        return target.m_6047_() ? CROUCHED_SIGNATURE : INFANTRY_SIGNATURE;
    }

    private static boolean isMoving(Entity target) {
        if (target instanceof TankEntity tank) return tank.getServerSpeed() > 0.02;
        return target.m_20184_().m_165925_() > 0.003;
    }

    private static List<Entity> targets(ServerLevel level) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : level.m_8583_()) {
            if (e instanceof TankEntity tank) {
                if (tank.m_6084_()) out.add(tank);
            } else if (e instanceof SoldierEntity soldier) {
                // A mounted soldier is left out and seen through what it rides.
                if (soldier.m_6084_() && !soldier.m_20159_()) out.add(soldier);
            }
        }
        for (ServerPlayer p : level.m_6907_()) {
            // Players inside a tank are covered by the tank itself.
            if (p.m_6084_() && !p.m_5833_() && !(p.m_20202_() instanceof TankEntity)) out.add(p);
        }
        return out;
    }

    private static @Nullable Viewer viewerOf(Entity e) {
        if (e instanceof TankEntity tank) {
            // AI tanks see with no riders; player tanks need at least one.
            if (!tank.isAi() && tank.m_20197_().isEmpty()) return null;
            // A commander aboard improves the tank's optics.
            float optics = tank.getSpec().optics() * (tank.hasCommander() ? COMMANDER_OPTICS : 1f);
            boolean allRound = tank.hasCommander() && tank.isHatchOpen(CrewSeat.COMMANDER);
            // Facing is hull yaw plus turret yaw, so the arcs follow the gun.
            return new Viewer(tank, tank.hullPoint(0, 2.9, 0), tank.getSpec().sightRange(),
                    optics, tank.m_146908_() + tank.getTurretYaw(), allRound);
        }
        if (e instanceof SoldierEntity s) {
            return new Viewer(s, s.m_146892_(), INFANTRY_SIGHT * s.getRole().sight,
                    1f, s.m_6080_(), false);
        }
        if (e instanceof Player p) {
            // Players on foot see like infantry without optics.
            return new Viewer(p, p.m_146892_(), INFANTRY_SIGHT, 1f, p.m_6080_(), false);
        }
        return null;
    }

    /** Clear line from the eye to any of the target's sample points. */
    private static boolean hasLineOfSight(ServerLevel level, Vec3 eye, Entity target) {
        Vec3[] points = target instanceof TankEntity tank
                ? new Vec3[]{tank.hullPoint(0, 2.6, 0), tank.hullPoint(0, 1.0, 0)}
                : new Vec3[]{target.m_146892_(), target.m_20182_().m_82520_(0, target.m_20206_() * 0.4, 0)};
        for (Vec3 p : points) {
            if (clearLine(level, eye, p)) return true;
        }
        return false;
    }

    /** Line of sight over blocks that occlude and have a non-empty collision shape. */
    public static boolean clearLine(BlockGetter level, Vec3 from, Vec3 to) {
        return !BlockGetter.m_151361_(from, to, level, (lvl, pos) -> {
            BlockState state = lvl.m_8055_(pos);
            // Air and blocks that don't occlude never block, so glass and foliage leave sight
            // open.
            if (state.m_60795_() || !state.m_60815_()) return null;
            VoxelShape shape = state.m_60812_(lvl, pos);
            // A non-null result stops the traversal as blocked; the miss fallback returns FALSE,
            // meaning clear.
            return !shape.m_83281_() && shape.m_83220_(from, to, pos) != null ? Boolean.TRUE : null;
        }, lvl -> Boolean.FALSE);
    }

    /**
     * Cover factor from foliage around the target: 1.0 in the open, falling to 0.15 when
     * about 45 % of the surrounding cells are foliage.
     */
    private float coverAt(ServerLevel level, Entity target) {
        BlockPos at = target.m_20183_();
        Cover cached = covers.get(target.m_19879_());
        // Only a block-position change forces a rescan; foliage changes in place keep the old
        // value until the target moves.
        if (cached != null && cached.at.equals(at)) return cached.factor;

        // Body footprint plus a margin: leaves off to the side still conceal.
        AABB box = target instanceof TankEntity tank ? tank.m_20191_().m_82377_(2.5, 0, 2.5)
                : target.m_20191_().m_82377_(1.0, 0, 1.0);
        int foliage = 0, cells = 0;
        for (BlockPos pos : BlockPos.m_121976_(
                Mth.m_14107_(box.f_82288_), Mth.m_14107_(box.f_82289_), Mth.m_14107_(box.f_82290_),
                Mth.m_14107_(box.f_82291_), Mth.m_14107_(box.f_82292_ + 2), Mth.m_14107_(box.f_82293_))) {
            cells++;
            if (isFoliage(level.m_8055_(pos))) foliage++;
        }
        // 0 leaf share → 1.0 (open ground); ~45 % share → 0.15 (deep foliage).
        float share = cells == 0 ? 0 : (float) foliage / cells;
        // Below 5% share counts as open. Example: 20% share gives 1 − 0.85 × 0.444 ≈ 0.62; 45% or
        // more gives 0.15.
        float factor = share < 0.05f ? 1.0f : 1.0f - 0.85f * Math.min(1f, share / 0.45f);
        // Stored with an immutable copy of the position, so later mutation can't corrupt the cache
        // key.
        covers.put(target.m_19879_(), new Cover(at.m_7949_(), factor));
        return factor;
    }

    private static boolean isFoliage(BlockState s) {
        return s.m_204336_(BlockTags.f_13035_) || s.m_204336_(BlockTags.f_13106_) || s.m_204336_(BlockTags.f_13104_)
                || s.m_204336_(BlockTags.f_13041_) || s.m_204336_(BlockTags.f_13073_)
                || s.m_60713_(Blocks.f_50359_) || s.m_60713_(Blocks.f_50360_)
                || s.m_60713_(Blocks.f_50035_) || s.m_60713_(Blocks.f_50034_)
                || s.m_60713_(Blocks.f_50571_) || s.m_60713_(Blocks.f_50685_)
                || s.m_60713_(Blocks.f_50130_) || s.m_60713_(Blocks.f_50335_);
    }

    /**
     * Sends each player the seen set of their side when it changed, when the player's side
     * changed, or on a forced resend; players without a side get an empty set.
     */
    private void broadcast(ServerLevel level, boolean force) {
        boolean fog = Config.FOG_OF_WAR.get();
        Map<TankTeam, Set<Integer>> now = new EnumMap<>(TankTeam.class);
        for (TankTeam side : sides()) {
            Set<Integer> seen = new HashSet<>();
            if (fog) {
                for (Map.Entry<Integer, Track> e : tracks.get(side).entrySet()) {
                    if (e.getValue().seen) seen.add(e.getKey());
                }
            }
            now.put(side, seen);
        }
        for (ServerPlayer p : level.m_6907_()) {
            TankTeam side = TankTeam.of(p);
            // Map.put returns the previous side, so this is true for a new player or a side
            // change.
            boolean fresh = synced.put(p.m_20148_(), side) != side;
            if (side == TankTeam.NONE) {
                if (force || fresh) send(p, new VisionPacket(fog, Set.of()));
                continue;
            }
            Set<Integer> seen = now.get(side);
            if (force || fresh || !seen.equals(lastSent.get(side))) send(p, new VisionPacket(fog, seen));
        }
        // Players who left are forgotten, so rejoining counts as fresh and gets a full send.
        synced.keySet().retainAll(level.m_6907_().stream().map(Entity::m_20148_).toList());
        // Updated after sending, so a change is detected against what was last sent.
        lastSent.putAll(now);
    }

    private static void send(ServerPlayer p, VisionPacket packet) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), packet);
    }

}
