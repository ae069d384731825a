package com.c137.mtccraft.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The vehicle table — every unit in both nations' ladders, as one table.
 *
 * <ul>
 *   <li><b>Tiers are designed, grades are computed.</b> A tier is a platform with its own
 *       fit-out ({@link #mbt} for the armour, {@link #carrier} and {@link #armed} for the rest).
 *       A grade changes nothing but arithmetic ({@link #GRADE_STEP}).</li>
 *   <li><b>No bare numbers in a ladder.</b> A power figure is {@code base × POWER_STEP^(tier−1)}
 *       ({@link TierLaw#power}); each role scales the laws by its own factors in {@link #armed}.</li>
 *   <li><b>Looks.</b> {@link TankSpec#look} names the model family and a comma list of
 *       fit-out flags for each vehicle.</li>
 * </ul>
 */
public final class TankSpecs {

    /* ---- the ladder laws, one place -------------------------------------------------------- */

    /** Tier-1 hit points — the base every hull figure rides on. */
    private static final float T1_HP = 500f;
    /** Tier-1 main-gun damage. */
    private static final float T1_DAMAGE = 175f;
    /** Tier-1 reload, ticks. */
    private static final int T1_RELOAD = 180;
    /** Tier-1 detection/engagement radius, blocks. */
    private static final float T1_SIGHT = 128f;

    /** Per-grade step: +6% hit points and damage per grade. */
    private static final float GRADE_STEP = 0.06f;
    /** Credit cost of a full-price unit by tier; each role pays a share of it. */
    private static final int[] TIER_COST = { 120, 180, 240 };

    /* ---- model stems ---------------------------------------------------------------------- */

    public static final String TANK_MODEL = "m1_abrams";
    /**
     * The carrier model stem is only a default; vehicles with a look entry name their own model
     * family there.
     */
    public static final String CARRIER_MODEL = "m113";

    /* ---- paint tints, ARGB ---------------------------------------------------------------- */

    private static final int USA_PAINT  = 0xFFFFFFFF;
    private static final int USA_OLIVE  = 0xFFB5B08A;
    private static final int USSR_GREEN = 0xFF9FB27C;

    /* ---- registry ------------------------------------------------------------------------- */

    private static final Map<String, TankSpec> BY_ID = new LinkedHashMap<>();

    /* ---- USA — M60 and Abrams lines, carriers and support --------------------------------- */

    public static final TankSpec M60A1 = add(mbt("m60a1", "M60A1", Nation.USA, 1, 0, false, 0.85f, 0.90f, 2.0f, USA_PAINT, 16)
            .look("m60", "a1"));

    public static final TankSpec M60A3 = add(mbt("m60a3", "M60A3", Nation.USA, 1, 1, false, 0.85f, 0.95f, 2.0f, USA_PAINT, 16)
            .look("m60", "a3"));

    public static final TankSpec M60A3_RISE = add(mbt("m60a3_rise", "M60A3 RISE", Nation.USA, 1, 2, false, 0.87f, 0.95f, 2.1f, USA_PAINT, 16)
            .look("m60", "a3,rise"));

    /* Tier 2: the XM1 prototype and the 105mm M1s. */
    public static final TankSpec XM1      = add(mbt("xm1", "XM-1 (Chrysler)", Nation.USA, 2, 0, false, 1.05f, 1.05f, 2.4f, USA_OLIVE, 18)
            .look("m1", "xm1,gun105,cup1,early"));
    public static final TankSpec M1_105   = add(mbt("m1_105", "M1 Abrams (105mm)", Nation.USA, 2, 1, false, 1.0f, 1.0f, 2.5f, USA_OLIVE, 18)
            .look("m1", "prod,gun105,cup1,early,rack"));
    public static final TankSpec M1IP     = add(mbt("m1ip", "M1IP", Nation.USA, 2, 2, true, 1.0f, 1.0f, 2.5f, USA_OLIVE, 18)
            .look("m1", "prod,gun105,cup1,ip,rack,stow"));

    /* Tier 3: the 120mm Abrams; the look flags list each variant's fit-out. */
    public static final TankSpec M1A1     = add(mbt("m1a1", "M1A1 Abrams", Nation.USA, 3, 0, false, 1.0f, 1.0f, 2.5f, USA_PAINT, 20)
            .look("m1", "prod,gun120,cup1,ip,rack,stow,nbc"));
    public static final TankSpec M1A1_HC  = add(mbt("m1a1_hc", "M1A1 HC", Nation.USA, 3, 1, true, 0.96f, 1.0f, 2.5f, USA_PAINT, 20)
            .look("m1", "prod,gun120,cup1,ip,rack,stow,nbc,hc,plow"));
    public static final TankSpec M1A2     = add(mbt("m1a2", "M1A2 Abrams", Nation.USA, 3, 1, false, 0.97f, 1.05f, 2.8f, 0xFFC9CDB8, 22)
            .look("m1", "prod,gun120,cup2,cupmg,ip,rack,stow,nbc,citv,a2"));
    public static final TankSpec M1A2_SEP = add(mbt("m1a2_sep", "M1A2 SEP", Nation.USA, 3, 2, false, 0.97f, 1.05f, 2.8f, 0xFFC9CDB8, 22)
            .look("m1", "prod,gun120,cup2,cupmg,ip,rack,stow,nbc,citv,a2,sep"));
    public static final TankSpec M1A2_SEP2 = add(mbt("m1a2_sep2", "M1A2 SEPv2", Nation.USA, 3, 3, false, 0.96f, 1.05f, 2.9f, 0xFFC9CDB8, 22)
            .look("m1", "prod,gun120,cup2,ip,rack,stow,nbc,citv,a2,sep,crows,lags"));
    public static final TankSpec M1A2_SEP3 = add(mbt("m1a2_sep3", "M1A2 SEPv3", Nation.USA, 3, 4, false, 0.95f, 1.05f, 3.0f, 0xFFC9CDB8, 22)
            .look("m1", "prod,gun120,cup2,ip,rack,stow,nbc,citv,a2,sep,crows,lags,v3"));

    /* Carriers and armed support vehicles. */
    public static final TankSpec M113       = add(carrier("m113", "M113A3", Nation.USA, 1, "m113", 1.1f, USA_PAINT));
    public static final TankSpec STRYKER    = add(carrier("m1126", "M1126 Stryker", Nation.USA, 2, "m113", 1.3f, USA_OLIVE)
            .look("stryker", "m1126"));
    public static final TankSpec M113_TOW   = add(armed("m113_tow", "M113A3 TOW", Nation.USA, UnitCategory.ATGM, 1, 0, false, USA_PAINT, Weapon.ATGM)
            .look("m113_tow", ""));
    public static final TankSpec M901       = add(armed("m901", "M901 ITV", Nation.USA, UnitCategory.ATGM, 2, 0, false, USA_PAINT, Weapon.ATGM)
            .look("m901", ""));
    public static final TankSpec M106       = add(armed("m106", "M106 Mortar Carrier", Nation.USA, UnitCategory.ARTILLERY, 1, 0, false, USA_PAINT, Weapon.MORTAR)
            .look("m106", ""));
    public static final TankSpec M163       = add(armed("m163", "M163 VADS", Nation.USA, UnitCategory.AA, 1, 0, false, USA_PAINT, Weapon.AA_GUN)
            .look("m163", ""));
    public static final TankSpec M_SHORAD   = add(armed("m_shorad", "M-SHORAD", Nation.USA, UnitCategory.AA, 3, 0, false, USA_OLIVE, Weapon.AA_GUN)
            .arm(Weapon.AA_GUN, 2)
            .look("stryker", "shorad"));

    /* ---- USSR — T-series line, carriers and support --------------------------------------- */

    public static final TankSpec T55  = add(mbt("t55", "T-55", Nation.USSR, 1, 0, false, 0.9f, 0.90f, 1.8f, USSR_GREEN, 15)
            .look("t55", "t55"));
    public static final TankSpec T62  = add(mbt("t62", "T-62", Nation.USSR, 1, 1, false, 0.9f, 0.90f, 1.8f, USSR_GREEN, 15)
            .look("t55", "t62"));
    public static final TankSpec T64  = add(mbt("t64", "T-64", Nation.USSR, 1, 2, false, 0.95f, 0.95f, 1.9f, USSR_GREEN, 14)
            .look("t64", ""));
    public static final TankSpec T72  = add(mbt("t72", "T-72", Nation.USSR, 2, 0, false, 0.95f, 1.0f, 2.2f, USSR_GREEN, 16)
            .look("t72", "cast"));
    public static final TankSpec T72B = add(mbt("t72b", "T-72B", Nation.USSR, 2, 1, false, 0.93f, 1.0f, 2.2f, USSR_GREEN, 16)
            .look("t72", "cast,b"));
    public static final TankSpec T80  = add(mbt("t80", "T-80", Nation.USSR, 2, 2, false, 1.1f, 1.1f, 2.4f, USSR_GREEN, 16)
            .look("t80", "b"));
    public static final TankSpec T80U = add(mbt("t80u", "T-80U", Nation.USSR, 3, 0, false, 1.1f, 1.1f, 2.6f, USSR_GREEN, 18)
            .look("t80", "u"));
    public static final TankSpec T90A = add(mbt("t90a", "T-90A", Nation.USSR, 3, 1, false, 0.98f, 1.05f, 2.7f, USSR_GREEN, 18)
            .look("t72", "t90"));

    public static final TankSpec BTR60   = add(carrier("btr60pb", "BTR-60PB", Nation.USSR, 1, "m113", 1.25f, USSR_GREEN)
            .look("btr", "60pb"));
    public static final TankSpec BTR80   = add(carrier("btr80", "BTR-80", Nation.USSR, 2, "m113", 1.3f, USSR_GREEN)
            .look("btr", "80"));
    public static final TankSpec BMP1    = add(armed("bmp1", "BMP-1", Nation.USSR, UnitCategory.IFV, 1, 0, false, USSR_GREEN, Weapon.CANNON).carrying()
            .look("bmp", "bmp1"));
    public static final TankSpec BMP2    = add(armed("bmp2", "BMP-2", Nation.USSR, UnitCategory.IFV, 2, 0, false, USSR_GREEN, Weapon.AUTOCANNON)
            .arm(Weapon.AUTOCANNON, 4)
            .carrying()
            .look("bmp", "bmp2"));
    public static final TankSpec BMP3    = add(armed("bmp3", "BMP-3", Nation.USSR, UnitCategory.IFV, 3, 0, false, USSR_GREEN, Weapon.CANNON).carrying()
            .look("bmp3", ""));
    public static final TankSpec BRDM2   = add(armed("brdm2", "BRDM-2", Nation.USSR, UnitCategory.LIGHT, 2, 0, false, USSR_GREEN, Weapon.HMG)
            .look("brdm2", "mg"));
    public static final TankSpec BRDM2_KONKURS = add(armed("brdm2_konkurs", "BRDM-2 Konkurs", Nation.USSR, UnitCategory.ATGM, 2, 1, false, USSR_GREEN, Weapon.ATGM)
            .look("brdm2", "konkurs"));
    public static final TankSpec ZSU23   = add(armed("zsu23_4", "ZSU-23-4 Shilka", Nation.USSR, UnitCategory.AA, 1, 0, false, USSR_GREEN, Weapon.AA_GUN)
            .look("zsu23_4", ""));
    public static final TankSpec GVOZDIKA = add(armed("2s1", "2S1 Gvozdika", Nation.USSR, UnitCategory.ARTILLERY, 1, 0, false, USSR_GREEN, Weapon.HOWITZER)
            .look("2s1", ""));
    public static final TankSpec GRAD     = add(armed("bm21", "BM-21 Grad", Nation.USSR, UnitCategory.ARTILLERY, 1, 1, false, USSR_GREEN, Weapon.MLRS)
            .look("bm21", ""));
    public static final TankSpec AKATSIYA = add(armed("2s3", "2S3 Akatsiya", Nation.USSR, UnitCategory.ARTILLERY, 2, 0, false, USSR_GREEN, Weapon.HOWITZER)
            .look("2s3", ""));

    /* ---- fallback ------------------------------------------------------------------------- */

    /** The spec returned for an unknown id. */
    public static final TankSpec DEFAULT = M1A1;

    private TankSpecs() {}

    /* ========================================================================================
     *  Factories — one argument list, one place where a law is applied.
     * ======================================================================================== */

    /** A battle-tank tier at a grade: the design numbers lifted by the laws and the grade. */
    private static TankSpec mbt(String id, String name, Nation nation, int tier, int grade, boolean premium,
            float speedMul, float powerMul, float traverse, int tint, int ap) {
        // Grade lifts hit points and damage linearly, not by the tier law: grade 2 gives 1 + 0.06
        // × 2 = 1.12.
        float grading = 1f + GRADE_STEP * grade;
        // Tier 3 grade 0 works out to 500 × 1.45² ≈ 1051 hit points and 175 × 1.45² ≈ 368 damage;
        // reload is round(180 × 0.95²) = 162 ticks.
        return new TankSpec(
                id, name, nation, UnitCategory.MBT, tier, premium, price(UnitCategory.MBT, tier, premium),
                TANK_MODEL, "",
                TierLaw.power(T1_HP, tier) * grading,
                TierLaw.power(T1_DAMAGE, tier) * grading,
                TierLaw.reload(T1_RELOAD, tier),
                TierLaw.range(T1_SIGHT, tier),
                1f + 0.1f * (tier - 1) + 0.03f * grade, 1f, speedMul, powerMul, traverse, tint, ap,
                false, Weapon.CANNON, 0);
    }

    /** A personnel carrier: a share of the tier's hit points, no gun damage, an HMG. */
    private static TankSpec carrier(String id, String name, Nation nation, int tier, String model, float speedMul, int tint) {
        // Carriers take no grade and are never premium; damage is zero and the reload is the flat
        // tier-1 figure, since their HMG is not scaled by the tier laws.
        return new TankSpec(
                id, name, nation, UnitCategory.APC, tier, false, price(UnitCategory.APC, tier, false),
                model, "",
                TierLaw.power(T1_HP, tier) * 0.35f,
                0, T1_RELOAD,
                TierLaw.range(T1_SIGHT, tier) * 0.8f,
                1f, 0.8f, speedMul, 1.2f, 4f, tint, 30,
                true, Weapon.HMG, 0);
    }

    /** An armed non-tank at a grade: each role scales the tier laws by its own factors,
     *  and a grade lifts hit points and damage. */
    private static TankSpec armed(String id, String name, Nation nation, UnitCategory category, int tier, int grade, boolean premium, int tint, Weapon weapon) {
        // hp, damage, reload and range multipliers, then per-role speed, signature, traverse and rack figures
        float[] f;
        // Each row has eight entries in a fixed order; the last is the rack figure, stored as a
        // float and truncated to int on use, so it must stay a whole number.
        switch (category) {
            case IFV ->      f = new float[]{0.50f, 0.35f, 0.30f, 1.00f, 1.15f, 0.85f, 3.5f, 40};
            case ATGM ->     f = new float[]{0.40f, 1.30f, 1.60f, 1.25f, 1.10f, 0.75f, 2.5f, 10};
            case ARTILLERY ->f = new float[]{0.45f, 1.20f, 1.50f, 0.90f, 0.95f, 0.90f, 2.0f, 20};
            case AA ->       f = new float[]{0.45f, 0.25f, 0.15f, 1.10f, 1.05f, 0.85f, 5.0f, 60};
            case LIGHT ->    f = new float[]{0.55f, 0.75f, 0.80f, 1.15f, 1.30f, 0.70f, 3.5f, 20};
            // Any category without a row here, including MBT and APC, gets the tier laws unscaled.
            default ->       f = new float[]{1.00f, 1.00f, 1.00f, 1.00f, 1.00f, 1.00f, 2.5f, 20};
        }
        // Tier 1 grade 1 ATGM: 500 × 0.40 × 1.06 = 212 hit points and 175 × 1.30 × 1.06 ≈ 241
        // damage.
        float grading = 1f + GRADE_STEP * grade;
        // The optics step here leaves out the per-grade 0.03 that tanks get, so grades of armed
        // vehicles do not change their optics.
        return new TankSpec(
                id, name, nation, category, tier, premium, price(category, tier, premium),
                TANK_MODEL, "",
                TierLaw.power(T1_HP, tier) * f[0] * grading,
                TierLaw.power(T1_DAMAGE, tier) * f[1] * grading,
                Math.round(TierLaw.reload(T1_RELOAD, tier) * f[2]),
                TierLaw.range(T1_SIGHT, tier) * f[3],
                1f + 0.1f * (tier - 1), f[5], f[4], 1.1f, f[6], tint, (int) f[7],
                false, weapon, 0);
    }

    /** Anti-tank missile damage for a tier. */
    public static float missileDamage(int tier) {
        // Tier 2 works out to 175 × 1.45 × 1.2 ≈ 304.5, independent of grade.
        return TierLaw.power(T1_DAMAGE, tier) * 1.2f;
    }

    /* ---- pricing --------------------------------------------------------------------------- */

    /** The share of the tier's credit cost each role pays. */
    private static float costShare(UnitCategory category) {
        // The switch covers every category with no default, so adding a category fails compilation
        // here until it is given a share.
        return switch (category) {
            case APC -> 0.60f;
            case ATGM -> 0.80f;
            case ARTILLERY -> 0.90f;
            case IFV -> 0.75f;
            case AA -> 0.60f;
            case LIGHT -> 0.70f;
            case MBT -> 1.00f;
        };
    }

    private static int price(UnitCategory category, int tier, boolean premium) {
        // Tiers above the table are capped at the top entry; a tier below 1 gives a negative index
        // and throws.
        float base = TIER_COST[Math.min(tier, TIER_COST.length) - 1] * costShare(category);
        if (premium) base *= 1.15f;
        // Prices round to the nearest 5: an IFV at tier 2 is 180 × 0.75 = 135; a premium MBT at
        // tier 2 is 180 × 1.15 = 207, which becomes 205.
        return Math.round(base / 5f) * 5;
    }

    /* ---- registry -------------------------------------------------------------------------- */

    private static TankSpec add(TankSpec spec) {
        // A repeated id replaces the earlier spec but keeps the first one's position in the
        // registration order.
        BY_ID.put(spec.id(), spec);
        return spec;
    }

    /** The spec for an id, or the default tank for an unknown one — never null. */
    public static TankSpec byId(String id) {
        // DEFAULT must be assigned after M1A1, because static fields initialise in textual order
        // and an earlier read would see null.
        return BY_ID.getOrDefault(id, DEFAULT);
    }

    /** True if {@code id} names a shipped spec. */
    public static boolean exists(String id) {
        return BY_ID.containsKey(id);
    }

    /** The whole catalogue, in registration order. */
    public static List<TankSpec> all() {
        // The copy is immutable and does not follow later registrations.
        return List.copyOf(BY_ID.values());
    }

    /** One side's catalogue, in registration order. */
    public static List<TankSpec> of(Nation nation) {
        // A fresh mutable list on each call; callers may change it without touching the registry.
        List<TankSpec> out = new ArrayList<>();
        for (TankSpec s : BY_ID.values()) if (s.nation() == nation) out.add(s);
        return out;
    }
}
