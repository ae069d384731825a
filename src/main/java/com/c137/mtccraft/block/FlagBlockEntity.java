/*
 * Block entity behind each flag, drawn through GeckoLib. On the server it registers the flag
 * position with MatchManager when it loads. It widens its render box to fit the tall model, and it
 * plays a looping wave animation through a single controller backed by a per-instance cache.
 */
package com.c137.mtccraft.block;

import com.c137.mtccraft.game.MatchManager;
import com.c137.mtccraft.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class FlagBlockEntity extends BlockEntity implements GeoBlockEntity {

    private static final RawAnimation WAVE = RawAnimation.begin().thenLoop("animation.flag.wave");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public FlagBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.FLAG_ENTITY.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Covers flags that come back with a loaded chunk, where no placement call happens.
        if (this.f_58857_ instanceof ServerLevel sl) MatchManager.get(sl).registerFlag(this.f_58858_);
    }

    @Override
    public AABB getRenderBoundingBox() {
        // Example for a flag at (0,0,0): the unit box grows by 2 each way in x and z to span
        // (-2,0,-2) to (3,1,3), then extends 5 upward so its top is at 6.
        return new AABB(this.f_58858_).m_82377_(2, 0, 2).m_82363_(0, 5, 0);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Uses zero transition ticks, and each animation tick re-asserts the looping wave and
        // continues.
        controllers.add(new AnimationController<>(this, "wave", 0, state -> state.setAndContinue(WAVE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
