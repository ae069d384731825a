// Stand-in for net.minecraft.client.multiplayer.ClientChunkCache: the client's view of the chunks, read from the integrated server's chunk source; it never loads or generates.
package net.minecraft.client.multiplayer;

import javax.annotation.Nullable;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientChunkCache extends ChunkSource {
    private final ChunkSource source;

    /** @param source the chunks the client sees (the server level's chunk source, as in single-player) */
    public ClientChunkCache(ChunkSource source) {
        this.source = source;
    }

    /** The chunk if the server has it loaded; the client never loads or generates one. */
    @Nullable
    @Override
    public LevelChunk getChunk(int x, int z, boolean load) {
        // A missing chunk gives null even when load is true. The real cache gives an empty chunk
        // then.
        return source.getChunk(x, z, false);
    }
}
