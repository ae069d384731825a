package com.c137.mtccraft.game;

import com.c137.mtccraft.Config;
import com.c137.mtccraft.block.HqBlock;
import com.c137.mtccraft.block.HqBlockEntity;
import com.c137.mtccraft.entity.Nation;
import com.c137.mtccraft.entity.SoldierEntity;
import com.c137.mtccraft.entity.SoldierLook;
import com.c137.mtccraft.entity.SquadType;
import com.c137.mtccraft.entity.TankEntity;
import com.c137.mtccraft.entity.TankSpec;
import com.c137.mtccraft.game.ai.BattleMaps;
import com.c137.mtccraft.game.ai.Forces;
import com.c137.mtccraft.game.ai.Group;
import com.c137.mtccraft.game.ai.Logistics;
import com.c137.mtccraft.game.ai.NavGrid;
import com.c137.mtccraft.game.ai.TeamCommander;
import com.c137.mtccraft.game.map.BattlefieldData;
import com.c137.mtccraft.network.MatchStatusPacket;
import com.c137.mtccraft.network.ModNetwork;
import com.c137.mtccraft.network.SpectatorTargetsPacket;
import com.c137.mtccraft.network.TeamPlanPacket;
import com.c137.mtccraft.registry.ModEntities;
import com.c137.mtccraft.registry.ModItems;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * The match's persistent state: flags, bases, HQs, tickets, supply and the AI unit roster.
 *
 *  - Each flag has an owner and a signed capture progress. It shifts toward whichever team
 *    has more weight near it (tanks count double). Both teams present = contested.
 *  - While the match runs, the side holding fewer flags loses tickets every 100 ticks,
 *    linear in the owned-flag difference.
 *  - Lost tanks, carriers and soldiers cost tickets.
 *  - Tickets hitting zero, or a destroyed HQ, ends the match.
 */
public class MatchManager extends SavedData {

    private static final String NAME = "mtccraft_match";

    public static final int START_TICKETS = 300;

    private static final int TANK_LOSS = 10;
    private static final int SOLDIER_LOSS = 2;

    /** Base capture progress per flag tick (-100 = red owns, +100 = blue). */
    private static final float CAPTURE_RATE = 2.5f;
    /** A tank counts this many men when a flag decides who holds it. */
    private static final float TANK_WEIGHT = 2f;
    /** Half-width of a base's resupply lot. */
    private static final double BASE_RADIUS = 24.0;

    public static class Flag {
        public final String name;
        public final BlockPos pos;
        /** NONE = neutral, RED/BLUE = owned. */
        public TankTeam owner = TankTeam.NONE;
        /** Signed capture progress; ±100 = owned by that team. */
        public float progress;
        /** True while both teams have presence near the flag. */
        public boolean contested;
        public TankTeam capturing = TankTeam.NONE;

        Flag(String name, BlockPos pos) {
            this.name = name;
            this.pos = pos;
        }

        public Vec3 centre() {
            return Vec3.m_82539_(pos);
        }
    }

    private final List<Flag> flags = new ArrayList<>();
    private final Map<TankTeam, BlockPos> bases = new EnumMap<>(TankTeam.class);
    private final Map<TankTeam, Integer> tickets = new EnumMap<>(TankTeam.class);
    private boolean running;
    /** Tanks per team; -1 scales with the built map. */
    private int aiPerTeam = -1;
    /** Squads per team; -1 scales with the built map, 0 disables AI squads. */
    private int squadsPerTeam = -1;
    /** Sentinel for "scale to the map". */
    public static final int AUTO = -1;

    /** Upper bound for a manually set squad count. */
    public static final int MAX_SQUADS = 40;

    /** Half-extent of the built map, refreshed every 100 ticks — 0 = none. */
    private int mapHalf;

    /** Each team's accumulated requisition points. */
    private final Map<TankTeam, Float> supply = new EnumMap<>(TankTeam.class);
    /** Each team's soldier uniform. */
    private final Map<TankTeam, SoldierLook> looks = new EnumMap<>(TankTeam.class);
    /** Each team's commander — the brain behind that team's bots. */
    private final Map<TankTeam, TeamCommander> commanders = new EnumMap<>(TankTeam.class);
    private int timer;
    private int nextSquad = 1;

    // ---- The unit roster ---------------------------------------------------
    /**
     * One record per AI combatant, loaded or not: its side, its squad (or a tank/carrier
     * sentinel) and the chunk it was last seen in.
     */
    public record Unit(TankTeam side, int squad, long chunk) {
        public boolean isTank() {
            return squad == -1;
        }

        public boolean isCarrier() {
            return squad == CARRIER_UNIT;
        }
    }

    /** Every known AI unit by entity id. */
    private final Map<UUID, Unit> roster = new HashMap<>();
    /** {@link Unit#squad} sentinel for a carrier. */
    private static final int CARRIER_UNIT = -2;
    /** Tickets lost when a carrier is destroyed. */
    private static final int CARRIER_LOSS = 4;

    // ---- HQs: the objective a team must hold; destroying it costs the win ----
    private final Map<TankTeam, BlockPos> hqs = new EnumMap<>(TankTeam.class);
    private final Map<TankTeam, Integer> hqHp = new EnumMap<>(TankTeam.class);
    private final Map<TankTeam, Long> hqHitAt = new EnumMap<>(TankTeam.class);
    /** HQs whose hull hit zero; destroyed once each on the next tick. */
    private final Set<TankTeam> hqDown = EnumSet.noneOf(TankTeam.class);

    /** Who shot whom and where, per side. */
    private final BattleHeat heat = new BattleHeat();

    public BattleHeat heat() {
        return heat;
    }

    public static MatchManager get(ServerLevel level) {
        return level.m_8895_().m_164861_(MatchManager::load, MatchManager::new, NAME);
    }

    public MatchManager() {
        tickets.put(TankTeam.RED, START_TICKETS);
        tickets.put(TankTeam.BLUE, START_TICKETS);
        supply.put(TankTeam.RED, 300f);
        supply.put(TankTeam.BLUE, 300f);
        commanders.put(TankTeam.RED, new TeamCommander(TankTeam.RED));
        commanders.put(TankTeam.BLUE, new TeamCommander(TankTeam.BLUE));
    }

    public SoldierLook look(TankTeam team) {
        return looks.getOrDefault(team, SoldierLook.HUMAN);
    }

    /** Restyle a team — and everyone of it already in the field. */
    public void setLook(ServerLevel level, TankTeam team, SoldierLook look) {
        this.looks.put(team, look);
        m_77762_();
        for (var s : Forces.of(level).soldiers(team)) s.setLook(look);
    }

    // ---- Nations, base tiers and player points ------------------------------
    /** The faction each side plays. */
    private final Map<TankTeam, Nation> nations = new EnumMap<>(TankTeam.class);
    /** Each side's base tier, 1..3, default 1. */
    private final Map<TankTeam, Integer> baseTiers = new EnumMap<>(TankTeam.class);
    /** Build points towards the next tier. */
    private final Map<TankTeam, Integer> upgradePools = new EnumMap<>(TankTeam.class);
    /** Each player's points. */
    private final Map<UUID, Integer> points = new HashMap<>();

