// Stand-in for net.minecraft.world.level.levelgen.Heightmap: per-chunk first-free y per column for one kind of "solid".
package net.minecraft.world.level.levelgen;

import java.util.Arrays;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.LevelChunkSection.Palette;

public class Heightmap {
    private final ChunkAccess chunk;
    private final Types type;
    /** First free y above the top matching block, per column x + z * 16; min y when none. */
    private final int[] data = new int[256];

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
        Arrays.fill(data, chunk.m_141937_());
    }

    /** getFirstAvailable(x, z) at local coordinates. */
    public int getFirstAvailable(int x, int z) {
        return data[x + z * 16];
    }

    /** update: keeps the column right after a block at local x, z and world y changed to state. */
    public boolean update(int x, int y, int z, BlockState state) {
        int i = x + z * 16;
        int first = data[i];
        if (y <= first - 2) {
            return false;
        }
        if (type.test(Palette.flags(Palette.id(state)))) {
            if (y >= first) {
                data[i] = y + 1;
                return true;
            }
        } else if (first - 1 == y) {
            data[i] = scanDown(chunk, x, z, y - 1, type);
            return true;
        }
        return false;
    }

    /** First free y above the highest matching block at or below y in the column. */
    private static int scanDown(ChunkAccess chunk, int x, int z, int fromY, Types type) {
        LevelChunkSection[] sections = chunk.m_7103_();
        int minY = chunk.m_141937_();
        for (int y = fromY; y >= minY; y--) {
            LevelChunkSection sec = sections[chunk.m_151564_(y)];
            if (sec.m_188008_()) {
                y &= ~15; // skip to the bottom of this all-air section
                continue;
            }
            if (type.test(Palette.flags(sec.idAt(x, y & 15, z)))) {
                return y + 1;
            }
        }
        return minY;
    }

    /** primeHeightmaps: rescans every column of the chunk for the given types. */
    public static void m_64256_(ChunkAccess chunk, Set<Types> types) {
        if (types.isEmpty()) {
            return;
        }
        Heightmap[] maps = new Heightmap[types.size()];
        int n = 0;
        for (Types t : types) {
            maps[n++] = chunk.heightmap(t);
        }
        LevelChunkSection[] sections = chunk.m_7103_();
        int minY = chunk.m_141937_();
        int top = sections.length - 1;
        while (top >= 0 && sections[top].m_188008_()) {
            top--;
        }
        boolean[] done = new boolean[n];
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                Arrays.fill(done, false);
                int left = n;
                for (int s = top; s >= 0 && left > 0; s--) {
                    LevelChunkSection sec = sections[s];
                    if (sec.m_188008_()) {
                        continue;
                    }
                    int baseY = chunk.m_151568_(s) << 4;
                    for (int ly = 15; ly >= 0 && left > 0; ly--) {
                        int flags = Palette.flags(sec.idAt(x, ly, z));
                        if ((flags & (Palette.NOT_AIR | Palette.BLOCKS_MOTION | Palette.FLUID)) == 0) {
                            continue; // air matches no heightmap
                        }
                        for (int k = 0; k < n; k++) {
                            if (!done[k] && maps[k].type.test(flags)) {
                                maps[k].data[x + z * 16] = baseY + ly + 1;
                                done[k] = true;
                                left--;
                            }
                        }
                    }
                }
                for (int k = 0; k < n; k++) {
                    if (!done[k]) {
                        maps[k].data[x + z * 16] = minY;
                    }
                }
            }
        }
    }

    /** The kinds of heightmap. */
    public enum Types {
        WORLD_SURFACE_WG(Palette.NOT_AIR, 0),
        WORLD_SURFACE(Palette.NOT_AIR, 0),
        OCEAN_FLOOR_WG(Palette.BLOCKS_MOTION, 0),
        OCEAN_FLOOR(Palette.BLOCKS_MOTION, 0),
        MOTION_BLOCKING(Palette.BLOCKS_MOTION | Palette.FLUID, 0),
        MOTION_BLOCKING_NO_LEAVES(Palette.BLOCKS_MOTION | Palette.FLUID, Palette.LEAVES);

        private final int any;
        private final int none;

        Types(int any, int none) {
            this.any = any;
            this.none = none;
        }

        boolean test(int flags) {
            return (flags & any) != 0 && (flags & none) == 0;
        }

        /** isOpaque: which states count as the top of a column for this heightmap. */
        public Predicate<BlockState> m_64299_() {
            return state -> test(Palette.flags(Palette.id(state)));
        }
    }
}
