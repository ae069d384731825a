// Stand-in for net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket: names the chunk to resend; the client reads the shared chunk.
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import javax.annotation.Nullable;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientboundLevelChunkWithLightPacket implements Packet<Object> {
    private final LevelChunk chunk;

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, ThreadedLevelLightEngine light,
                                                @Nullable BitSet skyChanged, @Nullable BitSet blockChanged) {
        // Ignores the light arguments and keeps the live chunk; the real packet snapshots chunk
        // and light data.
        this.chunk = chunk;
    }

    public LevelChunk chunk() {
        return chunk;
    }

    public ChunkPos pos() {
        return chunk.m_7697_();
    }
}
