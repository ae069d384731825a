package com.c137.mtccraft.game.ai;

import com.c137.mtccraft.entity.SoldierEntity;
import com.c137.mtccraft.entity.SquadType;
import com.c137.mtccraft.entity.TankSpec;
import com.c137.mtccraft.entity.TankSpecs;
import com.c137.mtccraft.entity.UnitCategory;
import com.c137.mtccraft.game.Economy;
import com.c137.mtccraft.game.MatchChunks;
import com.c137.mtccraft.game.MatchManager;
import com.c137.mtccraft.game.TankTeam;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Spends and earns {@link MatchManager#supply}.
 *
 * <p>No entity is created here: squads are spawned by {@link MatchManager#spawnSquad}, vehicles by
 * {@link MatchManager#spawnTank}. This class only decides WHAT to buy and WHEN, and refunds the moment a
 * unit can't actually be placed.
 */
public final class Logistics {
	/** Starting supply. */
	public static final float START_SUPPLY = 300;
	/** Hard cap on banked supply. */
	public static final float MAX_SUPPLY = 2000;
	public static final float BASE_INCOME = 2.0f;
	public static final float FLAG_INCOME = 1.0f;
	private static final int BUY_GAP = 80;                    // ~4 s between purchases
	/** Fixed opening order — one squad per yard slot, cycling through this list. */
	private static final SquadType[] OPENING_SQUADS = {
			SquadType.RIFLE, SquadType.AT, SquadType.RIFLE, SquadType.RECON,
			SquadType.MORTAR, SquadType.ENGINEER, SquadType.AT, SquadType.RIFLE,
	};
	public static final int CARRIER_COST = 80;
	/** Supply kept back when banking the surplus into the Command Upgrade. */
	private static final float UPGRADE_RESERVE = 300;

	/**
	 * Static, so it outlives a match; deployInitial clears it for each new one.
	 */
	private static final Map<TankTeam, Long> lastBuy = new EnumMap<>(TankTeam.class);

	private Logistics() {}

	/** Armoured carriers each team keeps: two with six or more AI tanks per team, one with any, else none. */
	public static int carriersPerTeam(MatchManager match) {
		// With aiPerTeam 6 or more this is 2, with 1 to 5 it is 1, with 0 it is 0.
		return match.aiPerTeam() >= 6 ? 2 : match.aiPerTeam() > 0 ? 1 : 0;
	}

	/** What a vehicle costs: its {@link TankSpec#cost()}. */
	public static int cost(TankSpec spec) {
		return spec.cost();
	}

	/** Specs of {@code category} that the team may build from its current base tier, cheapest-first. */
	private static List<TankSpec> available(MatchManager match, TankTeam side, UnitCategory category) {
		List<TankSpec> out = new ArrayList<>();
		for (TankSpec s : TankSpecs.of(match.nation(side))) {
			if (s.category() == category && s.tier() <= match.baseTier(side)) out.add(s);
		}
		// Ties on cost are broken by max HP, so the last entry is the dearest and, among equals,
		// the toughest.
		out.sort(Comparator.<TankSpec>comparingInt(TankSpec::cost).thenComparingDouble(TankSpec::maxHp));
		return out;
	}

	/** The most expensive available spec of a category, or null. */
	@Nullable
	private static TankSpec best(MatchManager match, TankTeam side, UnitCategory category) {
		List<TankSpec> a = available(match, side, category);
		return a.isEmpty() ? null : a.get(a.size() - 1);
	}

	private static TankSpec carrierFor(MatchManager match, TankTeam side) {
		TankSpec c = best(match, side, UnitCategory.APC);
		// Falls back to M113 when the nation has no APC at the current tier.
		return c != null ? c : TankSpecs.M113;
	}

	/** Income this team earns right now: the base plus each flag it holds. */
	public static float income(MatchManager match, TankTeam side) {
		float r = match.base(side) != null ? BASE_INCOME : 0f;
		for (MatchManager.Flag f : match.flags()) if (f.owner == side) r += FLAG_INCOME;
		return r;
	}

	/** Populate both bases up to their tank, carrier and squad allotments so the match opens with real forces. */
	public static void deployInitial(ServerLevel level, MatchManager match) {
		lastBuy.clear();
		for (TankTeam side : new TankTeam[]{TankTeam.RED, TankTeam.BLUE}) {
			BlockPos base = match.base(side);
			if (base == null) continue;
			int have = match.tankCount(side);
			List<TankSpec> mbts = available(match, side, UnitCategory.MBT);
			for (int i = have; i < match.aiPerTeam(); i++) {
				// Rotate the spawning tanks through the three strongest MBTs instead of stacking on one hull.
				TankSpec spec = mbts.isEmpty() ? TankSpecs.DEFAULT
						: mbts.get(Math.max(0, mbts.size() - 1 - (i % 3) % mbts.size()));
				match.spawnTank(level, side, base, 14, spec);
			}
			// Opening carriers.
			for (int i = match.carrierCount(side); i < carriersPerTeam(match); i++)
				match.spawnTank(level, side, base, 14, carrierFor(match, side));
			// Opening squads: one per yard slot, so dismounted infantry exist from the first minutes.
			for (int i = match.squadIds(side).size(); i < match.squadsPerTeam(); i++)
				match.spawnSquad(level, side, OPENING_SQUADS[i % OPENING_SQUADS.length], match.squadYard(side, i));
		}
	}

	/** One buy/stockpile decision for a team. Cheap to call often; it acts on at most one purchase. */
	public static void decide(ServerLevel level, MatchManager match, TeamCommander cmd) {
		TankTeam side = cmd.side;
		BlockPos base = match.base(side);
		if (base == null) return;                              // no base, no supply line, no purchases
		long now = level.m_46467_();
		// A missing entry defaults to Long.MIN_VALUE/2, far enough back that the subtraction
		// cannot overflow and the first buy passes.
		if (now - lastBuy.getOrDefault(side, Long.MIN_VALUE / 2) < BUY_GAP) return;

		Forces forces = Forces.of(level);
		Intel intel = cmd.intel;
		float supply = match.supply(side);
		int tanks = match.tankCount(side);
		int squads = match.squadIds(side).size();
		boolean needTank = tanks < match.aiPerTeam();
		boolean needSquad = squads < match.squadsPerTeam();

		// Tank and squad allotments are both met.
		if (!needTank && !needSquad) {
			// Buy a carrier whenever the carrier allotment isn't met.
			TankSpec ride = carrierFor(match, side);
			// spend is only tried when a carrier is wanted; on a failed spawn the cost is refunded
			// and the cooldown is not started.
			if (match.carrierCount(side) < carriersPerTeam(match) && match.spend(side, ride.cost())) {
				if (match.spawnTank(level, side, base, 10, ride) != null) {
					lastBuy.put(side, now);
				} else {
					match.refund(side, ride.cost());
				}
				// Returns after a carrier attempt whether it cost or not, so no banking happens on
				// that call.
				return;
			}
			// Everything's standing — bank the surplus above a reserve into the Command Upgrade.
			float spare = match.supply(side) - UPGRADE_RESERVE;
			if (spare > 0) {
				int took = Economy.addToUpgrade(level, match, side, (int) spare);
				// Only the amount the upgrade accepted leaves supply.
				if (took > 0) match.setSupply(side, match.supply(side) - took);
			}
			return;
		}

		TankSpec spec = needTank ? pickVehicle(match, side, intel, cmd, tanks, supply) : null;
		SquadType squad = needSquad ? pickSquad(level, forces, side, intel, cmd) : null;
		// A squad type above the base tier falls back to riflemen.
		if (squad != null && squad.tier > match.baseTier(side)) squad = SquadType.RIFLE;

		// Below half the tank allotment (or no squad wanted): rebuild hulls first. Otherwise people first.
		boolean tankFirst = needTank && (tanks < (match.aiPerTeam() + 1) / 2 || squad == null);
		if (tankFirst) {
			if (spec != null && buyTank(level, match, side, base, spec)) {
				lastBuy.put(side, now);
				return;
			}
			// Starved of hulls and can't afford one — wait for supply rather than spend it on squads.
			if (needTank && spec == null && tanks < (match.aiPerTeam() + 1) / 2) return;
		}
		if (squad != null && match.spend(side, squad.cost)) {
			// Reinforce at the forward post when there is one, else at the squad yard.
			BlockPos forward = forwardPost(level, match, side, intel);
			// Without a forward post the yard slot is indexed by the current squad count.
			BlockPos at = forward != null ? forward : match.squadYard(side, squads);
			// A failed spawn returns a negative id — refund.
			if (match.spawnSquad(level, side, squad, at) < 0) match.refund(side, squad.cost);
			else lastBuy.put(side, now);
			return;
		}
		// No squad bought: fall back to the tank when it wasn't already tried above.
		if (!tankFirst && spec != null && buyTank(level, match, side, base, spec))
			lastBuy.put(side, now);
	}

	/**
	 * Reinforcement point near the owned, uncontested flag closest to the ENEMY base that has no spotted
	 * enemies within 80 blocks and is not being captured by the enemy. The post sits 14 blocks behind that
	 * flag, on the side away from the enemy base, at ground height.
	 *
	 * <p>Returns null when there is no enemy base or no such flag. Callers fall back to
	 * {@link MatchManager#squadYard}.
	 */
	@Nullable
	static BlockPos forwardPost(ServerLevel level, MatchManager match, TankTeam side, Intel intel) {
		BlockPos enemy = match.base(side.enemy());
		if (enemy == null) return null;
		Vec3 toward = Vec3.m_82539_(enemy);
		MatchManager.Flag best = null;
		double bestD = Double.MAX_VALUE;
		for (MatchManager.Flag f : match.flags()) {
			if (f.owner != side || f.contested || f.capturing == side.enemy()) continue;
			// Compares squared distances; the cheaper test runs before the enemyNear scan.
			if (f.centre().m_82557_(toward) >= bestD) continue;
			// Never project dismounted men into an enemy concentration.
			if (intel.enemyNear(f.centre(), 80) > 0) continue;
			bestD = f.centre().m_82557_(toward);
			best = f;
		}
		if (best == null) return null;
		// Step 14 blocks horizontally from the flag, away from the enemy base.
		Vec3 back = best.centre().m_82546_(toward);
		// Height is zeroed before normalising so the step is purely horizontal.
		back = new Vec3(back.f_82479_, 0, back.f_82481_).m_82541_().m_82490_(14);
		Vec3 at = best.centre().m_82549_(back);
		int x = Mth.m_14107_(at.f_82479_);
		int z = Mth.m_14107_(at.f_82481_);
		// Make sure the chunk is ready before reading its height.
		MatchChunks.ready(level, new BlockPos(x, 0, z), 1);
		int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
		return new BlockPos(x, y, z);
	}

	/** Affordability check, wallet refund on a spawn miss, and the actual spawn. */
	private static boolean buyTank(ServerLevel level, MatchManager match, TankTeam side, BlockPos base, TankSpec spec) {
		if (!match.spend(side, cost(spec))) return false;
		if (match.spawnTank(level, side, base, 10, spec) != null) return true;
		match.refund(side, cost(spec));                        // spawn failed — keep the money
		return false;
	}

	/**
	 * Which hull to spend on. Every 4th hull is a support vehicle when one is affordable. Otherwise the top
	 * main battle tank when assaulting, out-gunned, or with 80 to spare; else the best cheaper one affordable.
	 */
	@Nullable
	private static TankSpec pickVehicle(MatchManager match, TankTeam side, Intel intel, TeamCommander cmd,
										int tanks, float supply) {
		// Support role: AA against many enemy infantry, ATGM against more enemy tanks than ours, else
		// artillery on an assault or an IFV. If none is affordable, fall through to the MBT below.
		if (tanks % 4 == 3) {
			UnitCategory want = intel.enemyInfantryKnown() > 8 ? UnitCategory.AA
					: intel.enemyTanksKnown() > tanks ? UnitCategory.ATGM
					: cmd.op == TeamCommander.Operation.ASSAULT ? UnitCategory.ARTILLERY : UnitCategory.IFV;
			List<TankSpec> support = available(match, side, want);
			for (int i = support.size() - 1; i >= 0; i--) {      // strongest affordable of that category
				if (support.get(i).cost() <= supply) return support.get(i);
			}
		}
		List<TankSpec> mbts = available(match, side, UnitCategory.MBT);
		if (mbts.isEmpty()) return null;
		boolean heavy = cmd.op == TeamCommander.Operation.ASSAULT || intel.enemyTanksKnown() > tanks;
		TankSpec top = mbts.get(mbts.size() - 1);
		// The top MBT is taken under pressure, or when 80 would be left over; otherwise a cheaper
		// one is preferred.
		if ((heavy || supply >= top.cost() + 80) && supply >= top.cost()) return top;
		for (int i = mbts.size() - 2; i >= 0; i--) if (supply >= mbts.get(i).cost()) return mbts.get(i);
		return null;
	}

	/** Which squad type to spend on — read off the squads the team actually has and what it has spotted. */
	@Nullable
	private static SquadType pickSquad(ServerLevel level, Forces forces, TankTeam side, Intel intel, TeamCommander cmd) {
		int at = 0, rifle = 0, recon = 0, mortar = 0, engineer = 0;
		for (int id : forces.squadIds(side)) {
			List<SoldierEntity> s = forces.squad(id);
			// An empty squad has no member to read its type from and is not counted.
			if (s.isEmpty()) continue;
			switch (s.get(0).getSquadType()) {
				case AT -> at++;
				case RIFLE -> rifle++;
				case RECON -> recon++;
				case MORTAR -> mortar++;
				case ENGINEER -> engineer++;
			}
		}
		int enemyTanks = intel.enemyTanksKnown();

		// Armour is the threat, gated on what we have to fight it with (AT squads and own tanks).
		if (enemyTanks > at * 2 + forces.tanks(side).size() / 2) return SquadType.AT;

		// Fill each empty basic category first.
		if (rifle == 0) return SquadType.RIFLE;
		if (recon == 0) return SquadType.RECON;
		if (cmd.op == TeamCommander.Operation.DEFEND && engineer == 0) return SquadType.ENGINEER;
		if (mortar == 0 && recon > 0) return SquadType.MORTAR;
		if (intel.enemyInfantryKnown() > 6 && rifle < 3) return SquadType.RIFLE;
		if (at == 0) return SquadType.AT;
		if (engineer == 0) return SquadType.ENGINEER;
		// Past the basics, alternate riflemen and AT, favouring riflemen on a tie.
		return rifle <= at ? SquadType.RIFLE : SquadType.AT;
	}
}
