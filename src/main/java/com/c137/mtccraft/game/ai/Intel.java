package com.c137.mtccraft.game.ai;

import com.c137.mtccraft.entity.SoldierEntity;
import com.c137.mtccraft.entity.SoldierRole;
import com.c137.mtccraft.entity.TankEntity;
import com.c137.mtccraft.entity.TankSpec;
import com.c137.mtccraft.game.TankTeam;
import com.c137.mtccraft.game.VisionSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Shared tactical picture for one team: own strength, currently-spotted enemies, and a derived picture
 * of spotted enemies clumped into clusters.
 *
 * <p>Contacts are only ever built from what the team can actually observe, as judged by
 * {@link VisionSystem}, not from raw proximity.
 */
public final class Intel {
	/** A contact not re-spotted inside this many ticks is considered lost and dropped. */
	private static final long FORGET_TICKS = 1_800;      // ~90 s
	/** Enemy pieces within this radius cluster into one formation. */
	private static final double CLUSTER = 30.0;
	/** A contact unseen for longer than this many ticks counts as new when spotted again. */
	private static final long FRESH_AFTER = 1_200; // ~60 s
	/** Recent sightings kept per contact for the velocity fit. */
	private static final int TRACK = 8;
	/** Only sightings within this many ticks feed the velocity fit (a move isn't a straight line forever). */
	private static final long TRACK_TICKS = 200;         // ~10 s
	/** Dead-reckoning never projects further than this many ticks past the last fix. */
	private static final long RECKON_TICKS = 300;        // ~15 s
	/** Dead-reckon no more than this far from the last fix (a stale contact may have turned or stopped). */
	private static final double RECKON_MAX = 40.0;        // blocks
	/**
	 * Time-constants, in ticks, evaluated for the reckoning-error report. The projected run is
	 * τ(1 − e^(−dt/τ)) ticks of the fitted velocity; τ = 0 projects linearly over the whole dt.
	 */
	private static final double[] TAUS = {0, 40, 100, 200};
	/**
	 * The team whose picture this is; enemies are always side.enemy().
	 */
	private final TankTeam side;

	public enum Kind { TANK, INFANTRY, ANTI_TANK }

	/** One spotted enemy, condensed to what command needs — not the live entity. */
	public static final class Contact {
		public final int id;
		public Kind kind;
		public Vec3 pos;
		public float value;       // capability contribution, same scale as own strength
		public long seenAt;       // server tick of the most recent sighting
		/** Recent sightings (ring buffer) and how many are held — feeds the least-squares velocity fit. */
		private final double[] tx = new double[TRACK], tz = new double[TRACK];
		private final long[] tt = new long[TRACK];
		private int head, count;
		/** Sightings inside {@link #TRACK_TICKS} that fed the last fit. */
		private int samples;
		/** Horizontal velocity, b/tick — the least-squares fit over the recent window. */
		public double vx, vz;

		Contact(int id) { this.id = id; }

		/** Records a sighting and refits the velocity. */
		private void track(Vec3 p, long now) {
			// Overwrite the oldest slot; head always points at the next slot to fill, so after
			// eight sightings the ninth replaces the first.
			tx[head] = p.f_82479_; tz[head] = p.f_82481_; tt[head] = now;
			head = (head + 1) % TRACK; count = Math.min(TRACK, count + 1);
			// Least-squares fit of position-vs-time over the RECENT window, each sighting weighted ONCE.
			double st = 0, sx = 0, sz = 0; int n = 0;
			for (int k = 0; k < count; k++) {
				// Times are taken relative to now so the sums stay small; a sighting 201 ticks old
				// is skipped even while still in the ring.
				if (now - tt[k] > TRACK_TICKS) continue;       // only the straight-line-ish recent window
				st += tt[k] - now; sx += tx[k]; sz += tz[k]; n++;
			}
			samples = n;
			// Fewer than two recent points give no slope, so the velocity is reset rather than
			// left at a stale value.
			if (n < 2) { vx = vz = 0; return; }
			double mt = st / n, mx = sx / n, mz = sz / n, var = 0, cx = 0, cz = 0;
			for (int k = 0; k < count; k++) {
				if (now - tt[k] > TRACK_TICKS) continue;
				// Centred time; the slope is cov(t,x)/var(t). Example: fixes at x=0,10 at ticks
				// -20,0 give mt=-10, var=200, cx=100, vx=0.5 b/tick.
				double dt = (tt[k] - now) - mt;
				var += dt * dt; cx += dt * (tx[k] - mx); cz += dt * (tz[k] - mz);
			}
			// All recent sightings on one tick leave var at zero; the velocity is then zero.
			vx = var > 0 ? cx / var : 0;
			vz = var > 0 ? cz / var : 0;
		}

