/*
 * Turns a map layout's bridges and buildings into block-placing jobs. jobs wraps each bridge and
 * each building in its own Runnable. HQ buildings go to hq with a Painter from flipAbout, keyed on
 * the sign of front and the building centre; all others go to building, which switches on the type
 * to a builder. Those builders work in a Frame's local (u, v) grid, and most call plot first to
 * clear the site and lay a foundation, then build at heights offset from the ground y it returns.
 * Variation is keyed to MapLayout.hash01 with a salt taken from the building position; gableRoof,
 * blast and run are shared helpers.
 */
package com.c137.mtccraft.game.map;

import com.c137.mtccraft.block.HqBlock;
import com.c137.mtccraft.game.TankTeam;
import com.c137.mtccraft.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.block.state.properties.WallSide;

/**
 * Buildings, bridges and the two bases.
 *
 * Most structures level their own plot before building, and are written
 * block by block through {@link Painter}.
 */
final class MapStructures {
    /**
     * Roads keep the HQ perimeter open: a wall cell is placed only where p.roadDistance exceeds
     * this, so each road crossing leaves a gate about ten blocks wide.
     */
    private static final double GATE_HALF = 5.0;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private MapStructures() {}

    /** All structure blocks for the given layout, as independent jobs. */
    static List<Runnable> jobs(Painter p) {
        // The returned list has every bridge first, then every building, each in layout order;
        // each lambda captures p and its own record.
        MapLayout layout = p.layout;
        List<Runnable> out = new ArrayList<>();
        for (MapLayout.Bridge br : layout.bridges) {
            // Bridges and ordinary buildings get flipAbout(false, 0, 0). An HQ gets a flip about
            // its own centre when front is negative, and hq reads p.flipped() on that Painter to
            // pick the team's blocks and TankTeam.
            out.add(() -> bridge(p.flipAbout(false, 0, 0), br));
        }
        for (MapLayout.Building b : layout.buildings) {
            if (b.type() == MapLayout.BuildingType.HQ) {
                out.add(() -> hq(p.flipAbout(b.front() < 0, b.x(), b.z()), b));
            } else {
                out.add(() -> building(p.flipAbout(false, 0, 0), b));
            }
        }
        return out;
    }

    // ── Dispatch ────────────────────────────────────────────────────────────

    private static void building(Painter p, MapLayout.Building b) {
        // The Frame is built once per building and passed to the type's builder; the salt below
        // seeds each builder's hash01 picks.
        Frame f = new Frame(b);
        // Mixes both coordinates into one seed, e.g. x 10, z 3 gives 79190 + 3 = 79193.
        long salt = b.x() * 7919L + b.z();
        switch (b.type()) {
            case HOUSE -> house(p, f, 1, salt);
            case BIG_HOUSE -> house(p, f, 2, salt);
            // Same two-floor build as BIG_HOUSE, but the shifted salt changes its roof, plaster
            // and blast picks from those of a BIG_HOUSE at the same spot.
            case FARMHOUSE -> house(p, f, 2, salt + 3);
            case BARN -> barn(p, f);
            case CHURCH -> church(p, f);
            case WINDMILL -> windmill(p, f);
            case WATCHTOWER -> watchtower(p, f, salt);
            case FUEL_STATION -> fuelStation(p, f);
            case SANDBAGS -> sandbags(p, f);
            case HUT -> hut(p, f, salt);
            case RUIN -> ruin(p, f, salt);
            case BUNKER -> bunker(p, f);
            case WRECK -> wreck(p, f, salt);
            case WIRE -> wire(p, f);
            case SMOKESTACK -> smokestack(p, f, salt);
            // Any type without a case here, HQ among them, places nothing through this switch.
            default -> {}
        }
    }

    // ── Local frame: u runs along the long axis, v along the width ──────────

    private record Frame(int cx, int cz, boolean alongX, int front, int hu, int hv) {
        /**
         * Half extents use integer division, so a length of 9 gives hu 4 and covers u -4..4, nine
         * blocks, while a length of 10 gives hu 5 and covers eleven.
         */
        Frame(MapLayout.Building b) {
            this(b.x(), b.z(), b.alongX(), b.front(), b.length() / 2, b.width() / 2);
        }

        /**
         * With alongX, u moves along x and v along z; otherwise u moves along z and v along x. In
         * both cases v is multiplied by front, so a negative front mirrors the width axis and +v
         * points to the building's front. Example: alongX false, cx 100, front -1, v 3 gives x 97.
         */
        int x(int u, int v) {
            return alongX ? cx + u : cx + v * front;
        }

        int z(int u, int v) {
            return alongX ? cz + v * front : cz + u;
        }

        /** Direction of increasing u. */
        Direction dirU() {
            // Matches x and z above: with alongX, growing u grows x; otherwise it grows z.
            return alongX ? Direction.EAST : Direction.SOUTH;
        }

        /** Direction of increasing v. */
        Direction dirV() {
            // Follows the sign of front in the same way that x and z scale v by front, so stairs,
            // ladders and beams placed with it face the mirrored side when front is negative.
            return alongX ? (front > 0 ? Direction.SOUTH : Direction.NORTH)
                          : (front > 0 ? Direction.EAST : Direction.WEST);
        }
    }

    /**
     * Every frame-relative write goes through here, turning (u, v) into world x and z while y
     * passes through unchanged.
     */
    private static void put(Painter p, Frame f, int u, int y, int v, BlockState s) {
        p.set(f.x(u, v), y, f.z(u, v), s);
    }

    /**
     * Block overload; it takes b.m_49966_() and delegates to the BlockState version.
     */
    private static void put(Painter p, Frame f, int u, int y, int v, Block b) {
        put(p, f, u, y, v, b.m_49966_());
    }

    /**
     * Levels the footprint (plus {@code margin}) to its centre height, clearing
     * {@code clearHeight} blocks of air and setting a foundation under the
     * footprint. Returns the building's ground y.
     */
    private static int plot(Painter p, Frame f, int margin, int clearHeight) {
        // Uses Blocks.f_50652_ as the foundation when the caller names none.
        return plot(p, f, margin, clearHeight, Blocks.f_50652_);
    }

