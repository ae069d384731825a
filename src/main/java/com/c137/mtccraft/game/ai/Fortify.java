/*
 * Plans a small field work around a site (sandbag line, trench, 5 by 5 bunker or mine row) with
 * its front facing a threat point. plan() takes front and left axes from the horizontal direction
 * to the threat, reads ground height per column and collects Placements, skipping cells that fail
 * the build or dig tests. The list is sorted digs first, then by height, and wrapped in a Job with
 * defender posts and the hub, back direction and clearance that set where builders stand. A caller
 * works the Job through current() and by advancing next until done().
 */
package com.c137.mtccraft.game.ai;

import com.c137.mtccraft.block.MineBlock;
import com.c137.mtccraft.game.TankTeam;
import com.c137.mtccraft.registry.ModBlocks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Planner for engineer works. {@link #plan} turns a site and a threat axis
 * into a list of {@link Placement}s to be worked through in order.
 */
public final class Fortify {

    public enum Kind { TRENCH, SANDBAGS, MINES, BUNKER }

    /** One block the script will place. */
    public record Placement(BlockPos pos, BlockState state, boolean dig, float cost, int work) {}

    /**
     * A planned work plus the cursor a builder advances through blocks; a Job built with an empty
     * list is done at once.
     */
    public static final class Job {
        public final Kind kind;
        public final String flag;
        public final Vec3 site;
        /** In build order: digging first, then bottom up. */
        final List<Placement> blocks;
        /** Standing posts for the defenders behind the works. */
        final List<Vec3> posts;
        int next;
        int progress;
        int blocked;

        /**
         * back is the direction opposite the front, hub the ground point builders work around, and
         * clear the stand-off distance: 4.5 for a bunker, 3 otherwise.
         */
        final Vec3 back;
        final Vec3 hub;
        final double clear;

        Job(Kind kind, String flag, Vec3 site, List<Placement> blocks, List<Vec3> posts, Vec3 back, Vec3 hub, double clear) {
            this.kind = kind; this.flag = flag; this.site = site;
            this.blocks = blocks; this.posts = posts;
            this.back = back; this.hub = hub; this.clear = clear;
        }

        /**
         * Where a builder stands to work a block: off the wall, on its own side
         * of it. For a bunker, on a ring around its centre rather than in the
         * block's own cell.
         */
        public Vec3 workSpot(Placement p) {
            Vec3 at = Vec3.m_82539_(p.pos());
            // A bunker builder stands clear (4.5) from the hub along the block's horizontal offset
            // from it, so it stays outside the 5 by 5 shell; an offset too short to give a
            // direction (under 0.25) falls back to back.
            if (kind == Kind.BUNKER) {
                Vec3 d = new Vec3(at.f_82479_ - hub.f_82479_, 0, at.f_82481_ - hub.f_82481_);
                d = d.m_82556_() < 0.25 ? back : d.m_82541_();
                return hub.m_82549_(d.m_82490_(clear));
            }
            // Other works put the builder behind the block along back: 3 blocks for a trench, so
            // it stays off the two dug rows, and 2 for sandbags.
            return at.m_82549_(back.m_82490_(kind == Kind.TRENCH ? 3.0 : 2.0));
        }

        /**
         * Clear + 4 along back from the hub: 8.5 for a bunker, 7 otherwise.
         */
        public Vec3 standOff() { return hub.m_82549_(back.m_82490_(clear + 4.0)); }

        public boolean done() { return next >= blocks.size(); }
        public Placement current() { return blocks.get(next); }
    }

    private static final int MINE_WORK = 120, DIG_WORK = 30, SANDBAG_WORK = 20, CONCRETE_WORK = 16;

    private static final BlockState SANDBAG = Blocks.f_220844_.m_49966_();
    private static final BlockState CONCRETE = Blocks.f_50497_.m_49966_();

    private Fortify() {}

    public static Job plan(ServerLevel level, Kind kind, Vec3 site, Vec3 threat, TankTeam side, String flag) {
        Vec3 d = threat.m_82546_(site);
        Direction front = Direction.m_122366_(d.f_82479_, 0, d.f_82481_);
        // A vertical front is replaced with NORTH so that front and left stay horizontal.
        if (front.m_122434_().m_122478_()) front = Direction.NORTH;
        Direction left = front.m_122428_();
        // c is built at y 0; each use sets the height per column from ground().
        BlockPos c = BlockPos.m_274561_(site.f_82479_, 0, site.f_82481_);

        List<Placement> out = new ArrayList<>();
        List<Vec3> posts = new ArrayList<>();
        switch (kind) {
            case SANDBAGS -> {
                // Five columns, left -2 to 2, one block forward and two sandbags high; posts stand
                // on the ground behind the line at i = -2, 0 and 2.
                for (int i = -2; i <= 2; i++) {
                    BlockPos col = c.m_5484_(left, i).m_5484_(front, 1);
                    int y = ground(level, col);
                    for (int h = 0; h < 2; h++) wall(level, out, col.m_175288_(y + h), SANDBAG, SANDBAG_WORK);
                    if (i % 2 == 0) {
                        BlockPos behind = c.m_5484_(left, i);
                        posts.add(Vec3.m_82539_(behind.m_175288_(ground(level, behind))));
                    }
                }
            }
            case TRENCH -> {
                // Six columns, left -3 to 2: the front row and the one behind it are each dug one
                // below their own ground, with a sandbag lip one forward. Posts sit on the front
                // row's floor for odd i, that is -3, -1 and 1, since Java gives -3 % 2 = -1.
                for (int i = -3; i <= 2; i++) {
                    int floor = 0;
                    for (int row = 0; row < 2; row++) {
                        BlockPos col = c.m_5484_(left, i).m_5484_(front, -row);
                        int y = ground(level, col);
                        if (row == 0) floor = y - 1;
                        dig(level, out, col.m_175288_(y - 1));
                    }
                    BlockPos lip = c.m_5484_(left, i).m_5484_(front, 1);
                    wall(level, out, lip.m_175288_(ground(level, lip)), SANDBAG, SANDBAG_WORK);
                    if (i % 2 != 0) posts.add(Vec3.m_82539_(c.m_5484_(left, i).m_175288_(floor)));
                }
            }
            case BUNKER -> {
                int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
                for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
                    int g = ground(level, c.m_5484_(left, dx).m_5484_(front, dz));
                    lo = Math.min(lo, g); hi = Math.max(hi, g);
                }
                BlockPos outside = c.m_5484_(front, -3);
                int doorstep = ground(level, outside);
                // The footprint must vary by at most one block and the doorstep three back must
                // lie within one of its top; otherwise the switch exits with no blocks or posts.
                if (hi - lo > 1 || doorstep > hi + 1 || doorstep < hi - 1) break;
                // The floor sits at the highest ground; with at most one block of drop, a single
                // fill layer under lower columns closes every dip.
                int y = hi;
                for (int dx = -1; dx <= 1; dx++)
                    posts.add(Vec3.m_82539_(c.m_5484_(left, dx).m_5484_(front, 1).m_175288_(y)));
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        BlockPos col = c.m_5484_(left, dx).m_5484_(front, dz);
                        boolean edge = Math.abs(dx) == 2 || Math.abs(dz) == 2;
                        // Fill under the floor where the ground dips below it.
                        if (ground(level, col) < y) wall(level, out, col.m_175288_(y - 1), CONCRETE, CONCRETE_WORK);
                        for (int h = 0; h < 3; h++) {
                            BlockPos p = col.m_175288_(y + h);
                            boolean roof = h == 2;
                            // The ring where |dx| or |dz| is 2 gets walls two high. The front wall
                            // (dz 2) leaves a three-wide slit at h 1, the back wall (dz -2) a
                            // two-high door at dx 0, and h 2 roofs all 25 columns.
                            boolean slit = dz == 2 && h == 1 && Math.abs(dx) <= 1;
                            boolean door = dz == -2 && dx == 0 && h < 2;
                            if (roof || (edge && !slit && !door)) wall(level, out, p, CONCRETE, CONCRETE_WORK);
                        }
                    }
                }
            }
            case MINES -> {
                // Mines go at left -2, 0 and 2 on the ground, only where the spot and the block
                // beneath pass all three checks.
                for (int i = -1; i <= 1; i++) {
                    BlockPos col = c.m_5484_(left, i * 2);
                    BlockPos p = col.m_175288_(ground(level, col));
                    if (level.m_8055_(p).m_247087_() && level.m_6425_(p).m_76178_()
                            && level.m_8055_(p.m_7495_()).m_60783_(level, p.m_7495_(), Direction.UP)) {
                        out.add(new Placement(p, MineBlock.of(ModBlocks.MINE.get(), side), false, 10f, MINE_WORK));
                    }
                }
            }
        }
        // Dig before build, then bottom up.
        out.sort(Comparator.comparing((Placement p) -> !p.dig()).thenComparingInt(p -> p.pos().m_123342_()));
        Vec3 back = new Vec3(-front.m_122429_(), 0, -front.m_122431_());
        // The hub sits on the ground at the site; for sandbags and trenches it
        // is pulled a block back behind the wall.
        Vec3 hub = Vec3.m_82539_(c.m_175288_(ground(level, c)));
        if (kind == Kind.SANDBAGS || kind == Kind.TRENCH) hub = hub.m_82549_(back.m_82490_(1.0));
        // The hub takes the ground height at c before any work is placed.
        double clear = kind == Kind.BUNKER ? 4.5 : 3.0;
        return new Job(kind, flag, site, out, posts, back, hub, clear);
    }

    private static int ground(ServerLevel level, BlockPos col) {
        return level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, col.m_123341_(), col.m_123343_());
    }

    private static void wall(ServerLevel level, List<Placement> out, BlockPos p, BlockState state, int work) {
        BlockState here = level.m_8055_(p);
        // A build is added only where the cell passes the state test and holds no fluid; a block
        // already standing there is left and serves as part of the work.
        if ((here.m_60795_() || here.m_247087_()) && level.m_6425_(p).m_76178_())
            out.add(new Placement(p.m_7949_(), state, false, 1f, work));
    }

    private static void dig(ServerLevel level, List<Placement> out, BlockPos p) {
        BlockState s = level.m_8055_(p);
        // Only the tagged blocks and the five listed types are dug; any other ground is skipped
        // and that cell stays undug.
        boolean soft = s.m_204336_(BlockTags.f_144274_)
                || s.m_60713_(Blocks.f_50440_)
                || s.m_60713_(Blocks.f_49992_)
                || s.m_60713_(Blocks.f_50093_)
                || s.m_60713_(Blocks.f_50546_)
                || s.m_60713_(Blocks.f_50599_);
        if (soft) out.add(new Placement(p.m_7949_(), Blocks.f_50016_.m_49966_(), true, 0.5f, DIG_WORK));
    }

    /** Whether a spot is dry and its footing is fit to build on. */
    public static boolean buildable(ServerLevel level, BlockPos feet) {
        BlockState below = level.m_8055_(feet.m_7495_());
        // Fails on fluid at the feet or the cell below, or when the footing is one of the three
        // listed block types.
        return level.m_6425_(feet).m_76178_() && level.m_6425_(feet.m_7495_()).m_76178_()
                && !below.m_60713_(Blocks.f_49994_)
                && !below.m_60713_(Blocks.f_152481_)
                && !below.m_60713_(Blocks.f_50222_);
    }
}