		/** Position used for command decisions: the last fix. */
		public Vec3 estimate(long now) {
			// Deliberately the raw last fix; clustering and proximity queries never use the
			// projection.
			return pos;
		}

		/**
		 * Dead-reckoned position at {@code now}, projecting the fitted velocity from the last fix.
		 *
		 * <p>The run is {@code τ·(1 − e^(−dt/τ))} ticks of that velocity, or the full {@code dt} when
		 * {@code tau <= 0}; {@code dt} is capped at {@link #RECKON_TICKS} and the offset at {@link #RECKON_MAX}.
		 */
		Vec3 estimate(long now, double tau) {
			// Older fixes are projected as if only 300 ticks had passed, so a long-lost contact
			// never runs off indefinitely.
			long dt = Math.min(now - seenAt, RECKON_TICKS);
			// Requires at least three sightings in the fit window, stricter than the two the fit
			// itself needs.
			if (dt <= 20 || samples < 3) return pos;           // too fresh, or too few reliable sightings
			// With tau=100 and dt=300, run is 100·(1−e^−3) ≈ 95 ticks, so the projection saturates
			// instead of growing with dt.
			double run = tau <= 0 ? dt : tau * (1 - Math.exp(-dt / tau));
			double dx = vx * run, dz = vz * run;
			double len = Math.sqrt(dx * dx + dz * dz);
			// Dead-band: a contact that only ever sat/idled still scatters a little, so a TINY fitted speed
			// is noise about zero, not a heading. Treat it as stationary.
			if (len < 0.5) return pos;
			// Scale both axes by the same factor so the heading is kept and only the length is
			// clipped to 40.
			if (len > RECKON_MAX) { dx *= RECKON_MAX / len; dz *= RECKON_MAX / len; }
			// Only x and z move; the height stays that of the last fix.
			return pos.m_82520_(dx, 0, dz);
		}
	}

	/** A contact seen to move more than a block between two closely spaced sightings. */
	record Move(Vec3 from, Vec3 to, Kind kind) {}

	/** Enemy concentrations: centre, summed capability, tank count, contact count. */
	public record Cluster(Vec3 centre, float strength, int tanks, int count) {}

	/**
	 * Keyed by entity id, so the same entity always maps to the same Contact across ticks.
	 */
	private final Map<Integer, Contact> contacts = new HashMap<>();
	private float ownStrength;
	private float ownAntiTank;
	private int ownTanks;
	private int ownSquads;
	private List<Cluster> clusters = List.of();
	private final List<Contact> fresh = new ArrayList<>();
	private final List<Move> moves = new ArrayList<>();
	private long now;
	/** Same-contact-after-a-long-gap reacquisitions, and the error of each method against where it WAS. */
	private final double[] reckonMiss = new double[TAUS.length];
	private double staleMiss;
	private int reckoned;


	Intel(TankTeam side) {
		this.side = side;
	}

	/** Capability value of a vehicle — its tier, discounted by wounds. */
	public static float worth(TankEntity t) {
		TankSpec spec = t.getSpec();
		// The floor of 1 on max health avoids dividing by zero; a dead or zero-health hull still
		// counts 30% of its tier value.
		float hp = t.getHealth() / Math.max(1f, t.getMaxHealth());
		return (2.2f + 0.4f * spec.tier()) * (0.3f + 0.7f * hp);
	}

	/** Capability value of a foot soldier. */
	public static float worth(SoldierEntity s) {
		SoldierRole r = s.getRole();
		return r.antiInfantry + r.antiTank * 0.8f;
	}