    /**
     * The whole plot is levelled to the ground height at the centre column, so a site on a slope
     * is cut or built up to that one y.
     */
    private static int plot(Painter p, Frame f, int margin, int clearHeight, Block foundation) {
        int g = p.ground(f.cx, f.cz);
        for (int u = -f.hu - margin; u <= f.hu + margin; u++) {
            for (int v = -f.hv - margin; v <= f.hv + margin; v++) {
                // Clears the full margin ring as well as the footprint, so nothing stands next to
                // the walls.
                for (int y = g + 1; y <= g + clearHeight; y++) {
                    put(p, f, u, y, v, Painter.AIR);
                }
                // Only cells inside the footprint get a foundation. The loop below always writes
                // row g, because y >= g holds there, and then goes on downward only while isSoft
                // holds. It stops at the first cell that is not soft or after g - 6, so it writes
                // at most seven rows.
                if (Math.abs(u) <= f.hu && Math.abs(v) <= f.hv) {
                    // Fill soft ground below the floor, at most six blocks deep
                    for (int y = g; y >= g - 6 && (Painter.isSoft(p.get(f.x(u, v), y, f.z(u, v))) || y >= g); y--) {
                        put(p, f, u, y, v, foundation);
                    }
                }
            }
        }
        // Callers treat this as floor level: the floor goes at g and walls start at g + 1.
        return g;
    }

    // ── Houses / farmhouse ──────────────────────────────────────────────────

    private static void house(Painter p, Frame f, int floors, long salt) {
        // Each floor is four rows, so one floor gives 4 and two give 8; the roof sits on the last
        // of these rows.
        int wallTop = 4 * floors;
        // The cleared height leaves room for the roof, whose ridge is hv + 1 rows above the wall
        // top, plus a few rows of margin.
        int g = plot(p, f, 1, wallTop + f.hv + 4);

        // Roof stairs and ridge slab are picked as a pair, so both come from the same family;
        // about 40% of hash values pick the first pair.
        boolean darkRoof = MapLayout.hash01(salt, 1, 0) < 0.4;
        Block roof = darkRoof ? Blocks.f_152560_ : Blocks.f_50193_;
        Block ridgeSlab = darkRoof ? Blocks.f_152561_ : Blocks.f_50410_;
        // The plaster comes from one of two pairs depending on whether the map definition is
        // winter, with a 60% or 70% split inside each pair.
        Block plaster = p.layout.def.winter
                ? (MapLayout.hash01(salt, 2, 0) < 0.6 ? Blocks.f_50076_ : Blocks.f_50222_)
                : (MapLayout.hash01(salt, 2, 0) < 0.7 ? Blocks.f_50287_ : Blocks.f_50471_);

        for (int u = -f.hu; u <= f.hu; u++) {
            for (int v = -f.hv; v <= f.hv; v++) {
                // Cells with both flags set are corners; cells with one set lie on a wall; cells
                // with neither are interior.
                boolean edgeU = Math.abs(u) == f.hu;
                boolean edgeV = Math.abs(v) == f.hv;

                // Floor
                put(p, f, u, g, v, (edgeU || edgeV) ? Blocks.f_50652_.m_49966_() : Blocks.f_50741_.m_49966_());

                for (int y = 1; y <= wallTop; y++) {
                    BlockState s;
                    // In the interior, row 4 of a two-floor house becomes the upper floor; a
                    // one-floor house keeps all of its interior rows empty.
                    if (!edgeU && !edgeV) {
                        s = (floors > 1 && y == 4) ? Blocks.f_50741_.m_49966_() : Painter.AIR; // upper floor
                    } else if (edgeU && edgeV) {
                        s = Blocks.f_50000_.m_49966_();
                    } else {
                        // Wall rows repeat every four: row 1 and every fourth row above the plinth
                        // hold a beam whose axis runs along its wall, and rows 2 and 3 of each
                        // storey may hold windows.
                        if (y == 1) {
                            s = Blocks.f_50652_.m_49966_();    // plinth
                        } else if (y % 4 == 0) {
                            s = Blocks.f_50000_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_,
                                    edgeV ? f.dirU().m_122434_() : f.dirV().m_122434_());
                        } else {
                            // along is the coordinate that runs along this wall. A window is
                            // placed where |along| % 3 == 1, e.g. along -4, -1, 1 and 4, on rows
                            // 2, 3, 6 and 7.
                            int along = edgeV ? u : v;
                            boolean window = (y % 4 == 2 || y % 4 == 3) && (Math.abs(along) % 3 == 1);
                            s = window ? Blocks.f_50058_.m_49966_() : plaster.m_49966_();
                        }
                    }
                    put(p, f, u, g + y, v, s);
                }
            }
        }

        // Front door
        put(p, f, 0, g + 1, f.hv, Painter.AIR);
        // The doorway is two blocks high in the middle of the +v wall, the building's front side.
        put(p, f, 0, g + 2, f.hv, Painter.AIR);
        // Placed one block outside the doorway at floor level.
        put(p, f, 0, g, f.hv + 1, Blocks.f_50409_.m_49966_());

        // The roof starts on the top wall row, so its first ring replaces that row.
        gableRoof(p, f, g + wallTop, roof, ridgeSlab, plaster);

