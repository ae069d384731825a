// Stand-in for net.minecraft.world.level.chunk.ChunkSource: where a level gets its chunks from.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;

public abstract class ChunkSource {
    /** getChunk(x, z, load): the chunk, loaded or generated when load is true; null if absent and not loading. */
    @Nullable
    public abstract LevelChunk getChunk(int x, int z, boolean load);

    /** hasChunk: whether the chunk is loaded now. */
    public boolean m_5563_(int x, int z) {
        return getChunk(x, z, false) != null;
    }
}