	void update(ServerLevel level) {
		Forces forces = Forces.of(level);
		long now = level.m_46467_();
		this.now = now;

		ownStrength = 0f;
		ownAntiTank = 0f;
		ownTanks = 0;
		for (TankEntity t : forces.tanks(side)) {
			ownStrength += worth(t);
			// A tank's whole worth counts toward anti-tank, while soldiers add only their raw
			// antiTank rating.
			ownAntiTank += worth(t);
			ownTanks++;
		}
		for (SoldierEntity s : forces.soldiers(side)) {
			ownStrength += worth(s);
			ownAntiTank += s.getRole().antiTank;
		}
		ownSquads = forces.squadIds(side).size();

		// Refresh contacts only from things we can actually see.
		VisionSystem vision = VisionSystem.get(level);
		TankTeam enemy = side.enemy();
		List<Entity> seen = new ArrayList<>();
		for (Entity e : level.m_8583_()) {
			if (!e.m_6084_() || !(e instanceof TankEntity t)) continue;
			// Only enemy tanks that are AI-driven or carry a passenger are contacts, so empty
			// hulls are never reported.
			if (t.getTeamSide() == enemy && (t.isAi() || !t.m_20197_().isEmpty())) seen.add(t);
		}
		for (SoldierEntity s : forces.soldiers(enemy)) seen.add(s);
		// A visible enemy player is as much a contact as a visible enemy vehicle.
		for (ServerPlayer p : level.m_6907_()) {
			if (TankTeam.of(p) == enemy && !p.m_5833_() && !p.m_7500_()
					&& !(p.m_20202_() instanceof TankEntity)) {
				seen.add(p);
			}
		}

		for (Entity e : seen) {
			if (!vision.isSeenBy(side, e)) continue;               // out of line of sight / concealed
			Contact known = contacts.get(e.m_19879_());
			// Computed before computeIfAbsent so a first sighting and a reacquisition after more
			// than 1200 ticks are both fresh.
			boolean isNew = known == null || now - known.seenAt > FRESH_AFTER;
			Contact c = contacts.computeIfAbsent(e.m_19879_(), Contact::new);
			Vec3 at = e.m_20182_();
			if (known != null) {
				long gap = now - known.seenAt;
				// More than 100 ticks unseen counts as a reacquisition. The estimate is called
				// while seenAt is still the old tick, so dt is the real gap.
				if (gap > RECKON_TICKS / 3) {
					// A LONG gap means we had been dead-reckoning this contact and it is only back in sight
					// NOW: score every candidate projection, and the plain last fix, against where it is.
					for (int k = 0; k < TAUS.length; k++)
						reckonMiss[k] += Math.sqrt(known.estimate(now, TAUS[k]).m_82531_(at.f_82479_, known.pos.f_82480_, at.f_82481_));
					staleMiss += Math.sqrt(known.pos.m_82531_(at.f_82479_, known.pos.f_82480_, at.f_82481_));
					reckoned++;
				} else if (gap <= 40 && known.pos.m_82557_(at) > 1) {
					// A RECENT fix that jumped = the contact actually moved between two real sightings.
					moves.add(new Move(known.pos, at, known.kind));
				}
			}
			c.pos = at;
			c.seenAt = now;
			// Must run after pos and seenAt are set; track refits from the new sighting.
			c.track(at, now);
			// A loaded carrier IS its riders: count them so an enemy ferrying a section/platoon isn't scored
			// as an empty hull.
			if (e instanceof TankEntity t && t.isCarrier()) {
				c.kind = Kind.INFANTRY;
				c.value = 0.5f + t.riders().size() * 0.5f;
			} else if (e instanceof TankEntity tank) {
				c.kind = Kind.TANK;
				c.value = worth(tank);
			} else if (e instanceof SoldierEntity s) {
				c.kind = s.getRole() == SoldierRole.BAZOOKA ? Kind.ANTI_TANK : Kind.INFANTRY;
				c.value = worth(s);
			} else {
				c.kind = Kind.INFANTRY;           // a player on foot counts as dismounted infantry
				c.value = 0.6f;
			}
			// A contact already queued is not added twice before takeFresh drains the list.
			if (isNew && !fresh.contains(c)) fresh.add(c);
		}

		// Forget contacts that died, despawned, or went unspotted for a while.
		Iterator<Contact> it = contacts.values().iterator();
		while (it.hasNext()) {
			Contact c = it.next();
			Entity e = level.m_6815_(c.id);
			// Removing through the iterator is what allows deleting while walking the map's
			// values.
			if (e == null || !e.m_6084_() || now - c.seenAt > FORGET_TICKS) it.remove();
		}

		clusters = cluster();
	}

	/** Jumps recorded since the last call — forces seen to move between two real sightings. */
	List<Move> takeMoves() {
		// Copy then clear, so each move is handed out once.
		List<Move> out = new ArrayList<>(moves);
		moves.clear();
		return out;
	}