    // ---- Debug overlays ------------------------------------------------------
    private static boolean showPaths, showAxes;
    @Nullable
    private static TankTeam mapSide;
    @Nullable
    private static BattleMaps.Layer mapLayer;

    public Nation nation(TankTeam team) {
        // Unset sides default to USSR for red and USA for everyone else.
        return nations.getOrDefault(team, team == TankTeam.RED ? Nation.USSR : Nation.USA);
    }

    public void setNation(TankTeam team, Nation nation) {
        nations.put(team, nation);
        m_77762_();
    }

    public int baseTier(TankTeam team) {
        return baseTiers.getOrDefault(team, 1);
    }

    public void setBaseTier(TankTeam team, int tier) {
        baseTiers.put(team, Mth.m_14045_(tier, 1, 3));
        // Any tier change, even to the same tier, empties the pool.
        upgradePools.put(team, 0); // a fresh tier starts the next climb from empty
        m_77762_();
    }

    public int upgradePool(TankTeam team) {
        return upgradePools.getOrDefault(team, 0);
    }

    void setUpgradePool(TankTeam team, int amount) {
        upgradePools.put(team, Math.max(0, amount));
        m_77762_();
    }

    public int points(UUID player) {
        return points.getOrDefault(player, 0);
    }

    public boolean hasAccount(UUID player) {
        return points.containsKey(player);
    }

    public void setPoints(UUID player, int amount) {
        points.put(player, Math.max(0, amount));
        m_77762_();
    }

    public float supply(TankTeam team) {
        return supply.getOrDefault(team, 0f);
    }

    public float income(TankTeam team) {
        return Logistics.income(this, team);
    }

    /** Spend supply — false (and nothing spent) if they can't afford it. */
    public boolean spend(TankTeam team, float amount) {
        float have = supply(team);
        // A negative amount passes this check and raises supply without the clamp.
        if (have < amount) return false;
        supply.put(team, have - amount);
        m_77762_();
        return true;
    }

    public void refund(TankTeam team, float amount) {
        setSupply(team, supply(team) + amount);
    }

    public void setSupply(TankTeam team, float amount) {
        // Supply is always held within 0..2000, so refunds above the cap are lost.
        supply.put(team, Mth.m_14036_(amount, 0f, 2000f));
        m_77762_();
    }

    public TeamCommander commander(TankTeam team) {
        return commanders.get(team);
    }

    /** The squad count the forces run on — a manual value, or the map-scaled one. */
    public int squadsPerTeam() {
        return squadsPerTeam == AUTO ? autoForces()[1] : squadsPerTeam;
    }

    /** True while this match scales itself to whatever map is built. */
    public boolean forcesAuto() {
        return aiPerTeam == AUTO && squadsPerTeam == AUTO;
    }

    /** Map-scaled force size, {@code {tanks, squads}} per side. */
    public int[] autoForces() {
        // Tanks and squads per side: half-extent 1024 or more gives 6 and 18, 512 or more gives 5
        // and 12, anything smaller, or no map, gives 4 and 8.
        return mapHalf >= 1024 ? new int[]{6, 18}
                : mapHalf >= 512 ? new int[]{5, 12} : new int[]{4, 8};
    }

    /** Set the squad count per team (clamped); {@link #AUTO} scales with the map. */
    public void setSquadsPerTeam(int count) {
        // AUTO bypasses the clamp; any other value is held to 0..MAX_SQUADS.
        this.squadsPerTeam = count == AUTO ? AUTO : Mth.m_14045_(count, 0, MAX_SQUADS);
        m_77762_();
    }

    // ---- Flags on the map ---------------------------------------------------
    public List<Flag> flags() {
        return flags;
    }

    public boolean isRunning() {
        return running;
    }

    @Nullable
    public BlockPos base(TankTeam team) {
        return bases.get(team);
    }

    public int tickets(TankTeam team) {
        return tickets.getOrDefault(team, 0);
    }

    @Nullable
    public Flag flagAt(BlockPos pos) {
        for (Flag f : flags) if (f.pos.equals(pos)) return f;
        return null;
    }

    @Nullable
    public Flag flagAround(Vec3 p) {
        double r = Config.FLAG_RADIUS.get();
        for (Flag f : flags) {
            Vec3 c = f.centre();
            // within 8 blocks vertically and the flag radius horizontally
            if (Math.abs(p.f_82480_ - c.f_82480_) < 8 && p.m_82546_(c).m_165925_() < r * r) return f;
        }
        return null;
    }

    public void registerFlag(BlockPos pos) {
        // At most one flag per block position.
        if (flagAt(pos) != null) return;
        flags.add(new Flag(nextName(), pos.m_7949_()));
        m_77762_();
    }

    /** Remove every flag. */
    public void clearFlags() {
        flags.clear();
        m_77762_();
    }

    public void removeFlag(BlockPos pos) {
        if (flags.removeIf(f -> f.pos.equals(pos))) m_77762_();
    }

    /** First free name: A..Z, then F26, F27, ... */
    private String nextName() {
        int i = 0;
        while (true) {
            // Names past Z keep the raw index, so the 27th free name is F26.
            String n = i < 26 ? String.valueOf((char) ('A' + i)) : "F" + i;
            boolean used = false;
            for (Flag f : flags) used |= f.name.equals(n);
            if (!used) return n;
            i++;
        }
    }

    public void setBase(TankTeam team, BlockPos pos) {
        bases.put(team, pos.m_7949_());
        m_77762_();
    }

    // ---- HQs ----------------------------------------------------------------

    @Nullable
    public BlockPos hq(TankTeam team) {
        return hqs.get(team);
    }

    /** 0..1 hull integrity of {@code team}'s HQ, or -1 if none is placed. */
    public float hqHealth(TankTeam team) {
        if (!hqs.containsKey(team)) return -1;
        // A placed HQ with no recorded hull reads as full.
        return hqHp.getOrDefault(team, HqBlockEntity.maxHp()) / (float) HqBlockEntity.maxHp();
    }

    /** True for 30 seconds after {@code team}'s HQ last took damage. */
    public boolean hqUnderAttack(TankTeam team, long now) {
        Long at = hqHitAt.get(team);
        // 600 ticks at 20 per second is 30 seconds.
        return at != null && now - at < 600;
    }

    /**
     * Track a side's HQ block. A fresh placement starts at full hull and moves the team's
     * base onto the HQ when the base is unset or more than 48 blocks away.
     */
    public void registerHq(TankTeam team, BlockPos pos, boolean placed) {
        if (team == TankTeam.NONE) return;
        hqs.put(team, pos.m_7949_());
        if (placed) {
            hqHp.put(team, HqBlockEntity.maxHp());
            BlockPos base = base(team);
            // 2304 is 48 squared; the distance call returns squared distance.
            if (base == null || base.m_123331_(pos) > 2304.0)
                setBase(team, pos.m_7494_());
        }
        m_77762_();
    }

    public void removeHq(BlockPos pos) {
        if (hqs.values().removeIf(p -> p.equals(pos))) m_77762_();
    }

