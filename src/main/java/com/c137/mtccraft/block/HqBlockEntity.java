/*
 * Stores an HQ's health, clamping every write into the configured range. On server load it
 * registers the HQ with MatchManager, using the side read from its own block state.
 */
package com.c137.mtccraft.block;

import com.c137.mtccraft.Config;
import com.c137.mtccraft.game.MatchManager;
import com.c137.mtccraft.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * HQ health. {@link #hp} reads as max until it is first set, and is only saved once set.
 */
public class HqBlockEntity extends BlockEntity {

    /** -1 == full health. */
    private int hp = -1;

    public HqBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.HQ_ENTITY.get(), pos, state);
    }

    public static int maxHp() {
        return Config.HQ_HEALTH.get();
    }

    public int hp() {
        // Reads the config on each call, so an unset HQ follows changes to HQ_HEALTH.
        return hp < 0 ? maxHp() : hp;
    }

    public void setHp(int hp) {
        // Clamps into [0, max]: with a max of 100, setHp(150) stores 100 and setHp(-5) stores 0.
        // Either way hp is no longer negative, so it will be saved.
        this.hp = Math.max(0, Math.min(maxHp(), hp));
        this.m_6596_();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (this.f_58857_ instanceof ServerLevel sl) {
            MatchManager.get(sl).registerHq(HqBlock.sideOf(this.m_58900_()), this.f_58858_, false);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (this.hp >= 0) tag.m_128405_("Hp", this.hp);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A missing tag restores the unset state, not 0.
        this.hp = tag.m_128441_("Hp") ? tag.m_128451_("Hp") : -1;
    }
}
