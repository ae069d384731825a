package com.c137.mtccraft.entity;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * One vehicle model's measured shape: gun, exhaust, tracks, hull outline and crew hatches.
 * The builder takes model units; the constructor scales the lengths to blocks by {@link #UNIT}.
 * Models without a record of their own fall back to {@link #M1}.
 */
public final class HullGeometry
{
	/**
	 * Declared double but initialised from a float literal, so the factor is the float nearest 0.1
	 * widened, not exactly 0.1; every scaled length carries that tiny error.
	 */
	private static final double UNIT = 0.1F;

	// --- gun: turret offset, gun height and forward offset, in blocks ---
	public final double turretFwd, gunHeight, gunFwd;

	/** Barrel length, in blocks. */
	public final double barrelLength;

	// --- the engine exhaust position, blocks ---
	public final double exhaustBack, exhaustHeight, exhaustLeft;

	// --- the tracks position, blocks ---
	public final double trackBack, trackSide;

	// --- the hull / turret outline, blocks: the hull extends {@code front} forward and {@code back}
	// aft, {@code halfWidth} each side, with its deck at {@code deck}; the turret is {@code turretHalf}
	// wide each side and reaches up to {@code roof}. {@code rampBack} is the stern ramp's reach (0 when
	// the model has none). ---
	public final double front, back, halfWidth;
	public final double deck, turretHalf, roof;
	public final double rampBack;

	/** Resting gun elevation, unscaled; 0 unless the model sets one. */
	public final float gunRest;

	// --- nose height, unscaled: 0.72 by default, 1 for boxy hulls ---
	public final double noseHeight;

	// --- whether the crew sit inside the hull ---
	public final boolean hullSeats;

	/** Whether the model has a rear door hinged at the back. */
	public final boolean backHinged;

	/** Hatch position (model x, z, top) per {@link CrewSeat#ordinal()}; null, or a null row, falls
	 *  back to the seat's own defaults. */
	@Nullable private final double[][] seats;

	private HullGeometry(Builder b)
	{
		turretFwd = b.turretFwd * UNIT;
		gunHeight = b.gunHeight * UNIT;
		gunFwd = b.gunFwd * UNIT;
		barrelLength = b.barrelLength * UNIT;
		exhaustBack = b.exhaustBack * UNIT;
		exhaustHeight = b.exhaustHeight * UNIT;
		exhaustLeft = b.exhaustLeft * UNIT;
		trackBack = b.trackBack * UNIT;
		trackSide = b.trackSide * UNIT;
		front = b.front * UNIT;
		back = b.back * UNIT;
		halfWidth = b.halfWidth * UNIT;
		deck = b.deck * UNIT;
		turretHalf = b.turretHalf * UNIT;
		roof = b.roof * UNIT;
		rampBack = b.rampBack * UNIT;
		// Gun elevation, nose height and the flags are copied unscaled; only lengths go through
		// UNIT.
		gunRest = b.gunRest;
		noseHeight = b.noseHeight;
		hullSeats = b.hullSeats;
		backHinged = b.backHinged;
		// The varargs array is kept as given, not copied, so its rows stay tied to the builder
		// call.
		seats = b.seats;
	}

	/** Turret forward offset, blocks. */
	public double turretFwd() { return turretFwd; }

	/** Gun height, blocks. */
	public double gunHeight() { return gunHeight; }

	/** Gun forward offset, blocks. */
	public double gunFwd() { return gunFwd; }

	/** Barrel length, blocks. */
	public double barrelLength() { return barrelLength; }

	/** Exhaust distance back, blocks. */
	public double exhaustBack() { return exhaustBack; }

	/** Exhaust height, blocks. */
	public double exhaustHeight() { return exhaustHeight; }

	/** Track distance back, blocks. */
	public double trackBack() { return trackBack; }

	/** Track distance to the side, blocks. */
	public double trackSide() { return trackSide; }

	/**
	 * One crew seat's hatch position (x, z, top) from this model's record, or the seat's own
	 * defaults when the model has no row for it.
	 */
	public double[] seat(CrewSeat seat)
	{
		// Covers a model with no hatches at all and one given fewer rows than there are seats;
		// either way the index falls through to the seat's defaults instead of throwing.
		double[] s = seats != null && seat.ordinal() < seats.length ? seats[seat.ordinal()] : null;
		// The returned row is the shared array from the record, so a caller that writes into it
		// changes that model's hatch for everyone; the fallback is a fresh array each call.
		return s != null ? s : new double[]{seat.modelX, seat.modelZ, seat.hatchTop};
	}

	/** Whole-hull length, front plus back, blocks. */
	public double length() { return front + back; }

	private static final class Builder
	{
		double turretFwd, gunHeight, gunFwd, barrelLength, exhaustBack, exhaustHeight, exhaustLeft,
			trackBack, trackSide, front, back, halfWidth, deck, turretHalf, roof,
			rampBack;
		float gunRest;
		/**
		 * Set here, not in the constructor, so boxy() can override it before build().
		 */
		double noseHeight = 0.72;
		boolean hullSeats, backHinged;
		@Nullable double[][] seats;

		Builder gun(double turretFwd, double gunHeight, double gunFwd, double barrelLength)
		{
			this.turretFwd = turretFwd;
			this.gunHeight = gunHeight;
			this.gunFwd = gunFwd;
			this.barrelLength = barrelLength;
			return this;
		}

		Builder exhaust(double back, double height, double left)
		{
			this.exhaustBack = back;
			this.exhaustHeight = height;
			this.exhaustLeft = left;
			return this;
		}

		Builder tracks(double back, double side)
		{
			this.trackBack = back;
			this.trackSide = side;
			return this;
		}

		Builder hull(double front, double back, double halfWidth, double deck, double turretHalf, double roof)
		{
			this.front = front;
			this.back = back;
			this.halfWidth = halfWidth;
			this.deck = deck;
			this.turretHalf = turretHalf;
			this.roof = roof;
			return this;
		}

		Builder ramp(double back) { this.rampBack = back; return this; }

		/** A boxy hull raises the nose height from the default 0.72 to 1. */
		Builder boxy() { this.noseHeight = 1; return this; }

		/** The crew sit inside the hull. */
		Builder hullSeats() { this.hullSeats = true; return this; }
		Builder backHinged() { this.backHinged = true; return this; }

		Builder rest(float elevation) { this.gunRest = elevation; return this; }

		/** Per-seat hatch positions, one row per {@link CrewSeat} ordinal; a null row uses the
		 *  seat's defaults. */
		Builder hatches(@Nullable double[]... seats)
		{
			// Row order must follow CrewSeat ordinals; a null entry keeps that position and falls
			// back to the seat's defaults.
			this.seats = seats;
			return this;
		}

		HullGeometry build() { return new HullGeometry(this); }
	}

	/**
	 * Every unset field stays 0, so a model that skips ramp() or rest() gets no ramp and level gun
	 * rest.
	 */
	private static Builder model() { return new Builder(); }

	/** One hatch position in model units. */
	private static double[] at(double x, double z, double top)
	{
		return new double[]{x, z, top};
	}

	/**
	 * The M1 Abrams — the fallback for any model without its own record.
	 */
	public static final HullGeometry M1 = model()
		.gun(2, 19, 26, 50)
		.exhaust(30, 17.0, 0)
		.tracks(35, 17)
		.hull(50, 43, 24, 17, 13, 37)
		.build();

	/** modelId → measured geometry. */
	private static final Map<String, HullGeometry> BY_MODEL = new HashMap<>();

	static
	{
		// Has no hatches, so every seat on this record uses its own defaults; the same holds for
		// any modelId that falls back to M1.
		BY_MODEL.put("m1_abrams", M1);
		BY_MODEL.put("m60", model()
			.gun(3, 30.9, 27, 52)
			.exhaust(45, 15, 0)
			.tracks(42, 19)
			.hull(46, 46, 24, 23, 18, 37)
			.hatches(
				at(-9.5, 4.5, 42.3),
				at(-6, -9, 36),
				at(8, 9, 37.4),
				at(0, -27, 23))
			.build());
		BY_MODEL.put("m113", model()
			.gun(1, 30, 8, 10)
			.exhaust(-4, 23.0, -19.2)
			.tracks(32, 15)
			.hull(34, 38, 18, 25, 4, 28.5)
			.boxy().ramp(40).hullSeats().backHinged()
			.hatches(
				at(-6, -1, 28.4),
				at(-6, 2, 24),
				at(0, 18, 25.6),
				at(12.5, -14, 25.8))
			.build());
		// Separate from M1 and "m1_abrams": this key has its own measurements and hatches.
		BY_MODEL.put("m1", model()
			.gun(3, 25.8, 21, 54)
			.exhaust(52.7, 16.5, 0)
			.tracks(47.4, 19.1)
			.hull(51, 53, 24.6, 21, 17, 34)
			.hatches(
				at(-9, 3, 34),
				at(-6, -8, 29),
				at(9, 3, 31.35),
				at(0, -37, 19.65))
			.build());
		// A null third row leaves that seat on its defaults while keeping the fourth row at its
		// ordinal.
		BY_MODEL.put("zsu23_4", model()
			.gun(1, 23.6, 17.5, 27).exhaust(38.5, 14.9, -20.9).tracks(39.2, 17.3)
			.hull(44, 41, 21, 18, 15, 28.6)
			.hatches(at(-8.5, 6.5, 30.4), at(8, 4, 26), null, at(10.5, -27.5, 17.8)).build());
		// Negative gun offsets put the turret behind the hull centre; scaled, -18 becomes about
		// -1.8 blocks.
		BY_MODEL.put("2s1", model()
			.gun(-18, 25.6, -5.5, 54.5).exhaust(-14, 16.8, -19).tracks(44.3, 15.6)
			.hull(46, 47, 19.9, 20, 14, 30)
			.hatches(at(7.5, 22, 31.4), at(0, 20, 27), at(-7, 23, 30.8), at(9, -26, 21.9)).build());
		BY_MODEL.put("2s3", model()
			.gun(-16, 28.6, 2, 58).exhaust(-21.5, 18.8, -20).tracks(47.4, 17.6)
			.hull(50, 52, 21, 22, 17, 35)
			.hatches(at(9, 14, 37), at(0, 16, 31), at(-8, 18, 35.1), at(10.5, -36, 22.8)).build());
		// All four rows repeat one position apart from the last's back offset, so those seats open
		// from the same spot.
		BY_MODEL.put("bm21", model()
			.gun(-26.5, 30.6, -30, 39).exhaust(8.8, 9.0, -11.0).tracks(40.2, 12.9)
			.hull(49, 48, 15.9, 25, 12, 39).boxy()
			.hullSeats()
			.hatches(at(-6, -24, 26), at(-6, -24, 26), at(-6, -24, 26), at(6, -24, 26))
			.build());
		BY_MODEL.put("t55", model()
			.gun(5, 25, 15, 63).exhaust(28, 17, 21).tracks(44.2, 16.7)
			.hull(44.4, 47.8, 21.2, 20.4, 13.2, 30.8)
			.hatches(at(5.6, -2.5, 32.9), at(5.6, -12.5, 29.9), at(-5.8, -1.5, 32.1), at(8.6, -24.6, 20.2)).build());
		BY_MODEL.put("t64", model()
			.gun(6, 22.5, 15, 62.5).exhaust(46, 16.0, 12.0).tracks(42.5, 17.8)
			.hull(44.7, 50.5, 22.3, 19.3, 13.4, 28)
			.hatches(at(6, -3, 30.2),
				at(6, -13, 27.2),
				at(-6, -2.6, 29.6),
				at(0, -25.4, 18.7)).build());
		BY_MODEL.put("t72", model().gun(2, 24.2, 13, 65.7).exhaust(28.5, 16, 22.4).tracks(43, 19.1)
			.hull(46, 53.2, 23.7, 20, 16, 29.1)
			.hatches(at(7.5, 3, 31),
				at(7.5, -7, 28),
				at(-7.5, 3.5, 29.8),
				at(0, -25, 19)).build());
		BY_MODEL.put("t80", model().gun(2, 23.6, 13, 67).exhaust(46.9, 15.6, 0)
			.tracks(43.9, 19.2).hull(46.2, 47.9, 23.9, 17.6, 16.1, 28.6)
			.hatches(at(7.5, 3, 30.5),
				at(7.5, -7, 27.5),
				at(-7.5, 3.5, 29.4),
				at(0, -25.5, 18.6)).build());
		BY_MODEL.put("bmp", model().gun(2, 24, 10, 38).exhaust(-19, 17, -21).tracks(42.1, 17)
			.hull(43.2, 43.2, 19.1, 19.2, 11.7, 28)
			.hatches(at(-6.2, 2, 29.2), at(6.2, 2, 29.2), null, at(9, -21.5, 20)).build());
		BY_MODEL.put("bmp3", model().gun(4, 27.4, 14, 44).exhaust(35, 19, 20).tracks(44, 18)
			.hull(46.5, 47.3, 20.2, 23.4, 13.2, 30.9)
			.hatches(at(-6.6, -1, 31.6), at(6.6, -1, 31.6), null, at(0, -22.6, 24.2)).build());
		BY_MODEL.put("btr", model()
			.gun(12, 27.7, 18, 20).exhaust(45.8, 19.2, 12.6).tracks(27.6, 15.5)
			.hull(46.4, 49, 18.9, 24.6, 7.2, 30.3).boxy()
			.hullSeats()
			.hatches(at(-6.3, -29, 26.1), at(0, -12, 24.6), null, at(6.3, -29, 25.5)).build());
		BY_MODEL.put("brdm2", model()
			.gun(1, 26.6, 4, 23)
			.exhaust(30.6, 21.1, 10.5)
			.tracks(21.3, 12)               // wheeled: the tracks entry places the wheels' dust
			.hull(36.1, 37.4, 15.7, 23.5, 7.2, 29.2).boxy()
			.hullSeats()
			.hatches(at(-5.3, -19.6, 25), at(0, -1, 23.5), null, at(5.3, -19.6, 24.4)).build());
		BY_MODEL.put("stryker", model()
			.gun(8, 36, 9, 17)
			.exhaust(-23, 20.4, -17.9)
			.tracks(28, 13.6)               // wheeled: the tracks entry places the wheels' dust
			.hull(46.3, 45.7, 26, 30, 3.8, 37.5).boxy().ramp(47.7)
			.hullSeats()
			.hatches(at(2.5, 8.5, 32.7), at(0, -8, 30), null, at(9.6, -22.6, 29.6)).build());
		// Shares the m113 exhaust and hatch rows, with its own gun, track and hull measurements.
		BY_MODEL.put("m113_tow", model().gun(-12.8, 35.4, -12.8, 12.5).exhaust(-4, 23.0, -19.2)
			.tracks(33, 14.3).hull(33.5, 35.8, 19.2, 24, 1.7, 34.7)
			.boxy().ramp(37.8)
			.hullSeats().backHinged()
			.hatches(at(-6, -1, 28.4), at(-6, 2, 24), at(0, 18, 25.6), at(12.5, -14, 25.8)).build());
		BY_MODEL.put("m901", model().gun(1, 34, -4, 9.6).exhaust(-4, 23.0, -19.2)
			.tracks(33, 14.3).hull(33.5, 35.8, 19.2, 24, 10.6, 33.2)
			.boxy().ramp(37.8)
			.hullSeats().backHinged()
			.hatches(at(-6, -1, 28.4), at(-6, 2, 24), at(0, 18, 25.6), at(12.5, -14, 25.8)).build());
		// rest(50f) is stored unscaled, so gunRest is 50 while the lengths are scaled by UNIT.
		BY_MODEL.put("m106", model().gun(-19, 12.2, -23, 14.5).exhaust(-4, 23.0, -19.2)
			.tracks(31.6, 14.3).hull(33, 35.8, 19.2, 24, 8.2, 12)
			.boxy().ramp(37.8)
			.hullSeats().backHinged().rest(50f)
			.hatches(at(-6, -1, 28.4), at(-6, 2, 24), at(0, 18, 25.6), at(12.5, -14, 25.8)).build());
		BY_MODEL.put("m163", model().gun(-6, 29.2, -5, 19.4).exhaust(-4, 23.0, -19.2)
			.tracks(33, 14.3).hull(33.5, 35.8, 19.2, 24, 7.9, 31.8)
			.boxy().ramp(37.8)
			.hullSeats().backHinged()
			.hatches(at(-6, -1, 28.4), at(-6, 2, 24), at(0, 18, 25.6), at(12.5, -14, 25.8)).build());
	}

	/** The model's record, or {@link #M1} for a {@code modelId} with no record. */
	public static HullGeometry of(String modelId)
	{
		// An unknown or missing id never yields null; callers always get a usable
		// geometry.
		return BY_MODEL.getOrDefault(modelId, M1);
	}
}