	/**
	 * Reacquisition report: over every contact re-seen after a long blind spell, the average distance
	 * between where it reappeared and the last-seen position, and each τ projection.
	 */
	public String reckoning() {
		if (reckoned == 0) return "reacquired 0";
		StringBuilder b = new StringBuilder(String.format("reacquired %d: miss last-seen %.1f",
				reckoned, staleMiss / reckoned));
		for (int k = 0; k < TAUS.length; k++)
			b.append(String.format(" tau%.0f=%.1f", TAUS[k], reckonMiss[k] / reckoned));
		return b.toString();
	}

	/** Contacts first sighted since the last call. */
	List<Contact> takeFresh() {
		List<Contact> out = new ArrayList<>(fresh);
		fresh.clear();
		return out;
	}

	private List<Cluster> cluster() {
		List<Contact> left = new ArrayList<>(contacts.values());
		List<Cluster> out = new ArrayList<>();
		while (!left.isEmpty()) {
			// Every contact ends in exactly one cluster because it is removed from left when
			// absorbed.
			Contact seed = left.remove(0);
			List<Contact> group = new ArrayList<>(List.of(seed));
			// Chain-grow: absorb anything within CLUSTER of any member.
			for (int i = 0; i < group.size(); i++) {
				Vec3 p = group.get(i).estimate(now);
				Iterator<Contact> it = left.iterator();
				while (it.hasNext()) {
					Contact c = it.next();
					// Squared distance against the squared radius.
					if (c.estimate(now).m_82557_(p) < CLUSTER * CLUSTER) { group.add(c); it.remove(); }
				}
			}
			double x = 0, y = 0, z = 0;
			float s = 0;
			int tanks = 0;
			for (Contact c : group) {
				Vec3 p = c.estimate(now);
				x += p.f_82479_; y += p.f_82480_; z += p.f_82481_; s += c.value;
				if (c.kind == Kind.TANK) tanks++;
			}
			int n = group.size();
			// n is at least one because the seed is always in the group.
			out.add(new Cluster(new Vec3(x / n, y / n, z / n), s, tanks, n));
		}
		// Strongest cluster first.
		out.sort((a, b) -> Float.compare(b.strength(), a.strength()));
		return out;
	}

	public float ownStrength() { return ownStrength; }
	public float ownAntiTank() { return ownAntiTank; }
	public int ownTanks() { return ownTanks; }
	public int ownSquads() { return ownSquads; }
	public List<Cluster> clusters() { return clusters; }
	public Iterable<Contact> contacts() { return contacts.values(); }
	/** Server tick of the last {@link #update}. */
	public long now() { return now; }

	/** Summed value of every known contact. */
	public float knownEnemyStrength() {
		float s = 0;
		for (Contact c : contacts.values()) s += c.value;
		return s;
	}

	/**
	 * Best available estimate of the enemy's strength: what we have spotted, but never less than half our
	 * own, since unseen enemies are likely out there.
	 */
	public float estimatedEnemyStrength() {
		// With own strength 10 and 3 spotted, the estimate is 5.
		return Math.max(knownEnemyStrength(), ownStrength * 0.5f);
	}

	/** Own strength as a ratio to the estimated enemy strength (>1 = we outclass them). */
	public float forceRatio() { return ownStrength / Math.max(0.5f, estimatedEnemyStrength()); }

	/** Spotted enemy strength currently near a point. */
	public float enemyNear(Vec3 p, double r) {
		float s = 0;
		for (Contact c : contacts.values()) if (c.estimate(now).m_82557_(p) < r * r) s += c.value;
		return s;
	}

	/** Spotted armoured vehicles currently near a point. */
	public int enemyTanksNear(Vec3 p, double r) {
		int n = 0;
		for (Contact c : contacts.values())
			if (c.kind == Kind.TANK && c.estimate(now).m_82557_(p) < r * r) n++;
		return n;
	}

	public int enemyTanksKnown() {
		int n = 0;
		for (Contact c : contacts.values()) if (c.kind == Kind.TANK) n++;
		return n;
	}

	/** Spotted non-tank contacts (infantry, anti-tank soldiers, carriers and players on foot). */
	public int enemyInfantryKnown() {
		int n = 0;
		for (Contact c : contacts.values()) if (c.kind != Kind.TANK) n++;
		return n;
	}
}
