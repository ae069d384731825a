/*
 * Gives GeckoLib fixed geometry and animation files for flag blocks, and on each frame picks the
 * texture and cloth height from the FlagInfo that ClientMatchState.flagAt returns for the block. A
 * flag with no matching info renders with the neutral texture and the cloth at its lowest height.
 */
package com.c137.mtccraft.client;

import com.c137.mtccraft.block.FlagBlockEntity;
import com.c137.mtccraft.game.TankTeam;
import com.c137.mtccraft.network.MatchStatusPacket;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

/** Flag model: cloth position + colour are driven by the live flag state. */
public class FlagModel extends GeoModel<FlagBlockEntity> {

    private static final ResourceLocation MODEL = new ResourceLocation("mtccraft", "geo/flag.geo.json");
    private static final ResourceLocation ANIMATION = new ResourceLocation("mtccraft", "animations/flag.animation.json");
    private static final ResourceLocation NEUTRAL = texture("neutral");
    private static final ResourceLocation RED = texture("red");
    private static final ResourceLocation BLUE = texture("blue");

    /**
     * Cloth offset in model units at zero height; setCustomAnimations scales it by how far the
     * flag is from full height.
     */
    private static final float DROP = 40f;

    private static ResourceLocation texture(String side) {
        return new ResourceLocation("mtccraft", "textures/block/flag_" + side + ".png");
    }

    @Override
    public ResourceLocation getModelResource(FlagBlockEntity flag) {
        return MODEL;
    }

    @Override
    public ResourceLocation getAnimationResource(FlagBlockEntity flag) {
        return ANIMATION;
    }

    @Override
    public ResourceLocation getTextureResource(FlagBlockEntity flag) {
        MatchStatusPacket.FlagInfo info = ClientMatchState.flagAt(flag.m_58899_());
        if (info == null) return NEUTRAL;
        // flicker toward the attacker's colour while a capture is in flight
        if (info.capturing() != TankTeam.NONE && info.capturing() != info.owner()
                && (System.currentTimeMillis() / 350L) % 2 == 0) {
            return info.capturing() == TankTeam.RED ? RED : BLUE;
        }
        // Progress within ±1 stays neutral, so a barely started capture does not recolour the
        // flag.
        return info.progress() < -1 ? RED : info.progress() > 1 ? BLUE : NEUTRAL;
    }

    @Override
    public void setCustomAnimations(FlagBlockEntity flag, long instanceId, AnimationState<FlagBlockEntity> state) {
        CoreGeoBone cloth = getAnimationProcessor().getBone("flag");
        if (cloth == null) return;
        MatchStatusPacket.FlagInfo info = ClientMatchState.flagAt(flag.m_58899_());
        // Height never goes below 0.15, so the cloth never leaves the mast entirely: progress -60
        // gives height 0.6 and a Y offset of -0.4 * 40 = -16, while 0 gives -34.
        float height = info == null ? 0.15f : Math.max(0.15f, Math.abs(info.progress()) / 100f);
        // raised mast = full height; the cloth slides down as progress falls
        cloth.setPosY(-(1f - height) * DROP);
    }
}
