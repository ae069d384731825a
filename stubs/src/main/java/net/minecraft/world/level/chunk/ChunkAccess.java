// Stand-in for net.minecraft.world.level.chunk.ChunkAccess: a 16x16 column of sections with its heightmaps.
package net.minecraft.world.level.chunk;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    private final LevelHeightAccessor heightAccessor;
    protected final LevelChunkSection[] sections;
    private final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor heightAccessor) {
        this.chunkPos = pos;
        this.heightAccessor = heightAccessor;
        this.sections = new LevelChunkSection[(heightAccessor.m_141928_() + 15) >> 4];
        BlockState air = Blocks.f_50016_.m_49966_();
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection(air);
        }
        for (Heightmap.Types type : Heightmap.Types.values()) {
            heightmaps.put(type, new Heightmap(this, type));
        }
    }

    /** getSections: the live section array, bottom first. */
    public LevelChunkSection[] m_7103_() {
        return sections;
    }

    /** getPos */
    public ChunkPos m_7697_() {
        return chunkPos;
    }

    @Override
    public int m_141928_() {
        return heightAccessor.m_141928_();
    }

    @Override
    public int m_141937_() {
        return heightAccessor.m_141937_();
    }

    /** The heightmap of one type (every chunk keeps all six). */
    public Heightmap heightmap(Heightmap.Types type) {
        return heightmaps.get(type);
    }

    /** getHeight(type, x, z): y of the column's top block for that heightmap (local x, z); min y - 1 when none. */
    public int m_5885_(Heightmap.Types type, int x, int z) {
        return heightmaps.get(type).getFirstAvailable(x & 15, z & 15) - 1;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        int y = pos.m_123342_();
        if (isOutsideBuildHeight(y)) {
            return Blocks.f_50016_.m_49966_();
        }
        return sections[m_151564_(y)].m_62982_(pos.m_123341_() & 15, y & 15, pos.m_123343_() & 15);
    }

    /**
     * Writes a state into its section and keeps the heightmaps; no block hooks. Returns the
     * replaced state, or null when nothing changed.
     */
    public BlockState writeState(BlockPos pos, BlockState state) {
        int y = pos.m_123342_();
        int x = pos.m_123341_() & 15;
        int z = pos.m_123343_() & 15;
        BlockState old = sections[m_151564_(y)].m_62991_(x, y & 15, z, state, false);
        if (old == state) {
            return null;
        }
        // Every heightmap type is updated here, the worldgen ones too. Minecraft's level chunk
        // updates only MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES, OCEAN_FLOOR and WORLD_SURFACE.
        for (Heightmap map : heightmaps.values()) {
            map.update(x, y, z, state);
        }
        return old;
    }

    /** setUnsaved */
    public void m_8092_(boolean unsaved) {
    }
}
