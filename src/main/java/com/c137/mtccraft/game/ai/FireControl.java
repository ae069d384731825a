package com.c137.mtccraft.game.ai;

import com.c137.mtccraft.entity.ShellEntity;
import com.c137.mtccraft.entity.ShellType;
import com.c137.mtccraft.entity.SoldierEntity;
import com.c137.mtccraft.entity.SoldierRole;
import com.c137.mtccraft.game.MatchManager;
import com.c137.mtccraft.game.TankTeam;
import com.c137.mtccraft.game.weapons.Firearms;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Queued mortar fire requests for one side, from players or the AI.
 * <p>
 * Each round costs supply, and AI requests are dropped while supply is below
 * a reserve. The spread grows with range and tightens with each repeated
 * request on the same target.
 */
public final class FireControl {

    public static final double MIN_RANGE = 40;
    public static final double MAX_RANGE = 160;
    public static final float BOMB_COST = 3f;
    private static final float BOMB_DAMAGE = 200f;
    private static final double BOMB_SPEED = 2.85;
    private static final double BOMB_GRAVITY = 0.05;
    // Ticks from taking a request to the first round.
    private static final int RADIO_DELAY = 60;
    // Ticks between the rounds of one crew's salvo.
    private static final int ROUND_GAP = 25;
    private static final int ROUNDS = 3;
    private static final int SALVO_GAP = 200;
    private static final int REQUEST_LIFE = 600;
    private static final float SCOUT_RESERVE = 80;
    private static final double SAME_TARGET = 20;

    public record Request(Vec3 at, long madeAt, @Nullable UUID player) {}

    private static final class Salvo {
        final int crew;
        final Vec3 at;
        final float spread;
        int left = ROUNDS;
        long next;
        Salvo(int crew, Vec3 at, float spread, long start) {
            this.crew = crew; this.at = at; this.spread = spread; this.next = start;
        }
    }

    private final TankTeam side;
    private final List<Request> queue = new ArrayList<>();
    private final List<Salvo> salvos = new ArrayList<>();
    @Nullable private Vec3 lastTarget;
    private int adjustments;
    private long readyAt;
    private int salvosFired;

    public int salvosFired() { return salvosFired; }

    FireControl(TankTeam side) { this.side = side; }

    public List<Vec3> targets() {
        List<Vec3> out = new ArrayList<>();
        for (Request r : queue) out.add(r.at);
        // Salvo points within 2 blocks of one already listed are left out, so one target is shown
        // once.
        for (Salvo s : salvos) if (out.stream().noneMatch(p -> p.m_82557_(s.at) < 4)) out.add(s.at);
        return out;
    }

    public String request(ServerLevel level, Vec3 at, @Nullable UUID player) {
        List<SoldierEntity> crews = crews(level);
        if (crews.isEmpty()) return "hud.mtccraft.fire_no_mortar";
        boolean inRange = false;
        for (SoldierEntity c : crews) {
            // A request is accepted if any one free mortar crew has it between MIN_RANGE and
            // MAX_RANGE.
            double d = Math.sqrt(c.m_20182_().m_82557_(at));
            if (d >= MIN_RANGE && d <= MAX_RANGE) inRange = true;
        }
        if (!inRange) return "hud.mtccraft.fire_out_of_range";
        // Reject a request within 20 blocks of any queued one.
        for (Request r : queue) if (r.at.m_82557_(at) < 400) return "hud.mtccraft.fire_already";
        queue.add(new Request(at, level.m_46467_(), player));
        return "hud.mtccraft.fire_accepted";
    }

    private List<SoldierEntity> crews(ServerLevel level) {
        List<SoldierEntity> out = new ArrayList<>();
        for (SoldierEntity s : Forces.of(level).soldiers(side))
            if (s.getRole() == SoldierRole.MORTAR && !s.hasOrder()) out.add(s);
        return out;
    }

