// Stand-in for net.minecraft.server.level.WorldGenRegion: a generating chunk seen as a level; other positions go to the level.
package net.minecraft.server.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

public class WorldGenRegion implements LevelAccessor {
    private final ServerLevel level;
    private final ChunkAccess center;

    public WorldGenRegion(ServerLevel level, ChunkAccess center) {
        this.level = level;
        this.center = center;
    }

    private boolean inCenter(int x, int z) {
        return x >> 4 == center.m_7697_().f_45578_ && z >> 4 == center.m_7697_().f_45579_;
    }

    public ServerLevel getLevel() {
        return level;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        // Any position outside the center chunk is read from, and at 785 written to, the whole
        // level in this stub, while Minecraft's WorldGenRegion reaches only chunks within its
        // generation radius and fails for others.
        return inCenter(pos.m_123341_(), pos.m_123343_()) ? center.m_8055_(pos) : level.m_8055_(pos);
    }

    @Nullable
    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return inCenter(pos.m_123341_(), pos.m_123343_()) ? center.m_7702_(pos) : level.m_7702_(pos);
    }

    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        return inCenter(x, z) ? center.m_5885_(type, x & 15, z & 15) + 1 : level.m_6924_(type, x, z);
    }

    /** setBlock: inside the generating chunk the state is written without block hooks, as in generation. */
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (inCenter(pos.m_123341_(), pos.m_123343_())) {
            return !isOutsideBuildHeight(pos.m_123342_()) && center.writeState(pos, state) != null;
        }
        return level.m_7731_(pos, state, flags);
    }

    @Override
    public int m_141928_() {
        return level.m_141928_();
    }

    @Override
    public int m_141937_() {
        return level.m_141937_();
    }
}
