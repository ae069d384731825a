package com.c137.mtccraft.game.map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Draws blocks relative to the layout origin. Every coordinate goes through here,
 * which lets drawing be mirrored about a pivot: the flip is a coordinate transform
 * plus a 180 degree BlockState rotation.
 */
final class Painter {
    /** Block update flags for every placement: notify clients, skip neighbour shape updates. */
    static final int FLAGS = 18;

    /**
     * Target level for every placement; coordinates given to this class are layout-local and are
     * offset by layout.origin in at().
     */
    final ServerLevel level;
    final MapLayout layout;
    final MapTerrain terrain;
    private boolean flip;
    private int pivotX, pivotZ;
    /**
     * One mutable position is reused for every call, so a value returned by at() is only valid
     * until the next call; an instance must not be shared between threads.
     */
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

    Painter(ServerLevel level, MapLayout layout, MapTerrain terrain) {
        this.level = level;
        this.layout = layout;
        this.terrain = terrain;
    }

    /** Mirror subsequent drawing about (cx, cz) [layout-local]; false restores identity. */
    Painter flipAbout(boolean on, int cx, int cz) {
        this.flip = on;
        this.pivotX = cx;
        this.pivotZ = cz;
        return this;
    }

    boolean flipped() {
        return flip;
    }

    int mx(int x) {
        // Reflection through the pivot: with pivotX 100, x 130 maps to 70, and x 100 stays at 100.
        return flip ? 2 * pivotX - x : x;
    }

    int mz(int z) {
        return flip ? 2 * pivotZ - z : z;
    }

    BlockPos.MutableBlockPos at(int x, int y, int z) {
        return pos.m_122178_(layout.origin.m_123341_() + mx(x), layout.origin.m_123342_() + y,
                layout.origin.m_123343_() + mz(z));
    }

    int ground(int x, int z) {
        // Terrain and road distance are looked up at the mirrored position, so a flipped drawing
        // reads the ground it actually lands on.
        return terrain.heightAt(mx(x), mz(z));
    }

    double roadDistance(int x, int z) {
        // The 0.5 samples the block centre rather than its corner.
        return layout.roadDistance(mx(x) + 0.5, mz(z) + 0.5);
    }

    /** Place a block, rotated 180 degrees while mirrored; unchanged blocks are skipped. */
    void set(int x, int y, int z, BlockState state) {
        BlockPos.MutableBlockPos p = at(x, y, z);
        // Placements in positions the level refuses are dropped silently.
        if (!level.m_46739_(p)) return;
        // The flip mirrors both axes, which equals a 180 degree turn, so rotating the state keeps
        // facings consistent with the moved positions.
        if (flip) state = state.m_60717_(Rotation.CLOCKWISE_180);
        // Reference comparison works because block states are shared instances; skipping an
        // identical state avoids an update and a client packet.
        if (level.m_8055_(p) != state) level.m_7731_(p, state, FLAGS);
    }

    void set(int x, int y, int z, Block block) {
        set(x, y, z, block.m_49966_());
    }

    BlockState get(int x, int y, int z) {
        return level.m_8055_(at(x, y, z));
    }

    /** Only overwrite blocks that {@link #isSoft} accepts. */
    void soft(int x, int y, int z, BlockState state) {
        if (isSoft(get(x, y, z))) set(x, y, z, state);
    }

    static boolean isSoft(BlockState s) {
        // Air, replaceable blocks, and the two tags count as soft, so soft() paints over
        // vegetation and the like but leaves solid structure untouched.
        return s.m_60795_() || s.m_247087_() || s.m_204336_(BlockTags.f_13041_) || s.m_204336_(BlockTags.f_13104_);
    }

    void fill(int x0, int y0, int z0, int x1, int y1, int z1, BlockState state) {
        // The bounds are inclusive and may be given in either order; a box from 0 to 2 on every
        // axis sets 27 blocks.
        for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++)
            for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++)
                for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) set(x, y, z, state);
    }

    void fill(int x0, int y0, int z0, int x1, int y1, int z1, Block block) {
        fill(x0, y0, z0, x1, y1, z1, block.m_49966_());
    }

    /** Persistent leaves at distance 1, so they never decay. */
    static BlockState leaves(Block block) {
        return block.m_49966_().m_61124_(LeavesBlock.f_54419_, true).m_61124_(LeavesBlock.f_54418_, 1);
    }

    static final BlockState AIR = Blocks.f_50016_.m_49966_();
}