    /**
     * Damage the HQ at {@code pos} on behalf of attacker {@code by}. At zero hull the HQ
     * is queued for destruction.
     */
    public void damageHq(ServerLevel level, BlockPos pos, float amount, TankTeam by) {
        if (!(level.m_7702_(pos) instanceof HqBlockEntity hq) || amount <= 0) return;
        TankTeam team = HqBlock.sideOf(hq.m_58900_());
        if (team == TankTeam.NONE || team == by) return; // your own hull isn't a target
        // Every hit removes at least 1 hull point, so fractional blast damage still counts.
        hq.setHp(hq.hp() - Math.max(1, Math.round(amount)));
        hqHp.put(team, hq.hp());
        m_77762_();
        long now = level.m_46467_();
        Long last = hqHitAt.get(team);
        hqHitAt.put(team, now);
        // The hit time is always refreshed, but a chat report goes out only when the previous hit
        // was over 200 ticks ago, so steady fire produces no further reports.
        if (last == null || now - last > 200) { // at most one report per 10 seconds
            Component msg = Component.m_237110_("match.mtccraft.hq_hit",
                    Math.round(hqHealth(team) * 100)).m_130940_(team.chat);
            for (ServerPlayer p : level.m_6907_()) if (TankTeam.of(p) == team) p.m_5661_(msg, false);
        }
        if (hq.hp() <= 0) {
            // destroyed on the next tick, once, however many hits land meanwhile
            hqDown.add(team);
        }
    }

    /** The team repaired its HQ — hull back to full. */
    public void repairHq(ServerLevel level, TankTeam team) {
        BlockPos pos = hqs.get(team);
        if (pos != null && level.m_7702_(pos) instanceof HqBlockEntity be) be.setHp(HqBlockEntity.maxHp());
        hqHp.put(team, HqBlockEntity.maxHp());
        m_77762_();
    }

    /** HQ damage from a blast of {@code power} at distance {@code dist}, falling off linearly. */
    public static float blastOnHq(float power, double dist) {
        double reach = power * 1.5 + 1.5;
        // Example: power 4 gives reach 7.5; at distance 3 the damage is 4 * 45 * (1 - 3/7.5) =
        // 108.
        return dist >= reach ? 0 : (float) (power * 45f * (1 - dist / reach));
    }

    /** Apply a blast to every HQ in its reach. */
    public void blastHqs(ServerLevel level, Vec3 at, float power, TankTeam by) {
        // A copy of the positions is iterated because damage can queue destruction and other code
        // may modify the map.
        for (BlockPos p : new ArrayList<>(hqs.values())) {
            float dmg = blastOnHq(power, Vec3.m_82512_(p).m_82554_(at));
            if (dmg > 0) damageHq(level, p, dmg, by);
        }
    }

    private void destroyHq(ServerLevel level, BlockPos pos, TankTeam team) {
        // Chunks are released before the block is removed; endMatch also releases them through
        // discardForces.
        if (running) MatchChunks.release(level, this);
        level.m_7471_(pos, false);
        level.m_254849_(null, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                6f, Level.ExplosionInteraction.NONE);
        level.m_8767_(ParticleTypes.f_123812_, pos.m_123341_() + 0.5,
                pos.m_123342_() + 1, pos.m_123343_() + 0.5, 3, 1.5, 1, 1.5, 0);
        level.m_8767_(ParticleTypes.f_123778_, pos.m_123341_() + 0.5, pos.m_123342_() + 1,
                pos.m_123343_() + 0.5, 40, 1.5, 2, 1.5, 0.02);
        hqHp.remove(team);
        Component msg = Component.m_237110_("match.mtccraft.hq_destroyed",
                Component.m_237115_("team.mtccraft." + team.id)).m_130940_(team.chat);
        for (ServerPlayer p : level.m_6907_()) p.m_5661_(msg, false);
        // Outside a running match the HQ is still removed and announced, but nobody wins.
        if (running) endMatch(level, team.enemy(), "match.mtccraft.won_sub_hq");
    }

    /** Set the tanks per team (clamped). 0 = none, {@link #AUTO} = map-scaled. */
    public void setAiPerTeam(int count) {
        // Tanks are clamped to 0..20 unless AUTO.
        aiPerTeam = count == AUTO ? AUTO : Mth.m_14045_(count, 0, 20);
        m_77762_();
    }

    public int aiPerTeam() {
        return aiPerTeam == AUTO ? autoForces()[0] : aiPerTeam;
    }

    // ---- Match lifecycle ----------------------------------------------------
    /**
     * Begin or reset the match. The built map is read first because the seeded forces
     * scale with its size.
     */
    public void start(ServerLevel level) {
        // The map size must be known before deployInitial, because the auto force counts read it.
        var built = BattlefieldData.get(level).builtLayout();
        mapHalf = built == null ? 0 : built.half;
        // a match always opens without any leftover army
        discardForces(level);
        running = true;
        heat.clear();
        tickets.put(TankTeam.RED, START_TICKETS);
        tickets.put(TankTeam.BLUE, START_TICKETS);
        for (Flag f : flags) {
            f.owner = TankTeam.NONE;
            f.progress = 0;
        }
        points.clear();
        for (TankTeam t : new TankTeam[]{TankTeam.RED, TankTeam.BLUE}) {
            supply.put(t, 300f);
            baseTiers.put(t, 1);
            upgradePools.put(t, 0);
            commanders.get(t).reset();
            // HQs start the match at full hull
            BlockPos hq = hqs.get(t);
            if (hq != null && level.m_7702_(hq) instanceof HqBlockEntity be)
                be.setHp(HqBlockEntity.maxHp());
            if (hq != null) hqHp.put(t, HqBlockEntity.maxHp());
            hqHitAt.remove(t);
        }
        m_77762_();
        // Chunks are held and refreshed before the initial deployment so spawns land in loaded
        // chunks.
        MatchChunks.hold(level, this);
        MatchChunks.refresh(level, this);
        Logistics.deployInitial(level, this);
        broadcastTitle(level,
                Component.m_237115_("match.mtccraft.start").m_130938_(s -> s.m_178520_(0xFFDD33)),
                Component.m_237115_("match.mtccraft.start_sub"));
    }

    public void stop(ServerLevel level) {
        running = false;
        m_77762_();
        discardForces(level);
    }

