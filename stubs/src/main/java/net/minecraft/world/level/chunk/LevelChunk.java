// Stand-in for net.minecraft.world.level.chunk.LevelChunk: a level's chunk with block hooks and its block entities.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    private Level level;
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    /** Whether the chunk is in its level's loaded set; block entities created then are loaded at once. */
    private boolean loaded;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    public Level level() {
        return level;
    }

    /**
     * Marks the chunk loaded into level (also a new level after a restart): its block entities
     * get that level and their onLoad, as on a chunk load.
     */
    public void onLoaded(Level level) {
        this.level = level;
        this.loaded = true;
        for (BlockEntity be : blockEntities.values().toArray(new BlockEntity[0])) {
            be.m_142339_(level);
            be.onLoad();
        }
    }

    /**
     * setBlockState: writes the state, then runs the old block's onRemove and the new one's
     * onPlace (server only), drops a block entity the new block does not keep and creates one the
     * new state needs. Returns the replaced state, or null when nothing changed.
     */
    @Nullable
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean moving) {
        BlockPos at = pos.m_7949_();
        BlockState old = writeState(at, state);
        if (old == null) {
            return null;
        }
        Block oldBlock = old.m_60734_();
        Block newBlock = state.m_60734_();
        if (!level.f_46443_) {
            oldBlock.m_6810_(old, level, at, state, moving);
        }
        // The host's default onRemove drops the block entity when the block changes; done here
        // too so the result does not depend on an override calling super.
        if (old.m_155947_() && oldBlock != newBlock) {
            m_8114_(at);
        }
        // This compares the whole state. Minecraft checks only the block, so there an onRemove
        // that changes just a property still leads to onPlace.
        if (m_8055_(at) != state) {
            return null; // onRemove replaced it
        }
        if (!level.f_46443_) {
            newBlock.m_6807_(state, level, at, old, moving);
        }
        if (state.m_155947_()) {
            BlockEntity be = blockEntities.get(at);
            if (be == null) {
                createBlockEntity(at, state);
            } else {
                be.m_155250_(state);
            }
        }
        return old;
    }

    @Nullable
    private BlockEntity createBlockEntity(BlockPos pos, BlockState state) {
        // Only a BaseEntityBlock gets a block entity here; Minecraft creates one for any
        // EntityBlock.
        if (!(state.m_60734_() instanceof BaseEntityBlock block)) {
            return null;
        }
        BlockEntity be = block.m_142194_(pos, state);
        if (be == null) {
            return null;
        }
        be.m_142339_(level);
        blockEntities.put(pos, be);
        if (loaded) {
            be.onLoad();
        }
        return be;
    }

    /** getBlockEntity: the block entity there, created when the block needs one and has none yet. */
    @Nullable
    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        BlockEntity be = blockEntities.get(pos);
        if (be == null) {
            BlockState state = m_8055_(pos);
            if (state.m_155947_()) {
                be = createBlockEntity(pos.m_7949_(), state);
            }
        }
        return be;
    }

    /** The block entities of this chunk by position. */
    public Map<BlockPos, BlockEntity> blockEntities() {
        return blockEntities;
    }

    /** removeBlockEntity: forgets the block entity there and marks it removed. */
    public void m_8114_(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) {
            be.m_7651_();
        }
    }

    /** initializeLightSources: light is not modelled, nothing to do. */
    public void m_284190_() {
    }
}