    void tick(ServerLevel level, MatchManager match) {
        long now = level.m_46467_();
        queue.removeIf(r -> now - r.madeAt > REQUEST_LIFE);

        // Only one request is served at a time: the next waits until all salvos are done and
        // SALVO_GAP has passed.
        if (salvos.isEmpty() && !queue.isEmpty() && now >= readyAt) {
            Request r = queue.remove(0);
            // An AI request taken while supply is below the reserve is dropped, not kept for
            // later.
            if (r.player == null && match.supply(side) < SCOUT_RESERVE) return;
            boolean same = lastTarget != null && lastTarget.m_82557_(r.at) < SAME_TARGET * SAME_TARGET;
            // Repeats within SAME_TARGET of the last target count as adjustments; any other target
            // resets the count.
            adjustments = same ? adjustments + 1 : 0;
            lastTarget = r.at;
            int k = 0;
            for (SoldierEntity c : crews(level)) {
                double d = Math.sqrt(c.m_20182_().m_82557_(r.at));
                if (d < MIN_RANGE || d > MAX_RANGE) continue;
                // Wider with range, tighter with each adjustment onto the
                // same target.
                float spread = (float) ((2.0 + d / 40.0) * Math.pow(0.6, Math.min(3, adjustments)));
                // Crews start 8 ticks apart so their rounds do not land at once.
                salvos.add(new Salvo(c.m_19879_(), r.at, spread, now + RADIO_DELAY + k * 8L));
                k++;
            }
            readyAt = now + SALVO_GAP;
            if (k > 0) salvosFired++;
        }

        Iterator<Salvo> it = salvos.iterator();
        while (it.hasNext()) {
            Salvo s = it.next();
            // A salvo whose crew is gone or dead is dropped without spending supply.
            if (!(level.m_6815_(s.crew) instanceof SoldierEntity crew) || !crew.m_6084_()) { it.remove(); continue; }
            if (now < s.next) continue;
            // Supply is paid per bomb fired: a salvo that runs out of supply
            // stops mid-way.
            if (match.supply(side) < BOMB_COST) { it.remove(); continue; }
            if (fire(level, crew, s)) match.spend(side, BOMB_COST);
            // Next round is timed from this tick, so rounds keep ROUND_GAP apart even after a late
            // start.
            s.next = now + ROUND_GAP;
            if (--s.left <= 0) it.remove();
        }
    }

    /** Launches one round; false when the scattered aim point has no ballistic solution. */
    private static boolean fire(ServerLevel level, SoldierEntity crew, Salvo s) {
        RandomSource r = crew.m_217043_();
        // Gaussian scatter on both horizontal axes, scaled by the salvo spread.
        Vec3 aim = s.at.m_82520_(r.m_188583_() * s.spread, 0, r.m_188583_() * s.spread);
        Vec3 from = crew.m_20182_().m_82520_(0, 1.2, 0);
        float[] dir = Firearms.ballisticAim(from, aim, BOMB_SPEED, BOMB_GRAVITY, true);
        // No round leaves without a solution, and none is paid for.
        if (Float.isNaN(dir[1])) return false; // no ballistic solution
        // Turn the crew to the firing yaw.
        crew.m_146922_(dir[0]);
        crew.m_5616_(dir[0]);
        ShellEntity.fireFrom(level, crew, ShellType.HE, BOMB_DAMAGE, 1, from,
                Firearms.direction(dir[0], dir[1]),
                BOMB_SPEED, BOMB_GRAVITY);
        // Launch sound and muzzle smoke.
        level.m_6263_(null, crew.m_20185_(), crew.m_20186_(), crew.m_20189_(),
                SoundEvents.f_11913_, SoundSource.HOSTILE, 3f, 0.6f);
        level.m_8767_(ParticleTypes.f_123755_, from.f_82479_, from.f_82480_ + 0.8, from.f_82481_,
                10, 0.2, 0.4, 0.2, 0.03);
        return true;
    }
}