    /** Send live combat targets to spectators only; normal players never receive them. */
    private void sendSpectatorTargets(ServerLevel level) {
        // The heat map ages every call, even with no spectators.
        heat.tick();
        SpectatorTargetsPacket packet = null;
        for (ServerPlayer p : level.m_6907_()) {
            if (!p.m_5833_()) continue;
            // The packet is built once, lazily, only when a spectator is online.
            if (packet == null) packet = SpectatorTargetsPacket.of(level, this);
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), packet);
        }
    }

    /** Remove dropped items and experience orbs older than a minute. */
    private static void sweepLitter(ServerLevel level) {
        List<Entity> litter = new ArrayList<>();
        for (Entity e : level.m_8583_())
            if (e instanceof ItemEntity item && item.m_32059_() > 1200
                    || e instanceof ExperienceOrb && e.f_19797_ > 1200) litter.add(e);
        litter.forEach(Entity::m_146870_);
    }

    // ---- Clearing forces -----------------------------------------------------
    /**
     * Remove every AI tank and soldier and clear the roster. Bumping the epoch makes any
     * unit saved under an earlier epoch refuse to rejoin when its chunk loads.
     */
    private void discardForces(ServerLevel level) {
        // Bumping the epoch before removal matters for units in unloaded chunks: they cannot be
        // reached here, so they are rejected when they next load.
        epoch++;
        roster.clear();
        m_77762_();
        // aiTanks skips dead tanks; soldiers are taken alive or not.
        List<Entity> gone = new ArrayList<>(aiTanks(level, null));
        for (Entity e : level.m_8583_()) {
            if (e instanceof SoldierEntity) gone.add(e);
        }
        gone.forEach(Entity::m_146870_);
        MatchChunks.release(level, this);
    }

    /** AI-driven tanks and every soldier are AI forces. */
    public static boolean isAiUnit(Entity e) {
        return e instanceof TankEntity t && t.isAi() || e instanceof SoldierEntity;
    }

    /**
     * An entity's roster record, when it's an AI combatant. A tank not driven by the AI
     * is not a unit; a carrier gets its own sentinel.
     */
    @Nullable
    private static Unit unitOf(Entity e) {
        long chunk = e.m_146902_().m_45588_();
        if (e instanceof TankEntity t && t.isAi())
            return new Unit(t.getTeamSide(), t.isCarrier() ? CARRIER_UNIT : -1, chunk);
        if (e instanceof SoldierEntity s)
            return new Unit(s.getTeamSide(), Math.max(0, s.getSquad()), chunk);
        return null;
    }

    /**
     * A unit entered the world — spawned or loaded with its chunk. Returns false for a unit
     * stamped with an older epoch, which must not stay; otherwise stamps and records it.
     */
    public boolean onUnitJoin(Entity e) {
        Unit u = unitOf(e);
        if (u == null) return true;
        CompoundTag data = e.getPersistentData();
        // A unit stamped under an earlier epoch was saved before the last discard and must not
        // come back; an unstamped unit is freshly spawned and gets the current epoch.
        if (data.m_128441_(EPOCH_TAG) && data.m_128451_(EPOCH_TAG) != epoch) return false;
        data.m_128405_(EPOCH_TAG, epoch);
        roster.put(e.m_20148_(), u);
        m_77762_();
        return true;
    }

    /** A unit left the world; only a removal other than unloading drops it from the roster. */
    public void onUnitLeave(Entity e) {
        var cause = e.m_146911_();
        // Unloading keeps the roster entry so counts include dormant units; only kills, discards
        // and similar removals drop it. A null reason means the entity was not removed at all.
        if (cause == null || cause == Entity.RemovalReason.UNLOADED_TO_CHUNK
                || cause == Entity.RemovalReason.UNLOADED_WITH_PLAYER)
            return; // going dormant, not dying — the roster keeps counting them
        if (roster.remove(e.m_20148_()) != null) m_77762_();
    }

    void trackUnits(ServerLevel level) {
        // Refresh records of loaded units, then drop entries whose chunk is loaded but
        // whose entity is absent.
        Forces forces = Forces.of(level);
        List<Entity> loaded = new ArrayList<>();
        for (TankTeam t : new TankTeam[]{TankTeam.RED, TankTeam.BLUE}) {
            loaded.addAll(forces.tanks(t));
            loaded.addAll(forces.carriers(t));
            loaded.addAll(forces.soldiers(t));
        }
        for (Entity e : loaded) {
            Unit u = unitOf(e);
            // Record equality covers side, squad and chunk, so the save is only marked dirty when
            // a unit actually moved chunks or changed squad.
            if (u != null && !u.equals(roster.get(e.m_20148_()))) {
                roster.put(e.m_20148_(), u);
                m_77762_();
            }
        }
        // Only entries whose chunk is loaded can be judged; an absent entity in a loaded chunk is
        // gone for good, while one in an unloaded chunk is dormant and stays.
        if (roster.entrySet().removeIf(entry -> level.m_143319_(entry.getValue().chunk())
                && level.m_8791_(entry.getKey()) == null)) {
            m_77762_();
        }
    }

    /**
     * Read NavGrid cells around every AI vehicle, expire stale ones, and draw the debug
     * overlays that are switched on.
     */
    private void readNavGrid(ServerLevel level) {
        List<TankEntity> tanks = new ArrayList<>(Forces.of(level).tanks(TankTeam.RED));
        tanks.addAll(Forces.of(level).tanks(TankTeam.BLUE));
        tanks.addAll(Forces.of(level).carriers(TankTeam.RED));
        tanks.addAll(Forces.of(level).carriers(TankTeam.BLUE));
        if (showAxes) drawAxes(level);
        if (mapLayer != null)
            for (var p : level.m_6907_())
                commanders.get(mapSide).maps().draw(level, p.m_20182_(), mapLayer);
        if (tanks.isEmpty()) return;
        NavGrid grid = NavGrid.of(level);
        if (grid == null) return;
        for (TankEntity t : tanks) grid.readAround(level, t.m_20183_(), 2);
        grid.expire(level.m_46467_());
        if (showPaths) for (TankEntity t : tanks) {
            List<Vec3> path = t.aiPath();
            if (path == null) continue;
            Vec3 prev = t.m_20182_();
            for (Vec3 p : path) {
                double len = prev.m_82554_(p);
                for (double s = 0; s < len; s += 1.5) {
                    Vec3 q = prev.m_165921_(p, s / len);
                    level.m_8767_(ParticleTypes.f_123810_,
                            q.f_82479_, q.f_82480_ + 0.5, q.f_82481_, 1, 0, 0, 0, 0);
                }
                level.m_8767_(ParticleTypes.f_123777_,
                        p.f_82479_, p.f_82480_ + 0.5, p.f_82481_, 1, 0, 0.3, 0, 0.01);
                prev = p;
            }
        }
    }

    // ---- Debug overlays ------------------------------------------------------
    /** Show one side's battle map layer to every player; a null side clears it. */
    public static void showMap(@Nullable TankTeam side, @Nullable BattleMaps.Layer layer) {
        mapSide = side;
        mapLayer = side == null ? null : layer;
    }

    /** Toggle drawing of every group's axis of advance. */
    public static boolean toggleAxisDebug() {
        showAxes = !showAxes;
        return showAxes;
    }

    private void drawAxes(ServerLevel level) {
        for (TeamCommander c : commanders.values()) for (Group g : c.groups()) {
            if (g.isEmpty() || g.axis().isEmpty()) continue;
            int rgb = g.colour & 0xFFFFFF;
            var dust = new DustParticleOptions(new Vector3f(
                    ((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f), 2);
            // the route, in the group's colour
            Vec3 prev = null;
            for (Vec3 p : g.axis()) {
                if (prev != null) {
                    double len = prev.m_82554_(p);
                    for (double s = 0; s < len; s += 2) {
                        Vec3 q = prev.m_165921_(p, s / len);
                        level.m_8767_(dust, q.f_82479_, q.f_82480_ + 1.5, q.f_82481_, 1, 0, 0, 0, 0);
                    }
                }
                // the waypoint itself
                level.m_8767_(ParticleTypes.f_123777_,
                        p.f_82479_, p.f_82480_ + 1, p.f_82481_, 1, 0, 0.5, 0, 0.01);
                prev = p;
            }
        }
    }

    /** Toggle drawing of every AI vehicle's path. */
    public static boolean togglePathDebug() {
        showPaths = !showPaths;
        return showPaths;
    }

    public Iterable<Unit> roster() {
        return roster.values();
    }

    /** A side's AI tanks on the roster. */
    public int tankCount(TankTeam side) {
        int n = 0;
        for (Unit u : roster.values()) if (u.side() == side && u.isTank()) n++;
        return n;
    }

    /** A side's carriers on the roster. */
    public int carrierCount(TankTeam side) {
        int n = 0;
        for (Unit u : roster.values()) if (u.side() == side && u.isCarrier()) n++;
        return n;
    }

    /** Squads a side still has men in. */
    public Set<Integer> squadIds(TankTeam side) {
        Set<Integer> out = new HashSet<>();
        for (Unit u : roster.values()) if (u.side() == side && u.squad() >= 0) out.add(u.squad());
        return out;
    }

    /** A team's tank was destroyed — it loses tickets. */
    public void onTankDestroyed(ServerLevel level, TankEntity tank) {
        TankTeam team = tank.getTeamSide();
        if (!running || team == TankTeam.NONE) return;
        addTickets(level, team, tank.isCarrier() ? -CARRIER_LOSS : -TANK_LOSS);
        Economy.onVehicleKilled(level, this, tank);
    }

    public void onSoldierKilled(ServerLevel level, SoldierEntity soldier, @Nullable Entity killer) {
        TankTeam team = soldier.getTeamSide();
        if (!running || team == TankTeam.NONE) return;
        addTickets(level, team, -SOLDIER_LOSS);
        Economy.onManKilled(level, this, team, killer, soldier.getSquadType().tier);
    }

    /** Player respawn: placed at the team base while a match runs. */
    public void onRespawn(ServerPlayer player) {
        TankTeam team = TankTeam.of(player);
        BlockPos base = bases.get(team);
        if (!running || base == null) return;
        player.m_6021_(base.m_123341_() + 0.5, base.m_123342_(), base.m_123343_() + 0.5);
    }

    // ---- Tick ---------------------------------------------------------------
    public void tick(ServerLevel level) {
        // The phase offsets spread the periodic jobs across different ticks of each cycle.
        timer++;
        // The remainder 1 refreshes the map size on the first tick after a load too.
        if (timer % 100 == 1) { // keep the map size fresh
            var built = BattlefieldData.get(level).builtLayout();
            mapHalf = built == null ? 0 : built.half;
        }
        // HQs that reached zero hull are destroyed here, once each.
        if (!hqDown.isEmpty()) {
            // Iterate a copy because destroyHq can end the match and run code that touches the HQ
            // state.
            for (TankTeam team : List.copyOf(hqDown)) {
                BlockPos pos = hqs.get(team);
                // The hull is checked again so an HQ repaired or replaced since it was queued is
                // not destroyed.
                if (pos != null && level.m_7702_(pos) instanceof HqBlockEntity be && be.hp() <= 0)
                    destroyHq(level, pos, team);
            }
            // Clearing after the loop drops queued teams whose HQ was repaired, so a later zero
            // queues it afresh.
            hqDown.clear();
        }
        if (running && timer % 600 == 300) sweepLitter(level);
        if (running && timer % 20 == 15) sendSpectatorTargets(level);
        // Flags, base resupply and status packets also run between matches, so a placed map can be
        // tested.
        if (timer % 10 == 0) {
            tickFlags(level);
            resupplyAtBases(level);
            ModNetwork.CHANNEL.send(PacketDistributor.DIMENSION.with(level::m_46472_),
                    MatchStatusPacket.of(this));
        }
        if (timer % 10 == 0) {
            for (TeamCommander c : commanders.values()) {
                // a commander without tanks or soldiers has nothing to do
                if (!Forces.of(level).tanks(c.side).isEmpty() || !Forces.of(level).soldiers(c.side).isEmpty())
                    c.tick(level, this);
            }
        }
        if (timer % 40 == 20) sendPlans(level);
        if (timer % 20 == 5) {
            trackUnits(level);
            if (running) MatchChunks.refresh(level, this);
        }
        if (timer % 20 == 10) readNavGrid(level);
        // Everything below affects tickets, supply or economy and only runs during a match.
        if (!running) return;
        if (timer % 100 == 0) drainTickets(level);
        if (timer % 20 == 0) earnSupply();
        if (timer % 10 == 5) Economy.tick(level, this, timer);
        if (timer % 100 == 30) for (TeamCommander c : commanders.values()) Logistics.decide(level, this, c);
    }

    // ---- Capture ------------------------------------------------------------
    private void tickFlags(ServerLevel level) {
        double r = Config.FLAG_RADIUS.get();
        for (Flag f : flags) {
            Vec3 c = f.centre();
            // the capture zone reaches 6 blocks below and 10 above the flag
            AABB area = new AABB(c.f_82479_ - r, c.f_82480_ - 6, c.f_82481_ - r,
                    c.f_82479_ + r, c.f_82480_ + 10, c.f_82481_ + r);
            float red = 0, blue = 0;
            // soldiers and players on foot weigh 1, tanks weigh TANK_WEIGHT
            List<TankEntity> tanksHere = new ArrayList<>();
            List<SoldierEntity> menHere = new ArrayList<>();
            for (Entity e : level.m_6249_(null, area,
                    living -> living.m_6084_() && !living.m_5833_())) {
                // The box is square; this trims it to the flag's horizontal circle.
                if (e.m_20182_().m_82546_(c).m_165925_() > r * r) continue;
                TankTeam side;
                float weight;
                if (e instanceof TankEntity tank) {
                    side = tank.getTeamSide();
                    weight = TANK_WEIGHT;
                    tanksHere.add(tank);
                } else if (e instanceof Player p && !p.m_20159_() && !p.m_7500_()) {
                    side = TankTeam.of(p);
                    weight = 1f;
                } else if (e instanceof SoldierEntity s) {
                    side = s.getTeamSide();
                    weight = 1f;
                    menHere.add(s);
                } else continue;
                if (side == TankTeam.RED) red += weight;
                else if (side == TankTeam.BLUE) blue += weight;
            }
            f.contested = red > 0 && blue > 0;
            f.capturing = red > blue ? TankTeam.RED : blue > red ? TankTeam.BLUE : TankTeam.NONE;

            // A tie with both sides present leaves progress where it is; only an empty flag drifts
            // back.
            if (f.capturing != TankTeam.NONE) {
                // Rate grows linearly with the margin, capped at three times the base rate.
                float count = Math.abs(red - blue);
                // Example: margin 1 gives 2.5 per flag tick, margin 3 gives 5, and any margin of 5
                // or more caps at 7.5.
                float rate = CAPTURE_RATE * Math.min(3f, 1f + (count - 1f) * 0.5f);
                float goal = f.capturing == TankTeam.RED ? -100 : 100;
                f.progress = Mth.m_14121_(f.progress, goal, rate);
            } else if (!f.contested) {
                // Empty flags slowly return toward their owner's end of the bar.
                float goal = f.owner == TankTeam.RED ? -100 : f.owner == TankTeam.BLUE ? 100 : 0;
                // An unowned empty flag drifts back to 0, the neutral middle.
                f.progress = Mth.m_14121_(f.progress, goal, 0.5f);
            }

            updateOwner(level, f);

            // An owned flag resupplies its own side's tanks and soldiers standing on it.
            if (f.owner != TankTeam.NONE) {
                for (TankEntity tank : tanksHere) {
                    // Tanks are resupplied every flag tick; the true argument marks the 100-tick
                    // beat.
                    if (tank.getTeamSide() == f.owner) tank.resupply(timer % 100 == 0);
                }
                if (timer % 100 == 0) for (SoldierEntity s : menHere) {
                    if (s.getTeamSide() == f.owner) s.resupply();
                }
            }
        }
        // Progress changes almost every call, so the save is always marked dirty.
        m_77762_();
    }

    /**
     * Inside a side's base lot: its tanks are resupplied, and every 100 ticks its soldiers
     * too, while players carrying a bazooka get a rocket when they hold fewer than four.
     */
    private void resupplyAtBases(ServerLevel level) {
        for (var e : bases.entrySet()) {
            Vec3 c = Vec3.m_82539_(e.getValue());
            AABB lot = new AABB(c.f_82479_ - BASE_RADIUS, c.f_82480_ - 6, c.f_82481_ - BASE_RADIUS,
                    c.f_82479_ + BASE_RADIUS, c.f_82480_ + 10, c.f_82481_ + BASE_RADIUS);
            for (TankEntity tank : level.m_6443_(TankEntity.class, lot,
                    t -> t.m_6084_() && t.getTeamSide() == e.getKey())) {
                tank.resupply(timer % 100 == 0);
            }
            if (timer % 100 == 0) {
                for (SoldierEntity s : level.m_6443_(SoldierEntity.class, lot,
                        soldier -> soldier.m_6084_() && soldier.getTeamSide() == e.getKey())) {
                    s.resupply();
                }
                for (Player p : level.m_6443_(Player.class, lot,
                        player -> TankTeam.of(player) == e.getKey())) {
                    if (p.m_150109_().m_36063_(new ItemStack(ModItems.BAZOOKA.get()))
                            && p.m_150109_().m_18947_(ModItems.ROCKET.get()) < 4) {
                        p.m_150109_().m_36054_(new ItemStack(ModItems.ROCKET.get()));
                    }
                }
            }
        }
    }

    private void updateOwner(ServerLevel level, Flag f) {
        // Reaching ±100 captures; an owned flag turns neutral once progress crosses 0 toward the
        // other side, not when it reaches the other end.
        if (f.progress <= -100 && f.owner != TankTeam.RED) {
            f.owner = TankTeam.RED;
            announce(level, f, "match.mtccraft.captured", TankTeam.RED);
            // Flags still change hands outside a match, but only a running match awards for it.
            if (running) Economy.onFlagCaptured(level, this, f, TankTeam.RED);
        } else if (f.progress >= 100 && f.owner != TankTeam.BLUE) {
            f.owner = TankTeam.BLUE;
            announce(level, f, "match.mtccraft.captured", TankTeam.BLUE);
            if (running) Economy.onFlagCaptured(level, this, f, TankTeam.BLUE);
        } else if (f.owner == TankTeam.RED && f.progress >= 0
                || f.owner == TankTeam.BLUE && f.progress <= 0) {
            TankTeam lost = f.owner;
            f.owner = TankTeam.NONE;
            announce(level, f, "match.mtccraft.lost", lost);
        }
    }

    private void announce(ServerLevel level, Flag f, String key, TankTeam team) {
        Component msg = Component.m_237110_(key,
                Component.m_237115_("team.mtccraft." + team.id).m_130940_(team.chat), f.name);
        for (ServerPlayer p : level.m_6907_()) p.m_5661_(msg, false);
        level.m_5594_(null, f.pos, key.endsWith("captured")
                        ? SoundEvents.f_12275_ : SoundEvents.f_11699_,
                SoundSource.BLOCKS, 4f, 1f);
    }

    // ---- Ticket drain --------------------------------------------------------
    private void drainTickets(ServerLevel level) {
        int red = 0, blue = 0;
        for (Flag f : flags) {
            if (f.owner == TankTeam.RED) red++;
            else if (f.owner == TankTeam.BLUE) blue++;
        }
        // the side with fewer flags loses one ticket per flag of difference
        if (red < blue) addTickets(level, TankTeam.RED, red - blue);
        else if (blue < red) addTickets(level, TankTeam.BLUE, blue - red);
    }

    private void addTickets(ServerLevel level, TankTeam team, int delta) {
        // Tickets floor at 0, and the match ends the first time a side reaches it while running.
        int left = Math.max(0, tickets(team) + delta);
        tickets.put(team, left);
        m_77762_();
        if (left == 0 && running) endMatch(level, team.enemy(), "match.mtccraft.won_sub");
    }

    /** Force a side's ticket count. */
    public void setTickets(ServerLevel level, TankTeam team, int n) {
        // Routed through addTickets so setting a side to 0 ends a running match.
        addTickets(level, team, n - tickets(team));
    }

    /** Stop the match, show the winner and clear the forces. */
    private void endMatch(ServerLevel level, TankTeam winner, String reason) {
        running = false;
        m_77762_();
        broadcastTitle(level,
                Component.m_237110_("match.mtccraft.won",
                        Component.m_237115_("team.mtccraft." + winner.id)).m_130940_(winner.chat),
                Component.m_237115_(reason));
        discardForces(level);
    }

    private static void broadcastTitle(ServerLevel level, Component title, Component sub) {
        for (ServerPlayer p : level.m_6907_()) {
            p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(sub));
            p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(title));
        }
    }

    private List<TankEntity> aiTanks(ServerLevel level, @Nullable TankTeam team) {
        List<TankEntity> out = new ArrayList<>();
        for (Entity e : level.m_8583_()) {
            if (e instanceof TankEntity t && t.isAi() && t.m_6084_()
                    && (team == null || t.getTeamSide() == team)) out.add(t);
        }
        return out;
    }

    /** Send each team's plan to that team's players. */
    private void sendPlans(ServerLevel level) {
        for (TeamCommander c : commanders.values()) {
            TeamPlanPacket packet = null;
            for (ServerPlayer p : level.m_6907_()) {
                if (TankTeam.of(p) != c.side) continue;
                if (packet == null) packet = TeamPlanPacket.of(level, c);
                ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), packet);
            }
        }
    }

    /** Runs every 20 game ticks (once a second): each side gains its current income. */
    private void earnSupply() {
        for (TankTeam t : new TankTeam[]{TankTeam.RED, TankTeam.BLUE}) {
            setSupply(t, supply(t) + income(t));
        }
    }

    /**
     * A team's front: the flat unit direction from its base toward the enemy base, or +X
     * when either base is missing or they coincide.
     */
    public Vec3 frontOf(TankTeam side) {
        BlockPos own = base(side), other = base(side.enemy());
        if (own == null || other == null || own.equals(other)) return new Vec3(1, 0, 0);
        Vec3 d = Vec3.m_82528_(other.m_121996_(own));
        d = new Vec3(d.f_82479_, 0, d.f_82481_);
        // A base offset under one block horizontally, such as bases stacked vertically, falls back
        // to +X.
        return d.m_82556_() < 1 ? new Vec3(1, 0, 0) : d.m_82541_();
    }

    /**
     * The depot's bays: two rows of four facing the enemy. Row one sits 2 blocks in front
     * of the base, row two 12 blocks further.
     */
    public List<Vec3> depotBays(TankTeam side) {
        List<Vec3> out = new ArrayList<>();
        BlockPos b = base(side);
        if (b == null) return out;
        Vec3 front = frontOf(side);
        // Rotating the front a quarter turn gives the right-hand side; with front +X, right is +Z.
        Vec3 right = new Vec3(-front.f_82481_, 0, front.f_82479_);
        Vec3 c = Vec3.m_82539_(b).m_82549_(front.m_82490_(2));
        // Bays sit 3 and 9 blocks to either side, the outer pair listed first so they fill first.
        for (double off : new double[]{-9, 9, -3, 3}) out.add(c.m_82549_(right.m_82490_(off)));
        Vec3 far = c.m_82549_(front.m_82490_(12)); // second row
        for (double off : new double[]{-9, 9, -3, 3}) out.add(far.m_82549_(right.m_82490_(off)));
        return out;
    }

    /**
     * Where a squad forms up: twelve slots in two rows of six behind the base, 5 and 9
     * blocks back, five blocks apart.
     */
    public BlockPos squadYard(TankTeam side, int n) {
        BlockPos b = base(side);
        if (b == null) return BlockPos.f_121853_;
        Vec3 front = frontOf(side);
        Vec3 right = new Vec3(-front.f_82481_, 0, front.f_82479_);
        // floorMod keeps negative squad numbers in 0..11, so slots repeat every twelve squads.
        int slot = Math.floorMod(n, 12);
        // Example: slot 0 is 12.5 blocks left, slot 5 is 12.5 right, in steps of 5.
        double off = ((slot % 6) - 2.5) * 5; // six slots to a row
        Vec3 at = Vec3.m_82539_(b)
                .m_82549_(front.m_82490_(slot < 6 ? -5 : -9))
                .m_82549_(right.m_82490_(off));
        return BlockPos.m_274561_(at.f_82479_, b.m_123342_(), at.f_82481_);
    }

    /** True when no live tank stands within {@code clear} blocks horizontally of {@code at}. */
    private static boolean tankRoom(ServerLevel level, Vec3 at, double clear) {
        return level.m_6443_(TankEntity.class,
                new AABB(at, at).m_82377_(clear, 6.0, clear),
                t -> t.m_6084_()
                        && t.m_20182_().m_82531_(at.f_82479_, t.m_20186_(), at.f_82481_) < clear * clear)
                .isEmpty();
    }

    /**
     * Spawn an AI tank near {@code near}. At the team's base it takes the first free depot
     * bay; otherwise up to 12 random spots within {@code spread} are tried, facing the
     * nearest flag.
     */
    @Nullable
    public TankEntity spawnTank(ServerLevel level, TankTeam team, BlockPos near, int spread,
                                TankSpec spec) {
        MatchChunks.ready(level, near, 2);
        // Only a spawn at the exact base position uses the depot; if every bay is blocked it falls
        // back to random spots around the base.
        if (near.equals(base(team))) {
            Vec3 bfront = frontOf(team);
            // atan2 in radians times 180/π gives yaw in degrees, turning the tank toward the
            // enemy.
            float yaw = (float) (Mth.m_14136_(-bfront.f_82479_, bfront.f_82481_) * 57.2957763671875);
            for (Vec3 bay : depotBays(team)) {
                if (!tankRoom(level, bay, 5.5)) continue;
                int bx = Mth.m_14107_(bay.f_82479_), bz = Mth.m_14107_(bay.f_82481_);
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
                TankEntity bot = new TankEntity(ModEntities.vehicleFor(spec), level);
                bot.setSpec(spec);
                bot.m_7678_(bay.f_82479_, y, bay.f_82481_, yaw, 0f);
                if (!level.m_45756_(bot, bot.m_20191_())) continue;
                bot.makeAi(team);
                level.m_7967_(bot);
                return bot;
            }
        }
        for (int attempt = 0; attempt < 12; attempt++) {
            int x = near.m_123341_() + (spread > 0 ? level.f_46441_.m_188503_(spread * 2 + 1) - spread : 0);
            int z = near.m_123343_() + (spread > 0 ? level.f_46441_.m_188503_(spread * 2 + 1) - spread : 0);
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            TankEntity bot = new TankEntity(ModEntities.vehicleFor(spec), level);
            bot.setSpec(spec);
            float yaw = 0f;
            // face the nearest flag
            Flag aim = nearestFlag(new Vec3(x, y, z));
            if (aim != null) {
                Vec3 d = aim.centre().m_82492_(x, y, z);
                yaw = (float) (Mth.m_14136_(-d.f_82479_, d.f_82481_) * 57.2957763671875);
            }
            bot.m_7678_(x + 0.5, y, z + 0.5, yaw, 0f);
            // With spread 0 the single spot is used without the height or room checks, only the
            // collision test, repeated 12 times.
            if (spread <= 0
                    || Math.abs(y - near.m_123342_()) <= 2 && tankRoom(level, bot.m_20182_(), 9.0))
                if (level.m_45756_(bot, bot.m_20191_())) {
                    bot.makeAi(team);
                    level.m_7967_(bot);
                    return bot;
                }
        }
        return null;
    }

    /**
     * Spawn a squad around {@code near}: one soldier per role of {@code type}. Returns the
     * new squad id, or -1 when nobody could be placed.
     */
    public int spawnSquad(ServerLevel level, TankTeam team, SquadType type, BlockPos near) {
        return spawnSquad(level, team, type, near, null);
    }

    public int spawnSquad(ServerLevel level, TankTeam team, SquadType type, BlockPos near,
            @Nullable UUID owner) {
        // The id is used even if nobody is placed, so ids are never reused.
        int id = nextSquad++;
        m_77762_();
        MatchChunks.ready(level, near, 1);
        int placed = 0;
        for (int slot = 0; slot < type.roles.size(); slot++) {
            var role = type.roles.get(slot);
            for (int attempt = 0; attempt < 16; attempt++) {
                // The search widens by one block each attempt, from 4 up to 19.
                int r = 4 + attempt; // spread out so a squad isn't one heap
                int x = near.m_123341_() + level.f_46441_.m_188503_(r * 2 + 1) - r;
                int z = near.m_123343_() + level.f_46441_.m_188503_(r * 2 + 1) - r;
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                var s = new SoldierEntity(ModEntities.SOLDIER.get(), level);
                s.m_7678_(x + 0.5, y, z + 0.5, level.f_46441_.m_188501_() * 360f, 0f);
                // Spots more than 2 blocks above or below the target are skipped, so squads do not
                // land on roofs or in pits.
                if (Math.abs(y - near.m_123342_()) > 2) continue;
                if (!level.m_45756_(s, s.m_20191_())) continue;
                s.setup(team, role, type, id, slot);
                s.setLook(look(team));
                s.setOwner(owner);
                level.m_7967_(s);
                placed++;
                break;
            }
        }
        // A partly placed squad still counts; -1 only when no role got a soldier.
        return placed > 0 ? id : -1;
    }

    @Nullable
    private Flag nearestFlag(Vec3 from) {
        Flag best = null;
        for (Flag f : flags)
            if (best == null || f.centre().m_82557_(from) < best.centre().m_82557_(from)) best = f;
        return best;
    }

    // ---- Persistence ----------------------------------------------------------
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Flag f : flags) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("Name", f.name);
            t.m_128356_("Pos", f.pos.m_121878_());
            t.m_128405_("Owner", f.owner.ordinal());
            t.m_128350_("Progress", f.progress);
            list.add(t);
        }
        tag.m_128365_("Flags", list);
        for (var e : bases.entrySet()) tag.m_128356_("Base_" + e.getKey().id, e.getValue().m_121878_());
        tag.m_128405_("RedTickets", tickets(TankTeam.RED));
        tag.m_128405_("BlueTickets", tickets(TankTeam.BLUE));
        tag.m_128379_("Running", running);
        tag.m_128405_("AiPerTeam", aiPerTeam);
        tag.m_128405_("NextSquad", nextSquad);
        tag.m_128405_("SquadsPerTeam", squadsPerTeam);
        // Marks the save as using the current force count format; load resets both counts to AUTO
        // without it.
        tag.m_128379_("ForcesV2", true);
        tag.m_128350_("RedSupply", supply(TankTeam.RED));
        tag.m_128350_("BlueSupply", supply(TankTeam.BLUE));
        tag.m_128405_("RedLook", look(TankTeam.RED).ordinal());
        tag.m_128405_("BlueLook", look(TankTeam.BLUE).ordinal());
        tag.m_128405_("Epoch", epoch);
        for (TankTeam t : new TankTeam[]{TankTeam.RED, TankTeam.BLUE}) {
            tag.m_128405_("Nation_" + t.id, nation(t).ordinal());
            tag.m_128405_("BaseTier_" + t.id, baseTier(t));
            tag.m_128405_("UpgradePool_" + t.id, upgradePool(t));
        }
        CompoundTag pts = new CompoundTag();
        for (var e : points.entrySet()) pts.m_128405_(e.getKey().toString(), e.getValue());
        tag.m_128365_("Points", pts);
        ListTag units = new ListTag();
        for (var e : roster.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("Id", e.getKey());
            t.m_128405_("Side", e.getValue().side().ordinal());
            t.m_128405_("Squad", e.getValue().squad());
            t.m_128356_("Chunk", e.getValue().chunk());
            units.add(t);
        }
        tag.m_128365_("Units", units);
        for (var e : hqs.entrySet()) {
            tag.m_128356_("Hq_" + e.getKey().id, e.getValue().m_121878_());
            // A known HQ without a recorded hull is saved as full.
            tag.m_128405_("HqHp_" + e.getKey().id, hqHp.getOrDefault(e.getKey(), HqBlockEntity.maxHp()));
        }
        return tag;
    }

    /** Entity data key holding the epoch a unit was spawned or last loaded under. */
    private static final String EPOCH_TAG = "mtccraft_epoch";
    private int epoch;

    /**
     * Missing keys read as zero, so a save without ticket fields loads with 0 tickets per side;
     * the constructor's defaults hold only for supply, tiers and anything guarded by a presence
     * check.
     */
    private static MatchManager load(CompoundTag tag) {
        MatchManager m = new MatchManager();
        for (Tag t : tag.m_128437_("Flags", 10)) {
            CompoundTag c = (CompoundTag) t;
            Flag f = new Flag(c.m_128461_("Name"), BlockPos.m_122022_(c.m_128454_("Pos")));
            f.owner = TankTeam.byId(c.m_128451_("Owner"));
            f.progress = c.m_128457_("Progress");
            m.flags.add(f);
        }
        for (TankTeam team : TankTeam.values()) {
            if (tag.m_128441_("Base_" + team.id))
                m.bases.put(team, BlockPos.m_122022_(tag.m_128454_("Base_" + team.id)));
        }
        m.tickets.put(TankTeam.RED, tag.m_128451_("RedTickets"));
        m.tickets.put(TankTeam.BLUE, tag.m_128451_("BlueTickets"));
        m.running = tag.m_128471_("Running");
        if (tag.m_128441_("AiPerTeam")) m.aiPerTeam = tag.m_128451_("AiPerTeam");
        if (tag.m_128441_("NextSquad")) m.nextSquad = tag.m_128451_("NextSquad");
        if (tag.m_128441_("SquadsPerTeam")) m.squadsPerTeam = tag.m_128451_("SquadsPerTeam");
        // saves without the ForcesV2 marker fall back to map-scaled forces
        if (!tag.m_128471_("ForcesV2")) {
            m.squadsPerTeam = AUTO;
            m.aiPerTeam = AUTO;
        }
        if (tag.m_128441_("RedSupply")) m.supply.put(TankTeam.RED, tag.m_128457_("RedSupply"));
        if (tag.m_128441_("BlueSupply")) m.supply.put(TankTeam.BLUE, tag.m_128457_("BlueSupply"));
        m.looks.put(TankTeam.RED, SoldierLook.byId(tag.m_128451_("RedLook")));
        m.looks.put(TankTeam.BLUE, SoldierLook.byId(tag.m_128451_("BlueLook")));
        m.epoch = tag.m_128451_("Epoch");
        for (TankTeam t : new TankTeam[]{TankTeam.RED, TankTeam.BLUE}) {
            if (tag.m_128441_("Nation_" + t.id)) m.nations.put(t, Nation.byId(tag.m_128451_("Nation_" + t.id)));
            if (tag.m_128441_("BaseTier_" + t.id))
                m.baseTiers.put(t, Math.max(1, tag.m_128451_("BaseTier_" + t.id)));
            m.upgradePools.put(t, tag.m_128451_("UpgradePool_" + t.id));
        }
        CompoundTag pts = tag.m_128469_("Points");
        for (String k : pts.m_128431_()) {
            // Keys that are not UUIDs are skipped silently.
            try { m.points.put(UUID.fromString(k), pts.m_128451_(k)); } catch (IllegalArgumentException ignored) {}
        }
        for (Tag t : tag.m_128437_("Units", 10)) {
            CompoundTag c = (CompoundTag) t;
            // Roster entries load as saved; trackUnits prunes the stale ones once their chunks
            // load.
            m.roster.put(c.m_128342_("Id"), new Unit(TankTeam.byId(c.m_128451_("Side")),
                    c.m_128451_("Squad"), c.m_128454_("Chunk")));
        }
        for (TankTeam team : TankTeam.values())
            if (tag.m_128441_("Hq_" + team.id)) {
                m.hqs.put(team, BlockPos.m_122022_(tag.m_128454_("Hq_" + team.id)));
                m.hqHp.put(team, tag.m_128451_("HqHp_" + team.id));
            }
        return m;
    }
}
