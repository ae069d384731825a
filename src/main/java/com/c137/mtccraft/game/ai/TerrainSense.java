package com.c137.mtccraft.game.ai;

import com.c137.mtccraft.game.VisionSystem;
import com.c137.mtccraft.game.map.BattlefieldData;
import com.c137.mtccraft.game.map.MapLayout;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Where should a unit go on this map? Scores positions by height over the
 * threat, lines of sight to it, nearby cover, flat ground and roads, and keeps
 * away from water.
 */
public final class TerrainSense {
    private TerrainSense() {}

    public enum Use { TANK_FIRE, TANK_HIDE, INFANTRY, OBSERVE }

    /**
     * Best ground within {@code radius} of {@code near}, given a known threat
     * position. Candidates: the ground at {@code near} plus 20 random points in
     * the disc that lie inside the map.
     */
    public static Vec3 bestPosition(ServerLevel level, Vec3 near, double radius,
                                    Vec3 threatAt, Use use, long seed) {
        RandomSource r = RandomSource.m_216335_(seed);
        MapLayout map = BattlefieldData.get(level).builtLayout();
        Vec3 best = ground(level, near.f_82479_, near.f_82481_);
        // The 0.5 bonus means a candidate must clearly beat the current spot before the unit
        // moves.
        double bestScore = score(level, map, best, threatAt, use) + 0.5; // prefer staying
        for (int i = 0; i < 20; i++) {
            double ang = r.m_188500_() * Math.PI * 2;
            // The square root spreads points evenly over the disc area instead of bunching them at
            // the centre.
            double d = radius * Math.sqrt(r.m_188500_()); // uniform disc
            Vec3 p = ground(level, near.f_82479_ + Math.cos(ang) * d, near.f_82481_ + Math.sin(ang) * d);
            // Candidates outside the map are skipped; with no layout all are kept.
            if (map != null && !map.contains(p.f_82479_, p.f_82481_)) continue;
            // small penalty for distance
            double s = score(level, map, p, threatAt, use) - d * 0.03;
            if (s > bestScore) { bestScore = s; best = p; }
        }
        return best;
    }

    public static Vec3 ground(ServerLevel level, double x, double z) {
        int bx = net.minecraft.util.Mth.m_14107_(x), bz = net.minecraft.util.Mth.m_14107_(z);
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
        return new Vec3(bx + 0.5, y, bz + 0.5);
    }

    private static double score(ServerLevel level, MapLayout map, Vec3 p, Vec3 threatAt, Use use) {
        BlockPos feet = BlockPos.m_274446_(p);
        // A fluid at the feet or the block below rules the spot out.
        if (!level.m_6425_(feet.m_7495_()).m_76178_() || !level.m_6425_(feet).m_76178_())
            return -99;
        // Keep away from the map's water.
        if (map != null && map.waterDistance(p.f_82479_ - map.origin.m_123341_(),
                p.f_82481_ - map.origin.m_123343_()) < 10.0) return -99;
        Vec3 threatEye = ground(level, threatAt.f_82479_, threatAt.f_82481_).m_82520_(0, 2.2, 0);
        // Measured from threat ground level: 6 blocks higher gives 1, and the score part is
        // clamped to -1..2.
        double rise = (p.f_82480_ - threatEye.f_82480_ + 2.2) / 6.0; // >0 when above the threat
        double s = net.minecraft.util.Mth.m_14008_(rise, -1, 2.0);
        boolean onRoad = isRoad(level.m_8055_(feet.m_7495_()));
        if (use == Use.TANK_FIRE || use == Use.TANK_HIDE) {
            // Tanks need flat ground around them.
            if (!flatEnough(level, p)) return -99;
            boolean turrShow = VisionSystem.clearLine(level,
                    threatEye, p.m_82520_(0, 2.7, 0));
            boolean hullShow = VisionSystem.clearLine(level,
                    threatEye, p.m_82520_(0, 1.0, 0));
            if (use == Use.TANK_FIRE) {
                // For firing, a spot without turret sight is kept only as a poor fallback, never
                // rejected outright.
                if (!turrShow) return s - 3;                 // can't fire from here
                if (!hullShow) s += 2.5;                     // hull-down
            } else {
                if (!turrShow) s += 3;                       // fully hidden from the threat
            }
            s += cover(level, feet, 3) * 1.5;                // nearby cover
            if (onRoad) s -= 0.3;
            return s;
        }
        boolean turretSees = VisionSystem.clearLine(level, p.m_82520_(0, 1.5, 0), threatEye);
        boolean rimSees = VisionSystem.clearLine(level, p.m_82520_(0, 0.9, 0), threatEye);
        s += cover(level, feet, 1) * 3;
        if (use == Use.OBSERVE) {
            // Observation spots with no view still score, just well below any that see.
            if (!turretSees) return s - 4;   // no view of the threat
            s += rise * 1.5;                     // high ground sees further
        } else {
            if (turretSees && !rimSees) s += 1.5; // sees over cover while low is hidden
            if (!turretSees) s += 0.5;
        }
        if (onRoad) s -= 1;
        return s;
    }

    /** Ground three blocks away in each direction is within one block of the tank's height. */
    private static boolean flatEnough(ServerLevel level, Vec3 p) {
        int y = net.minecraft.util.Mth.m_14107_(p.f_82480_);
        for (int[] o : new int[][]{{3,0},{-3,0},{0,3},{0,-3}}) {
            int h = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                net.minecraft.util.Mth.m_14107_(p.f_82479_) + o[0], net.minecraft.util.Mth.m_14107_(p.f_82481_) + o[1]);
            if (Math.abs(h - y) > 1) return false;
        }
        return true;
    }

    private static boolean isRoad(net.minecraft.world.level.block.state.BlockState s) {
        return s.m_60713_(net.minecraft.world.level.block.Blocks.f_49994_)
            || s.m_60713_(net.minecraft.world.level.block.Blocks.f_152481_)
            || s.m_60713_(net.minecraft.world.level.block.Blocks.f_50222_)
            || s.m_60713_(net.minecraft.world.level.block.Blocks.f_50546_);
    }

    /** Share of the blocks in a box of radius {@code r}, from the feet up two
     *  blocks, that give cover; 30% filled counts as full cover. */
    public static float cover(ServerLevel level, BlockPos at, int r) {
        int hit = 0, n = 0;
        // The box is (2r+1)² × 3 blocks, e.g. 147 blocks for r = 3.
        for (BlockPos p : BlockPos.m_121940_(at.m_7918_(-r, 0, -r), at.m_7918_(r, 2, r))) {
            n++;
            var s = level.m_8055_(p);
            // Air counts towards the total but never as cover.
            if (s.m_60795_()) continue;
            // blocks in either tag count as cover
            if (s.m_204336_(net.minecraft.tags.BlockTags.f_13035_)
             || s.m_204336_(net.minecraft.tags.BlockTags.f_13106_))
                hit++;
            else if (s.m_60815_()) hit++; // other occluding blocks count too
        }
        // Filling 30% of the box reaches 1.0, e.g. 45 of 147 blocks.
        return Math.min(1f, hit / (n * 0.3f));
    }
}
