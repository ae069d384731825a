/*
 * Declares the common gameplay settings through one shared builder, then builds them into SPEC.
 * Forge fills the values when it loads the common config file that MtcCraft registers. Static
 * initialisers run in textual order, so SPEC must stay the last field; a setting declared after it
 * would be left out of the spec.
 */
package com.c137.mtccraft;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Common config: gameplay tuning.
 */
public class Config {
    /**
     * Every define call adds a key to this builder in declaration order, and that order is also
     * the order of keys in the written file.
     */
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    /**
     * Off by default, so shell blasts leave terrain intact unless a server opts in.
     */
    public static final ForgeConfigSpec.BooleanValue SHELLS_BREAK_BLOCKS = BUILDER
            .comment("Whether HE/HEAT shell explosions destroy blocks")
            .define("shellsBreakBlocks", false);

    public static final ForgeConfigSpec.BooleanValue TANKS_CRUSH_BLOCKS = BUILDER
            .comment("Whether a moving tank flattens leaves, plants, crops, glass and fences in its path")
            .define("tanksCrushBlocks", true);

    /**
     * defineInRange makes the spec reject file values outside 0.05 to 20 and fall back to the
     * default of 1.0 when Forge corrects the file.
     */
    public static final ForgeConfigSpec.DoubleValue TANK_HEALTH_SCALE = BUILDER
            .comment("Multiplier on every tank model's hit points (M60A1 500, M1A1 1051, M1A2 1114)")
            .defineInRange("tankHealthScale", 1.0, 0.05, 20.0);

    public static final ForgeConfigSpec.DoubleValue RELOAD_SCALE = BUILDER
            .comment("Multiplier on how long the loader holds the load key per round "
                    + "(M60A1 9 s, M1A1 8.1 s, M1A2 8.1 s)")
            .defineInRange("reloadScale", 1.0, 0.05, 10.0);

    /**
     * The lower bound of 1.0 prevents an empty station from ever making these actions faster than
     * a crewed one.
     */
    public static final ForgeConfigSpec.DoubleValue STAND_IN_SLOWDOWN = BUILDER
            .comment("How many times longer loading, engine start-up and spotting take when the station is empty",
                    "and another crewman covers it (e.g. driving alone)")
            .defineInRange("standInSlowdown", 2.5, 1.0, 20.0);

    /**
     * The lower bound of 0.1 minutes (6 seconds) keeps the fuel duration positive, so a zero
     * setting never reaches code that uses it.
     */
    public static final ForgeConfigSpec.DoubleValue FUEL_MINUTES = BUILDER
            .comment("Minutes of flat-out driving on a full tank (idling burns a fifth as fast)")
            .defineInRange("fuelMinutes", 20.0, 0.1, 1000.0);

    /**
     * Values from 2 to 64 blocks are accepted; anything outside that falls back to 10.
     */
    public static final ForgeConfigSpec.DoubleValue FLAG_RADIUS = BUILDER
            .comment("Radius, in blocks, of a capture flag's circle")
            .defineInRange("flagRadius", 10.0, 2.0, 64.0);

    public static final ForgeConfigSpec.IntValue AI_RESPAWN_SECONDS = BUILDER
            .comment("Unused since the AI buys its own replacements with supply; kept so old config files still load")
            .defineInRange("aiRespawnSeconds", 30, 0, 3600);

    public static final ForgeConfigSpec.DoubleValue AI_RANGE = BUILDER
            .comment("How far, in blocks, AI tanks look for enemies")
            .defineInRange("aiRange", 112.0, 8.0, 256.0);

    public static final ForgeConfigSpec.DoubleValue AI_SPREAD = BUILDER
            .comment("AI gunner inaccuracy, in degrees (0 = perfect aim)")
            .defineInRange("aiSpread", 1.0, 0.0, 10.0);

    public static final ForgeConfigSpec.BooleanValue AI_ATTACK_NO_TEAM = BUILDER
            .comment("Whether AI tanks attack players and tanks that are on no team")
            .define("aiAttackNoTeam", true);

    public static final ForgeConfigSpec.BooleanValue AI_USES_SUPPLIES = BUILDER
            .comment("Whether AI tanks burn fuel and run out of shells like players do")
            .define("aiUsesSupplies", false);

    public static final ForgeConfigSpec.BooleanValue FOG_OF_WAR = BUILDER
            .comment("Fog of war: enemy tanks and soldiers stay hidden until your side spots them",
                    "(cover, movement, firing and facing all count). AI tanks only shoot what their side has spotted.")
            .define("fogOfWar", true);

    /**
     * Integer range 1 to 1000000, so an HQ always starts with at least one hit point.
     */
    public static final ForgeConfigSpec.IntValue HQ_HEALTH = BUILDER
            .comment("Hit points of a side's command HQ; destroying the enemy's wins the match",
                    "(an M60A1's AP round does 175, an HE round 70 plus blast)")
            .defineInRange("hqHealth", 5000, 1, 1000000);

    public static final ForgeConfigSpec SPEC = BUILDER.build();
}
