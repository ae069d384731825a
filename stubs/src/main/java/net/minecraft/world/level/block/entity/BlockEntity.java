// Stand-in for net.minecraft.world.level.block.entity.BlockEntity: data kept at one block position, saved to and loaded from NBT.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class BlockEntity {
    private final BlockEntityType<?> type;
    /** level: set by the level when the block entity is added to it. */
    @Nullable
    protected Level f_58857_;
    /** worldPosition */
    protected final BlockPos f_58858_;
    private BlockState blockState;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.f_58858_ = pos.m_7949_();
        this.blockState = state;
    }

    /** getType */
    public BlockEntityType<?> m_58903_() {
        return type;
    }

    /** setLevel */
    public void m_142339_(Level level) {
        this.f_58857_ = level;
    }

    /** getBlockPos */
    public BlockPos m_58899_() {
        return f_58858_;
    }

    /** getBlockState */
    public BlockState m_58900_() {
        return blockState;
    }

    /** setBlockState: the level keeps this in step with the block at the position. */
    public void m_155250_(BlockState state) {
        this.blockState = state;
    }

    /** load: reads the saved data back. */
    public void m_142466_(CompoundTag tag) {
    }

    /** saveAdditional: writes this block entity's own data. */
    protected void m_183515_(CompoundTag tag) {
    }

    /** setChanged: the data changed and needs saving with its chunk. */
    public void m_6596_() {
    }

    /** setRemoved: the block entity left its level. */
    public void m_7651_() {
    }

    /** Forge: called once the block entity is in its level (placed or loaded with its chunk). */
    public void onLoad() {
    }

    /** Forge: the box a renderer must see to draw this block entity; the block itself by default. */
    public AABB getRenderBoundingBox() {
        return new AABB(f_58858_);
    }
}
