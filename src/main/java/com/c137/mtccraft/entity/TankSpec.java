package com.c137.mtccraft.entity;

/**
 * The static definition of a tank model.
 *
 * @param id          registry path
 * @param name        display name
 * @param maxHp       full-tank HP pool
 * @param gunDamage   base damage of a turret projectile
 * @param reloadTicks turret projectile reload cooldown, in ticks
 * @param modelId     the model used by this vehicle
 * @param parts       comma-separated names of the parts fitted to this vehicle
 */
public record TankSpec(
        String id,
        String name,
        Nation nation,
        UnitCategory category,
        int tier,
        boolean premium,
        int cost,
        String modelId,
        String parts,
        float maxHp,
        float gunDamage,
        int reloadTicks,
        float sightRange,
        float optics,
        float signature,
        float speedScale,
        float powerScale,
        float traverse,
        // Colour tint; a look() refit resets it to -1.
        int tint,
        // Main rack capacity, see {@link #fullRack}.
        int rackAp,
        // Carrier (APC) flag.
        boolean carrier,
        // Main gun family.
        Weapon weapon,
        // Missiles fitted alongside the main weapon.
        int missiles) {

    /** Max passengers of a carrier vehicle. */
    public static final int CARRIER_CAPACITY = 8;

    /** Visual-only refit: a new model and part list on the same stats, with the tint cleared. */
    public TankSpec look(String model, String variantParts) {
        // Only the model, parts and tint change; -1 is the tint value for a reset.
        return new TankSpec(id, name, nation, category, tier, premium, cost, model,
                variantParts, maxHp, gunDamage, reloadTicks, sightRange, optics, signature,
                speedScale, powerScale, traverse, -1, rackAp, carrier, weapon, missiles);
    }

    /** Copy of this spec with another weapon and missile count. */
    public TankSpec arm(Weapon weapon, int missiles) {
        return new TankSpec(id, name, nation, category, tier, premium, cost, modelId, parts,
                maxHp, gunDamage, reloadTicks, sightRange, optics, signature, speedScale,
                powerScale, traverse, tint, rackAp, carrier, weapon, missiles);
    }

    /** Copy of this spec flagged as a carrier. */
    public TankSpec carrying() {
        return new TankSpec(id, name, nation, category, tier, premium, cost, modelId, parts,
                maxHp, gunDamage, reloadTicks, sightRange, optics, signature, speedScale,
                powerScale, traverse, tint, rackAp, true, weapon, missiles);
    }

    /** Whether the fitted weapon is armed. */
    public boolean armed() {
        return weapon.armed();
    }

    /**
     * Whether a bone belongs to a fitted part. The first four characters of the bone name are
     * a prefix and are skipped; a part also matches names that continue with {@code _}.
     */
    public boolean showsPart(String bone) {
        // Bone names shorter than 4 characters throw here. For example, a bone named
        // "xxx_tracks_l" matches the part "tracks".
        var part = bone.substring(4); // skip the bone prefix
        for (var p : parts.split(",")) {
            // Empty entries from stray commas are skipped, so an empty part list matches nothing.
            if (p.isEmpty()) continue;
            if (part.equals(p) || part.startsWith(p + "_")) return true;
        }
        return false;
    }

    /** Full rack size for a shell type: a cannon carries {@code rackAp} AP and half that of any
     *  other type; other weapons carry {@code rackAp} of their main ammo and the missile count
     *  as HEAT. Unarmed vehicles carry nothing. */
    public int fullRack(ShellType type) {
        if (!weapon.armed()) return 0;
        // Integer division: rackAp 15 gives 7 rounds for each non-AP cannon shell type.
        if (weapon == Weapon.CANNON) return type == ShellType.AP ? rackAp : rackAp / 2;
        // A weapon with no own ammo type is treated as firing AP.
        ShellType main = weapon.ammo == null ? ShellType.AP : weapon.ammo;
        if (type == main) return rackAp;
        // Any type that is neither the main ammo nor HEAT gets 0. When the main ammo is HEAT, the
        // earlier branch returns rackAp instead.
        return type == ShellType.HEAT ? missiles : 0;
    }

    /** Whether {@code type} is fired as a missile: HEAT on an ATGM, or HEAT on a non-cannon
     *  weapon with missiles fitted. */
    public boolean missileRound(ShellType type) {
        return type == ShellType.HEAT
                && (weapon == Weapon.ATGM || weapon != Weapon.CANNON && missiles > 0);
    }

    /** Top speed in the given gear, scaled by this spec. */
    public float topSpeed(Gear gear) {
        // For example, a gear top speed of 10 with speedScale 0.8 gives 8.
        return gear.topSpeed * speedScale;
    }

    /** Top speed in {@link Gear#FOURTH}. */
    public float maxSpeed() {
        return topSpeed(Gear.FOURTH);
    }
}