        // Shot up: a blast ripped into a wall
        if (MapLayout.hash01(salt, 3, 0) < 0.35) {
            // Maps the hash to a u on the wall: a hash of 0.75 with hu 4 gives round(0.5 * 4) = 2.
            int hu = (int) Math.round((MapLayout.hash01(salt, 4, 0) * 2 - 1) * f.hu);
            // The blast centre lies between g + 2 and g + wallTop + 3; wallTop 4 with a hash of
            // 0.5 gives g + 2 + 3 = g + 5.
            int hy = g + 2 + (int) (MapLayout.hash01(salt, 5, 0) * (wallTop + 2));
            // The blast hits either the front or the back long wall, one each with even odds.
            int hv = MapLayout.hash01(salt, 6, 0) < 0.5 ? -f.hv : f.hv;
            // A radius of 2 removes a few blocks of wall; blast never carves the floor row at g.
            blast(p, f, hu, hy, hv, 2, g);
        }
    }

    /** Stair gable roof; the ridge runs along u and the gable ends are closed. */
    private static void gableRoof(Painter p, Frame f, int base, Block stairs, Block slab, Block gable) {
        // The roof reaches one block past the walls on each side across v, and in the u loop below
        // one block past each end.
        int lo = -f.hv - 1, hi = f.hv + 1;
        // Each step moves in from both eaves and up one row. Because lo + hi is 0, the two sides
        // meet at v 0 after hv + 1 steps, so the ridge row is always a single slab. Example: hv 2
        // gives pairs (-3, 3), (-2, 2), (-1, 1) and then the slab at 0, four rows in all.
        for (int k = 0; lo + k <= hi - k; k++) {
            int y = base + k, a = lo + k, b = hi - k;
            for (int u = -f.hu - 1; u <= f.hu + 1; u++) {
                if (a == b) {
                    put(p, f, u, y, a, slab.m_49966_());
                } else {
                    // The two sides take opposite facings, dirV and its reverse, so they slope
                    // toward each other.
                    put(p, f, u, y, a, stairs.m_49966_()
                            .m_61124_(StairBlock.f_56841_, f.dirV()));
                    put(p, f, u, y, b, stairs.m_49966_()
                            .m_61124_(StairBlock.f_56841_, f.dirV().m_122424_()));
                }
            }
            // Close the gable ends
            for (int v = a + 1; v < b; v++) {
                put(p, f, -f.hu, y, v, gable);
                put(p, f, f.hu, y, v, gable);
                // Empties the roof space between the gable ends on each row. At row 0 this also
                // removes the top row of the long walls inside the end walls.
                for (int u = -f.hu + 1; u < f.hu; u++) {
                    put(p, f, u, y, v, Painter.AIR);
                }
            }
        }
    }

    /** Carve a sphere of air and drop rubble on the ground in front of it. */
    private static void blast(Painter p, Frame f, int cu, int cy, int cv, int r, int ground) {
        // Checks every cell of the cube that holds the sphere.
        for (int du = -r; du <= r; du++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dv = -r; dv <= r; dv++) {
                    // The + 1 widens the sphere a little: with r 2, offsets such as (2, 1, 0) at
                    // distance squared 5 are cut too. Cells at or below ground are kept, so the
                    // floor survives.
                    if (du * du + dy * dy + dv * dv <= r * r + 1 && cy + dy > ground) {
                        put(p, f, cu + du, cy + dy, cv + dv, Painter.AIR);
                    }
                }
            }
        }
        for (int i = -1; i <= 1; i++) {
            // Rubble lands two blocks outward from the blast centre on the side cv points to; a cv
            // of 0 counts as negative and gets -2.
            int v = cv + (cv > 0 ? 2 : -2);
            // Three rubble blocks in a row across u, at ground + 1, each written through p.soft.
            p.soft(f.x(cu + i, v), ground + 1, f.z(cu + i, v), Blocks.f_50409_.m_49966_());
        }
    }

    // ── Barn ────────────────────────────────────────────────────────────────

    private static void barn(Painter p, Frame f) {
        // Clears 13 rows to fit the five-row walls and the roof above them.
        int g = plot(p, f, 1, 13);

        for (int u = -f.hu; u <= f.hu; u++) {
            for (int v = -f.hv; v <= f.hv; v++) {
                boolean edgeU = Math.abs(u) == f.hu;
                boolean edgeV = Math.abs(v) == f.hv;

                // The barn floor uses Blocks.f_50546_ instead of the house floor blocks.
                put(p, f, u, g, v, Blocks.f_50546_);

                // Five rows of wall; corners take Blocks.f_50005_ and the other wall cells take
                // Blocks.f_50741_, with no windows.
                for (int y = 1; y <= 5; y++) {
                    BlockState s;
                    if (!edgeU && !edgeV) {
                        s = Painter.AIR;
                    } else if (edgeU && edgeV) {
                        s = Blocks.f_50005_.m_49966_();
                    } else {
                        s = Blocks.f_50741_.m_49966_();
                    }
                    put(p, f, u, g + y, v, s);
                }
            }
        }

        // Wide doors at both ends; stacks along the inside of the long walls
        for (int v = -1; v <= 1; v++) {
            for (int y = 1; y <= 4; y++) {
                // Each end wall gets a three-wide, four-high opening centred on v 0.
                put(p, f, -f.hu, g + y, v, Painter.AIR);
                put(p, f, f.hu, g + y, v, Painter.AIR);
            }
        }
        // The stacks fill u from -hu + 2 to -hu + 4, two rows high, just inside each long wall at
        // the -u end.
        for (int u = -f.hu + 2; u <= -f.hu + 4; u++) {
            for (int y = 1; y <= 2; y++) {
                put(p, f, u, g + y, -f.hv + 1, Blocks.f_50335_);
                put(p, f, u, g + y, f.hv - 1, Blocks.f_50335_);
            }
        }

        // The roof starts at the fifth wall row and replaces it, as in house.
        gableRoof(p, f, g + 5, Blocks.f_50373_, Blocks.f_50403_, Blocks.f_50741_);
    }

    // ── Church ──────────────────────────────────────────────────────────────

    private static void church(Painter p, Frame f) {
        // Margin 2 and 30 rows of clearance leave room for the steeple, whose cap reaches g + 27.
        int g = plot(p, f, 2, 30);
        // The tower's five-block square spans u from hu - 4 to hu, so its outer face lines up with
        // the +u end wall.
        int towerU = f.hu - 2;

        for (int u = -f.hu; u <= f.hu; u++) {
            for (int v = -f.hv; v <= f.hv; v++) {
                boolean edge = Math.abs(u) == f.hu || Math.abs(v) == f.hv;
                // The whole floor is Blocks.f_50387_, edge cells included.
                put(p, f, u, g, v, Blocks.f_50387_);

                // Seven rows of wall. Windows go on the long walls only, at every u divisible by 3
                // and rows 3 to 5, and only where u < towerU - 2 keeps them clear of the tower's
                // inner wall.
                for (int y = 1; y <= 7; y++) {
                    BlockState s = Painter.AIR;
                    if (edge) {
                        // Windows on the long walls, clear of the tower
                        boolean window = (Math.abs(v) == f.hv && Math.abs(u) % 3 == 0
                                && y >= 3 && y <= 5 && u < towerU - 2);
                        s = window ? Blocks.f_50058_.m_49966_() : Blocks.f_50222_.m_49966_();
                    }
                    put(p, f, u, g + y, v, s);
                }
            }
        }

        // Door in the end wall away from the tower
        for (int v = -1; v <= 1; v++) {
            for (int y = 1; y <= 4; y++) {
                // A three-wide, four-high doorway in the -u end wall, across from the tower.
                put(p, f, -f.hu, g + y, v, Painter.AIR);
            }
        }
        // The nave roof starts on the seventh wall row.
        gableRoof(p, f, g + 7, Blocks.f_152560_, Blocks.f_152561_, Blocks.f_50222_);

        // Steeple at the +u end
        int top = 22;
        // The tower interior is set to air on every row but 17, which cuts through any nave roof
        // inside the tower.
        for (int u = towerU - 2; u <= towerU + 2; u++) {
            for (int v = -2; v <= 2; v++) {
                boolean edge = (Math.abs(u - towerU) == 2 || Math.abs(v) == 2);
                for (int y = 1; y <= top; y++) {
                    BlockState s = Painter.AIR;
                    if (edge) {
                        // Belfry: four openings at the top
                        boolean belfry = y >= 18 && y <= 20 && (Math.abs(u - towerU) + Math.abs(v)) <= 3
                                && !(Math.abs(u - towerU) == 2 && Math.abs(v) == 2);
                        s = belfry ? Painter.AIR : Blocks.f_50222_.m_49966_();
                    } else if (y == 17) {
                        // A floor at row 17 inside the tower, under the bell.
                        s = Blocks.f_50741_.m_49966_();
                    }
                    put(p, f, u, g + y, v, s);
                }
            }
        }
        for (int y = 1; y <= 17; y++) {
            // The column at v -1 stands against the inside of the v -2 wall and replaces the
            // row-17 floor in its own cell, which leaves a way up to the belfry.
            put(p, f, towerU, g + y, -1, Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, f.dirV()));
        }
        put(p, f, towerU, g + 18, 0, Blocks.f_50680_);  // bell

        // Stepped spire with a cap on top
        for (int k = 0; k <= 3; k++) {
            int r = 3 - k;
            for (int u = towerU - r; u <= towerU + r; u++) {
                for (int v = -r; v <= r; v++) {
                    if (Math.abs(u - towerU) == r || Math.abs(v) == r) {
                        put(p, f, u, g + top + 1 + k, v, Blocks.f_152559_);
                    }
                }
            }
        }
        // The cap sits one row above the radius-0 ring, at top + 5.
        put(p, f, towerU, g + top + 5, 0, Blocks.f_152587_);
    }

    // ── Windmill ────────────────────────────────────────────────────────────

    private static void windmill(Painter p, Frame f) {
        // The windmill uses a fixed nine-by-nine grid around the centre and does not use the
        // building's length or width.
        int g = plot(p, f, 1, 20);

        // Round tower with a tapering cap
        for (int u = -4; u <= 4; u++) {
            for (int v = -4; v <= 4; v++) {
                // Only cells within 3.6 of the centre are used; those beyond 2.4 form the wall
                // ring. Example: (3, 2) at 3.61 is dropped, (3, 1) at 3.16 and (2, 2) at 2.83 are
                // wall, and (2, 1) at 2.24 is interior.
                double d = Math.hypot(u, v);
                if (d > 3.6) continue;
                put(p, f, u, g, v, Blocks.f_50652_);
                boolean wall = d > 2.4;
                for (int y = 1; y <= 12; y++) {
                    BlockState s = !wall ? Painter.AIR
                            : (y <= 4 ? Blocks.f_50652_.m_49966_() : Blocks.f_50287_.m_49966_());
                    put(p, f, u, g + y, v, s);
                }
                // Four solid layers whose radius shrinks by 1 each time, 3.6 down to 0.6, so the
                // top layer is only the centre cell.
                for (int k = 0; k < 4; k++) {
                    if (d <= 3.6 - k) put(p, f, u, g + 13 + k, v, Blocks.f_50741_);
                }
            }
        }
        // A two-high doorway where the wall ring meets v 3, on the +v side.
        put(p, f, 0, g + 1, 3, Painter.AIR);
        put(p, f, 0, g + 2, 3, Painter.AIR);

        // Hub and sails
        int hub = g + 10, sv = 4;
        put(p, f, 0, hub, sv, Blocks.f_50000_);
        // Four arms of six blocks around the hub, each with a second block beside it on a side
        // that turns with the arm (+u above, -u below, one row down on the right, one row up on
        // the left), which gives a pinwheel shape.
        for (int i = 1; i <= 6; i++) {
            put(p, f, 0, hub + i, sv, Blocks.f_50741_);
            put(p, f, 1, hub + i, sv, Blocks.f_50041_);
            put(p, f, 0, hub - i, sv, Blocks.f_50741_);
            put(p, f, -1, hub - i, sv, Blocks.f_50041_);
            put(p, f, i, hub, sv, Blocks.f_50741_);
            put(p, f, i, hub - 1, sv, Blocks.f_50041_);
            put(p, f, -i, hub, sv, Blocks.f_50741_);
            put(p, f, -i, hub + 1, sv, Blocks.f_50041_);
        }
    }

    // ── Watchtower ──────────────────────────────────────────────────────────

    private static void watchtower(Painter p, Frame f, long salt) {
        // Another fixed seven-by-seven tower, independent of the building size; its walls rise to
        // top + 1.
        int g = plot(p, f, 1, 16);
        int top = 13;

        for (int u = -3; u <= 3; u++) {
            for (int v = -3; v <= 3; v++) {
                boolean edge = Math.abs(u) == 3 || Math.abs(v) == 3;
                put(p, f, u, g, v, Blocks.f_50222_);
                for (int y = 1; y <= top + 1; y++) {
                    BlockState s = Painter.AIR;
                    if (edge) {
                        // Weathered wall with crenellations and a few holes
                        double r = MapLayout.hash01(salt, u * 31 + v, y);
                        // Every other cell of the top row is left open. With a negative odd sum
                        // Java's % gives -1, which still counts as odd.
                        boolean crenel = y == top + 1 && (u + v) % 2 != 0;
                        // In the four rows below the top and the top rows themselves, the chance
                        // of a hole rises by 0.12 a row: 0.12 at top - 3, 0.48 at top and 0.6 at
                        // top + 1.
                        boolean ruin = y > top - 4 && r < (y - (top - 4)) * 0.12;
                        if (crenel || ruin) {
                            s = Painter.AIR;
                        } else {
                            // Intact wall cells are about 25% Blocks.f_50223_, 20% Blocks.f_50224_
                            // and 55% Blocks.f_50222_.
                            s = (r < 0.25 ? Blocks.f_50223_ : r < 0.45 ? Blocks.f_50224_ : Blocks.f_50222_).m_49966_();
                        }
                    } else if (y == top - 1 && (u != 0 || v != -2)) {
                        s = Blocks.f_50741_.m_49966_();  // platform floor, hatch over the ladder
                    }
                    put(p, f, u, g + y, v, s);
                }
            }
        }
        for (int y = 1; y <= 2; y++) {
            // A two-high doorway in the +v wall at u 0.
            put(p, f, 0, g + y, 3, Painter.AIR);
        }
        for (int y = 1; y <= top - 1; y++) {
            // The ladder at (0, -2) runs from row 1 to row 12 and ends in the platform's open
            // cell.
            put(p, f, 0, g + y, -2, Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, f.dirV()));
        }
    }

    // ── Fuel station ────────────────────────────────────────────────────────

    private static void fuelStation(Painter p, Frame f) {
        // Clears eight rows; the flat roof sits at g + 5.
        int g = plot(p, f, 1, 8);

        for (int u = -f.hu; u <= f.hu; u++) {
            for (int v = -f.hv; v <= f.hv; v++) {
                put(p, f, u, g, v, Blocks.f_50470_);
                // Corner posts and a central pillar carry the roof
                boolean pillar = (Math.abs(u) == f.hu || u == 0) && Math.abs(v) == f.hv - 1;
                for (int y = 1; y <= 4; y++) {
                    put(p, f, u, g + y, v, pillar ? Blocks.f_50387_.m_49966_() : Painter.AIR);
                }
                // Flat roof with a hole in it
                boolean hole = Math.abs(u - 3) + Math.abs(v + 1) <= 2;
                put(p, f, u, g + 5, v, hole ? Painter.AIR : Blocks.f_50405_.m_49966_());
            }
        }

        // Pumps
        for (int u : new int[]{-3, 3}) {
            put(p, f, u, g + 1, 0, Blocks.f_50075_);
            put(p, f, u, g + 2, 0, Blocks.f_50504_);
        }

        // Small office at the far corner
        for (int u = -f.hu + 1; u <= -f.hu + 4; u++) {
            for (int v = -f.hv; v <= -f.hv + 2; v++) {
                boolean edge = u == -f.hu + 1 || u == -f.hu + 4 || v == -f.hv || v == -f.hv + 2;
                for (int y = 1; y <= 3; y++) {
                    put(p, f, u, g + y, v,
                            edge ? (y == 2 && v == -f.hv + 2 ? Blocks.f_50058_ : Blocks.f_50542_).m_49966_()
                                 : Painter.AIR);
                }
            }
        }
        // Door in the office's inner long wall, two blocks high through the window row.
        put(p, f, -f.hu + 2, g + 1, -f.hv + 2, Painter.AIR);
        put(p, f, -f.hu + 2, g + 2, -f.hv + 2, Painter.AIR);
    }

    // ── Sandbag emplacement ─────────────────────────────────────────────────

    private static void sandbags(Painter p, Frame f) {
        // No plot here: the whole line sits at the ground height of the centre column, whatever
        // the terrain along it.
        int g = p.ground(f.cx, f.cz);
        // The top layer is shaped as a straight run along u.
        BlockState top = run(Blocks.f_220854_.m_49966_(), f.dirU());
        for (int u = -f.hu; u <= f.hu; u++) {
            put(p, f, u, g + 1, 0, Blocks.f_220844_);
            put(p, f, u, g + 2, 0, top);
        }
    }

    /** A wall block shaped as a straight low run along the given direction. */
    private static BlockState run(BlockState wall, Direction along) {
        // The axis of along picks which pair of side properties is set to LOW, so one helper
        // serves runs along either x or z. The other sides keep whatever the given state had.
        boolean x = along.m_122434_() == Direction.Axis.X;
        return wall.m_61124_(WallBlock.f_57949_, false)
                .m_61124_(x ? WallBlock.f_57950_ : WallBlock.f_57951_, WallSide.LOW)
                .m_61124_(x ? WallBlock.f_57953_ : WallBlock.f_57952_, WallSide.LOW);
    }

    // ── HQs ─────────────────────────────────────────────────────────────────

    private static void hq(Painter p, MapLayout.Building b) {
        // The HQ works in world x and z around the building centre, with no Frame and no plot, and
        // takes its whole compound's height from the ground at the centre.
        int cx = b.x(), cz = b.z();
        int g = p.ground(cx, cz);
        // All team-dependent blocks and the HQ block's TankTeam follow this flag.
        boolean blue = p.flipped();
        Block team = blue ? Blocks.f_50501_ : Blocks.f_50504_;
        Block wool = blue ? Blocks.f_50105_ : Blocks.f_50108_;

        int r = MapLayout.BASE_HALF;
        // Clear the compound and wall it in, leaving gaps where roads pass
        for (int x = cx - r; x <= cx + r; x++) {
            for (int z = cz - r; z <= cz + r; z++) {
                for (int y = g + 1; y <= g + 8; y++) {
                    p.set(x, y, z, Painter.AIR);
                }
                // Chebyshev distance, so each ring is a square. Example: (cx + r, cz + 3) lies on
                // ring r and becomes wall, while ring r - 1 gets the team strip.
                int ring = Math.max(Math.abs(x - cx), Math.abs(z - cz));
                if (ring == r - 1) {
                    p.set(x, g, z, team);                 // team strip on the floor
                }
                // Wall two rows high on the outer ring, left out within GATE_HALF of a road.
                if (ring == r && p.roadDistance(x, z) > GATE_HALF) {
                    p.set(x, g + 1, z, Blocks.f_220844_);
                    // Cells on the east and west faces, corners included, are shaped as runs going
                    // south; the north and south faces run east.
                    Direction along = Math.abs(x - cx) == r ? Direction.SOUTH : Direction.EAST;
                    p.set(x, g + 2, z, run(Blocks.f_220854_.m_49966_(), along));
                }
            }
        }

        // Parking stripes
        for (int z : new int[]{cz - 12, cz - 6, cz + 6, cz + 12}) {
            for (int x = cx - 6; x <= cx + 10; x++) {
                p.set(x, g, z, Blocks.f_50494_);
            }
        }

        // Command building against the west wall
        int bx0 = cx - 21, bx1 = cx - 12, bz0 = cz - 6, bz1 = cz + 6;
        for (int x = bx0; x <= bx1; x++) {
            for (int z = bz0; z <= bz1; z++) {
                boolean edge = x == bx0 || x == bx1 || z == bz0 || z == bz1;
                for (int y = 1; y <= 5; y++) {
                    // Walls five rows high. On the east face at row 3, a Blocks.f_50183_ cell goes
                    // wherever |z - cz| % 3 == 2, i.e. at z offsets ±2 and ±5; interior cells get
                    // Blocks.f_50016_.
                    Block s = edge
                            ? (y == 3 && x == bx1 && Math.abs(z - cz) % 3 == 2
                                    ? Blocks.f_50183_ : Blocks.f_50497_)
                            : Blocks.f_50016_;
                    p.set(x, g + y, z, s);
                }
                // The roof row at g + 6 covers the whole footprint.
                p.set(x, g + 6, z, Blocks.f_50497_);
                if (edge && x == bx1) {
                    // Row 5 of the east face is replaced with the team wool.
                    p.set(x, g + 5, z, wool);   // team colour stripe
                }
            }
        }
        // East door
        for (int z = cz - 1; z <= cz + 1; z++) {
            // The door is filled with Blocks.f_50016_, the same block as the interior.
            for (int y = 1; y <= 3; y++) p.set(bx1, g + y, z, Blocks.f_50016_);
        }
        // HQ block indoors
        p.set(bx0 + 2, g + 1, cz, HqBlock.of(ModBlocks.HQ.get(), blue ? TankTeam.BLUE : TankTeam.RED));
        p.set(bx0 + 2, g + 1, cz - 2, Blocks.f_50621_);
        p.set(bx0 + 2, g + 1, cz + 2, Blocks.f_50624_);
        p.set(bx0 + 1, g + 1, cz - 4, Blocks.f_50618_);
        p.set(bx0 + 1, g + 1, cz + 4, Blocks.f_50618_);
        p.set(bx0 + 4, g + 5, cz, Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));

        // Antenna mast on the roof and a team flag
        for (int y = 7; y <= 15; y++) {
            p.set(bx0 + 3, g + y, cz + 4, Blocks.f_50183_);
        }
        p.set(bx0 + 3, g + 16, cz + 4, Blocks.f_152587_);

        // The pole is nine rows high, east of the building, with a three-by-three wool flag on
        // rows 7 to 9 in the cells just south of it.
        for (int y = 1; y <= 9; y++) {
            p.set(bx1 + 3, g + y, cz - 9, Blocks.f_50005_);
        }
        for (int z = cz - 8; z <= cz - 6; z++) {
            for (int y = 7; y <= 9; y++) p.set(bx1 + 3, g + y, z, wool);
        }

        // Supply stacks in one corner
        for (int x = cx - 18; x <= cx - 13; x++) {
            for (int z = cz - 19; z <= cz - 17; z++) {
                // Tests on x + z mix the stack blocks and raise some to two rows. The == 0 tests
                // also hold for negative sums, since only exact multiples give 0.
                p.set(x, g + 1, z, (x + z) % 3 == 0 ? Blocks.f_50335_ : Blocks.f_50618_);
                if ((x + z) % 2 == 0) p.set(x, g + 2, z, Blocks.f_50618_);
            }
        }
        // A short row near the opposite wall
        for (int x = cx - 18; x <= cx - 13; x++) {
            // One row of Blocks.f_50256_ at z cz + 18, across the same x span.
            p.set(x, g + 1, cz + 18, Blocks.f_50256_);
        }

        // Watchtowers on all four corners
        for (int sx : new int[]{-1, 1}) {
            for (int sz : new int[]{-1, 1}) {
                // Each tower centre is set r - 3 in from the wall on both axes.
                int tx = cx + sx * (r - 3), tz = cz + sz * (r - 3);
                for (int dx = -1; dx <= 1; dx += 2) {
                    for (int dz = -1; dz <= 1; dz += 2) {
                        // Four posts eight rows high on the diagonal cells around the tower
                        // centre.
                        for (int y = 1; y <= 8; y++) p.set(tx + dx, g + y, tz + dz, Blocks.f_50000_);
                    }
                }
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        // A three-by-three platform at row 6 with a slab roof at row 9.
                        p.set(tx + dx, g + 6, tz + dz, Blocks.f_50741_);
                        p.set(tx + dx, g + 9, tz + dz,
                                Blocks.f_50399_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM));
                    }
                }
                for (int y = 1; y <= 5; y++) {
                    // The ladder stands on the side of the tower centre that faces the compound
                    // along z, and its facing turns with sz.
                    p.set(tx, g + y, tz - sz, Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_,
                            sz > 0 ? Direction.NORTH : Direction.SOUTH));
                }
                // The platform cell above the ladder is replaced with Blocks.f_50016_.
                p.set(tx, g + 6, tz - sz, Blocks.f_50016_);
            }
        }

        // Obstacle strip outside the east wall
        for (int x = cx + r + 3; x <= cx + r + 8; x++) {
            for (int z = cz - r; z <= cz + r; z++) {
                // Checkerboard cells in a band three to eight blocks east of the wall, within 14
                // of cz on z and at least 5 from any road; each is set on its own local ground
                // height.
                if ((x + z) % 2 == 0 && !(p.roadDistance(x, z) < 5) && Math.abs(z - cz) <= 14) {
                    int gy = p.ground(x, z);
                    p.set(x, gy + 1, z, Blocks.f_50611_);
                }
            }
        }
    }

    // ── Bridges ─────────────────────────────────────────────────────────────

    private static void bridge(Painter p, MapLayout.Bridge br) {
        // Half-size of a square that covers the span whatever its direction. Example: halfLen 10.2
        // and halfWidth 3 give ceil(15.2) = 16.
        int reach = (int) Math.ceil(br.halfLen() + br.halfWidth() + 2.0);
        int cx = (int) Math.round(br.cx()), cz = (int) Math.round(br.cz());
        // Edge runs and rails line up with whichever world axis the span's direction leans toward
        // more.
        Direction along = Math.abs(br.dx()) >= Math.abs(br.dz()) ? Direction.EAST : Direction.SOUTH;
        boolean wood = br.kind() == MapLayout.RoadKind.TRACK;
        boolean rail = br.kind() == MapLayout.RoadKind.RAIL;

        for (int x = cx - reach; x <= cx + reach; x++) {
            for (int z = cz - reach; z <= cz + reach; z++) {
                // (t, w) coordinates: along the span, across it
                double dx = x + 0.5 - br.cx(), dz = z + 0.5 - br.cz();
                double t = dx * br.dx() + dz * br.dz();
                double w = -dx * br.dz() + dz * br.dx();
                // Cells outside the rotated rectangle are skipped; the width test allows an extra
                // 0.5.
                if (Math.abs(t) > br.halfLen() || Math.abs(w) > br.halfWidth() + 0.5) continue;

                // edge marks the outer band on each side, from halfWidth - 0.5 to halfWidth + 0.5;
                // centre is the band where |w| < 1.2.
                boolean edge = Math.abs(w) >= br.halfWidth() - 0.5;
                boolean centre = Math.abs(w) < 1.2;

                // The deck block follows the road kind; only a ROAD bridge puts a different block
                // on its centre band.
                BlockState deck = wood ? Blocks.f_50741_.m_49966_()
                        : rail ? Blocks.f_49994_.m_49966_()
                        : (centre && br.kind() == MapLayout.RoadKind.ROAD
                                ? Blocks.f_50387_ : Blocks.f_50222_).m_49966_();
                // The deck goes at y 0 and the six rows above it are cleared; these heights are
                // fixed and do not come from p.ground.
                p.set(x, 0, z, deck);
                for (int y = 1; y <= 6; y++) p.set(x, y, z, Painter.AIR);

                if (edge) {
                    if (wood) {
                        p.set(x, 1, z, Blocks.f_50479_);
                    } else if (rail) {
                        p.set(x, 1, z, Blocks.f_50183_);  // railing
                    } else if (br.kind() == MapLayout.RoadKind.ROAD
                            && Math.floorMod((int) Math.round(t), 10) == 0) {
                        p.set(x, 1, z, Blocks.f_50609_);  // a lamp every ten blocks
                        p.set(x, 2, z, Blocks.f_50681_);
                    } else {
                        p.set(x, 1, z, run(Blocks.f_50609_.m_49966_(), along));
                    }
                }
                // Rails go where |w| lies between 0.4 and 1.6, which makes two lines, one on each
                // side of the centre.
                if (rail && Math.abs(Math.abs(w) - 1) < 0.6) {
                    p.set(x, 1, z, Blocks.f_50156_.m_49966_().m_61124_(RailBlock.f_55392_,
                            along == Direction.EAST ? RailShape.EAST_WEST : RailShape.NORTH_SOUTH));
                }
                // Occasional support piles under the span
                if (!edge && Math.floorMod((int) Math.round(t), 7) == 3
                        && Math.abs(w) <= 1.5 + br.halfWidth() / 2.0
                        && p.terrain.kindAt(x, z) == MapTerrain.RIVER) {
                    for (int y = -6; y <= -1; y++) {
                        p.set(x, y, z, Blocks.f_50222_);
                    }
                }
            }
        }
    }

    // ── Outlying hut ────────────────────────────────────────────────────────

    private static void hut(Painter p, Frame f, long salt) {
        // Walls are three rows high and the roof starts at g + 3; the clearance adds hv + 4 rows
        // for it. The hut's foundation is Blocks.f_50493_.
        int g = plot(p, f, 1, 4 + f.hv + 4, Blocks.f_50493_);

        for (int u = -f.hu; u <= f.hu; u++) {
            for (int v = -f.hv; v <= f.hv; v++) {
                boolean edgeU = Math.abs(u) == f.hu;
                boolean edgeV = Math.abs(v) == f.hv;
                put(p, f, u, g, v, (edgeU || edgeV) ? Blocks.f_50652_.m_49966_() : Blocks.f_50741_.m_49966_());

                for (int y = 1; y <= 3; y++) {
                    BlockState s;
                    if (!edgeU && !edgeV) {
                        s = Painter.AIR;
                    } else if (edgeU && edgeV) {
                        s = Blocks.f_50000_.m_49966_();
                    } else {
                        int along = edgeV ? u : v;
                        // Windows only on row 2, at the same spacing as in house.
                        boolean window = y == 2 && Math.abs(along) % 3 == 1;
                        // Other wall cells are Blocks.f_49999_ with its axis set along the wall,
                        // the same way as the house beams.
                        s = window ? Blocks.f_50058_.m_49966_()
                                : Blocks.f_49999_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_,
                                        edgeV ? f.dirU().m_122434_() : f.dirV().m_122434_());
                    }
                    put(p, f, u, g + y, v, s);
                }
            }
        }
        // A two-high doorway at the middle of the front wall.
        put(p, f, 0, g + 1, f.hv, Painter.AIR);
        put(p, f, 0, g + 2, f.hv, Painter.AIR);

        gableRoof(p, f, g + 3, Blocks.f_50269_, Blocks.f_50399_, Blocks.f_50741_);

        // Chimney
        for (int y = 1; y <= f.hv + 5; y++) {
            put(p, f, f.hu - 2, g + y, 0, Blocks.f_50076_);
        }

        if (MapLayout.hash01(salt, 7, 0) < 0.3) {
            // About 30% of huts get a radius-2 blast in the front wall at g + 3, at a hashed u
            // within the hut's length.
            blast(p, f, (int) Math.round((MapLayout.hash01(salt, 8, 0) * 2 - 1) * f.hu), g + 3, f.hv, 2, g);
        }
    }

    // ── Ruin ────────────────────────────────────────────────────────────────

    private static void ruin(Painter p, Frame f, long salt) {
        int floors = 2;
        // Builds a complete two-floor house first, then breaks it apart below.
        house(p, f, floors, salt);
        int wallTop = 4 * floors;
        int g = p.ground(f.cx, f.cz);
        // top reaches two rows above the house ridge, which is at wallTop + hv + 1.
        int top = wallTop + f.hv + 3;

        for (int u = -f.hu - 1; u <= f.hu + 1; u++) {
            for (int v = -f.hv - 1; v <= f.hv + 1; v++) {
                // Ragged broken walls and collapsed interior
                double keep = Math.pow(MapLayout.hash01(salt + 9, u / 2, v / 2), 0.7);
                // With wallTop 8 and keep 0.616, keepTop is 1 + 5 = 6, so rows above g + 6 are
                // cleared and rows g + 1 to g + 6 stay. keepTop is never below 1.
                int keepTop = 1 + (int) (keep * (wallTop + 1));
                for (int y = keepTop + 1; y <= top; y++) {
                    put(p, f, u, g + y, v, Painter.AIR);
                }
                // Rubble on the floor
                if (MapLayout.hash01(salt + 10, u, v) < 0.28) {
                    BlockState rubble = MapLayout.hash01(salt + 11, u, v) < 0.5
                            ? Blocks.f_50409_.m_49966_() : Blocks.f_50410_.m_49966_();
                    p.soft(f.x(u, v), g + 1, f.z(u, v), rubble);
                }
            }
        }
        // Scattered blocks fallen clear of the walls
        for (int i = 0; i < 14; i++) {
            // Fourteen blocks land within hu + 3 and hv + 3 of the centre, which reaches past the
            // walls; each is set on its own ground height.
            int u = (int) Math.round((MapLayout.hash01(salt + 12, i, 0) * 2 - 1) * (f.hu + 3));
            int v = (int) Math.round((MapLayout.hash01(salt + 13, i, 0) * 2 - 1) * (f.hv + 3));
            int gy = p.ground(f.x(u, v), f.z(u, v));
            p.soft(f.x(u, v), gy + 1, f.z(u, v),
                    (MapLayout.hash01(salt + 14, i, 0) < 0.5 ? Blocks.f_50652_ : Blocks.f_49994_).m_49966_());
        }
    }

    // ── Bunker ──────────────────────────────────────────────────────────────

    private static void bunker(Painter p, Frame f) {
        // The plot uses Blocks.f_50493_ as its foundation and clears six rows for the walls, the
        // roof and the cover layer.
        int g = plot(p, f, 1, 6, Blocks.f_50493_);

        for (int u = -f.hu; u <= f.hu; u++) {
            for (int v = -f.hv; v <= f.hv; v++) {
                boolean edge = Math.abs(u) == f.hu || Math.abs(v) == f.hv;
                put(p, f, u, g, v, Blocks.f_50497_);
                for (int y = 1; y <= 3; y++) {
                    BlockState s = edge ? Blocks.f_50498_.m_49966_() : Painter.AIR;
                    // Firing slit on one side, door on the other
                    if (v == f.hv && y == 2 && Math.abs(u) <= 1) s = Painter.AIR;
                    if (v == -f.hv && u == 0 && y <= 2) s = Painter.AIR;
                    put(p, f, u, g + y, v, s);
                }
                // The roof at g + 4 covers the whole footprint, walls included.
                put(p, f, u, g + 4, v, Blocks.f_50497_);
                // A layer at g + 5, written through p.soft, with different blocks on winter maps.
                p.soft(f.x(u, v), g + 5, f.z(u, v),
                        p.layout.def.winter ? Blocks.f_50127_.m_49966_() : Blocks.f_50440_.m_49966_());
            }
        }
    }

    // ── Wreck ───────────────────────────────────────────────────────────────

    private static void wreck(Painter p, Frame f, long salt) {
        // Margin 0 and Blocks.f_50546_ as the foundation. The hull is a fixed nine by five,
        // independent of the building size.
        int g = plot(p, f, 0, 6, Blocks.f_50546_);
        // About 30% of wrecks get no turret or barrel.
        boolean headless = MapLayout.hash01(salt, 21, 0) < 0.3;

        for (int u = -4; u <= 4; u++) {
            for (int v = -2; v <= 2; v++) {
                // The rows at v ±2 are the tracks; everything between them is hull.
                boolean track = Math.abs(v) == 2;
                double r = MapLayout.hash01(salt, u * 11 + v, 22);
                BlockState hull = track ? Blocks.f_50730_.m_49966_()
                        : (r < 0.2 ? Blocks.f_50353_ : r < 0.55 ? Blocks.f_50505_ : Blocks.f_50497_).m_49966_();
                put(p, f, u, g + 1, v, hull);
                // Second layer, with gaps in the hull
                if (!(r > 0.82) || track) {
                    put(p, f, u, g + 2, v, track ? Blocks.f_50733_.m_49966_() : hull);
                }
            }
        }
        if (!headless) {
            // Turret
            for (int u = -1; u <= 2; u++) {
                for (int v = -1; v <= 1; v++) {
                    put(p, f, u, g + 3, v, Blocks.f_50505_);
                }
            }
            put(p, f, 0, g + 4, 0, Blocks.f_50708_);
            // Barrel
            for (int u = 3; u <= 6; u++) {
                put(p, f, u, g + 3, 0, run(Blocks.f_50711_.m_49966_(), f.dirU()));
            }
        } else {
            // A headless wreck gets a single block where the turret would sit.
            put(p, f, 1, g + 3, 0, Blocks.f_50409_);
        }
    }

    // ── Wire ────────────────────────────────────────────────────────────────

    private static void wire(Painter p, Frame f) {
        // No plot: every column sits on its own ground height, so the wire follows the terrain.
        for (int u = -f.hu; u <= f.hu; u++) {
            int g = p.ground(f.x(u, 0), f.z(u, 0));
            // Posts go every fourth u. floorMod keeps the spacing across zero: -4 gives 0, and -3
            // gives 1 and gets no post.
            if (Math.floorMod(u, 4) == 0) {
                put(p, f, u, g + 1, 0, Blocks.f_50479_);
                put(p, f, u, g + 2, 0, Blocks.f_50479_);
            } else {
                // Cells between posts get one block at ground + 1, written through p.soft.
                p.soft(f.x(u, 0), g + 1, f.z(u, 0), Blocks.f_50033_.m_49966_());
            }
        }
    }

    // ── Smokestack ──────────────────────────────────────────────────────────

    private static void smokestack(Painter p, Frame f, long salt) {
        // Clears 36 rows, which is above the tallest stack.
        int g = plot(p, f, 1, 36, Blocks.f_50652_);
        // The height ranges upward from 26 by up to 7 more rows as the hash grows.
        int top = 26 + (int) (MapLayout.hash01(salt, 31, 0) * 8);

        for (int y = 1; y <= top; y++) {
            // The outer radius shrinks by 0.03 a row, from 2.57 at row 1 to 1.7 at row 30, and the
            // inner radius stays 1.3 less, so the shaft is a hollow ring that narrows as it rises.
            double outer = 2.6 - y * 0.03;
            double inner = outer - 1.3;
            for (int u = -3; u <= 3; u++) {
                for (int v = -3; v <= 3; v++) {
                    double d = Math.hypot(u, v);
                    if (d > outer || d < inner) continue;
                    // Chewed top rim
                    boolean ragged = y > top - 5 && MapLayout.hash01(salt + y, u, v) < (y - (top - 5)) * 0.15;
                    if (ragged) continue;
                    // Every ninth row is a band of Blocks.f_50222_.
                    put(p, f, u, g + y, v, (y % 9 == 0 ? Blocks.f_50222_ : Blocks.f_50076_).m_49966_());
                }
            }
        }
    }

    // ── Crops ───────────────────────────────────────────────────────────────

    static BlockState wheat() {
        // Package-private, for use elsewhere in the package; it returns the state of
        // Blocks.f_50092_ with CropBlock.f_52244_ set to 7.
        return Blocks.f_50092_.m_49966_().m_61124_(CropBlock.f_52244_, 7);
    }
}
