// Stand-in for net.minecraft.world.level.chunk.LevelChunkSection: 16x16x16 block states as short indices into the world's state palette.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    /** Palette index per block, (y << 8 | z << 4 | x); null while the whole section is one state. */
    @Nullable
    private short[] ids;
    /** The one state's palette index while ids is null. */
    private final short single;
    private int nonAir;

    /** A section filled with one state. */
    public LevelChunkSection(BlockState fill) {
        this.single = (short) Palette.id(fill);
        this.nonAir = fill.m_60795_() ? 0 : 4096;
    }

    private static int index(int x, int y, int z) {
        return (y << 8) | (z << 4) | x;
    }

    /** Palette index of the state at local x, y, z (each 0..15). */
    public int idAt(int x, int y, int z) {
        return ids == null ? single & 0xFFFF : ids[index(x, y, z)] & 0xFFFF;
    }

    /** getBlockState(x, y, z) at local coordinates. */
    public BlockState m_62982_(int x, int y, int z) {
        return Palette.state(idAt(x, y, z));
    }

    /** setBlockState(x, y, z, state, useLocks): writes the state and returns the one it replaced. */
    public BlockState m_62991_(int x, int y, int z, BlockState state, boolean useLocks) {
        // useLocks is ignored here, unlike Minecraft, whose section acquires its container lock
        // around the write when it is true.
        int id = Palette.id(state);
        int i = index(x, y, z);
        int old = ids == null ? single & 0xFFFF : ids[i] & 0xFFFF;
        if (old == id) {
            return state;
        }
        if (ids == null) {
            ids = new short[4096];
            Arrays.fill(ids, single);
        }
        ids[i] = (short) id;
        if (Palette.isAir(old)) {
            nonAir++;
        }
        if (Palette.isAir(id)) {
            nonAir--;
        }
        return Palette.state(old);
    }

    /** hasOnlyAir */
    public boolean m_188008_() {
        return nonAir == 0;
    }

    /**
     * The world's interned block state palette, shared by every section: an index per distinct
     * state (states are interned, so identity is equality), plus cached heightmap flags.
     */
    public static final class Palette {
        /** Flag bits (see {@link #flags}). */
        public static final int NOT_AIR = 1, BLOCKS_MOTION = 2, FLUID = 4, LEAVES = 8;
        private static final int COMPUTED = 0x80;

        private static final Map<BlockState, Integer> IDS = new IdentityHashMap<>();
        private static volatile BlockState[] states = new BlockState[64];
        private static volatile boolean[] air = new boolean[64];
        private static volatile byte[] flags = new byte[64];
        private static int size;
        /** Direct-mapped cache of recent lookups, by identity hash; entries are immutable. */
        private static final Last[] RECENT = new Last[4096];

        private record Last(BlockState state, int id) {
        }

        /** A getter with nothing in it, for asking a state's shape outside any level. */
        private static final BlockGetter EMPTY = new BlockGetter() {
            @Override
            public BlockState m_8055_(BlockPos pos) {
                return Blocks.f_50016_.m_49966_();
            }

            @Override
            public BlockEntity m_7702_(BlockPos pos) {
                return null;
            }

            @Override
            public int m_141928_() {
                return 384;
            }

            @Override
            public int m_141937_() {
                return -64;
            }
        };

        private Palette() {
        }

        /** The palette index of a state, interning it on first sight. */
        public static int id(BlockState state) {
            int slot = System.identityHashCode(state) & (RECENT.length - 1);
            Last l = RECENT[slot];
            if (l != null && l.state == state) {
                return l.id;
            }
            int id = intern(state);
            RECENT[slot] = new Last(state, id);
            return id;
        }

        private static synchronized int intern(BlockState state) {
            Integer known = IDS.get(state);
            if (known != null) {
                return known;
            }
            if (state == null) {
                throw new NullPointerException("null block state");
            }
            if (size == 65536) {
                throw new IllegalStateException("block state palette full");
            }
            if (size == states.length) {
                int n = Math.min(65536, size * 2);
                boolean[] a = Arrays.copyOf(air, n);
                byte[] f = Arrays.copyOf(flags, n);
                BlockState[] s = Arrays.copyOf(states, n);
                air = a;
                flags = f;
                states = s;
            }
            int id = size;
            states[id] = state;
            air[id] = state.m_60795_();
            IDS.put(state, id);
            size = id + 1;
            return id;
        }

        public static BlockState state(int id) {
            return states[id];
        }

        public static boolean isAir(int id) {
            return air[id];
        }

        /** NOT_AIR / BLOCKS_MOTION (a non-empty collision shape) / FLUID / LEAVES bits of a state. */
        public static int flags(int id) {
            byte[] f = flags;
            int v = f[id];
            if ((v & COMPUTED) == 0) {
                BlockState s = states[id];
                v = COMPUTED;
                if (!s.m_60795_()) {
                    v |= NOT_AIR;
                }
                if (!s.m_60812_(EMPTY, BlockPos.f_121853_).m_83281_()) {
                    v |= BLOCKS_MOTION;
                }
                if (!s.m_60819_().m_76178_()) {
                    v |= FLUID;
                }
                if (s.m_204336_(BlockTags.f_13035_)) {
                    v |= LEAVES;
                }
                f[id] = (byte) v;
            }
            return v;
        }
    }
}
