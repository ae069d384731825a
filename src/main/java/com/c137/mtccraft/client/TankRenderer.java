/*
 * Draws tanks through TankModel at a scale of 1.6, shifted up by the tank's step offset at the
 * partial tick. ClientVision decides both whether a tank is drawn at all and how far it has faded
 * in. That fade sets the alpha of the spec's tint, and while the fade is below 1 a translucent
 * render type is used. Name tags appear only for tanks on a team and not on the one the local
 * player rides, and the pose turns by yaw, then pitch, then roll.
 */
package com.c137.mtccraft.client;

import com.c137.mtccraft.entity.TankEntity;
import com.c137.mtccraft.game.TankTeam;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Draws a tank scaled up, lifted by its step offset and faded in as it becomes visible.
 */
public class TankRenderer extends GeoEntityRenderer<TankEntity> {

    public TankRenderer(EntityRendererProvider.Context ctx) {
        // The public constructor and the carrier factory both use the same scale of 1.6.
        this(ctx, 1.6f);
    }

    public static TankRenderer carrier(EntityRendererProvider.Context ctx) {
        return new TankRenderer(ctx, 1.6f);
    }

    private TankRenderer(EntityRendererProvider.Context ctx, float scale) {
        super(ctx, new TankModel());
        // With a scale of 1.6 the shadow radius becomes 3.2.
        this.withScale(scale);
        // Shadow radius grows with the render scale.
        this.f_114477_ = 2.0F * scale;
    }

    @Override
    public void m_7392_(TankEntity tank, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int light) {
        poseStack.m_85836_();
        // Only the vertical axis moves, by the step offset at this partial tick.
        poseStack.m_252880_(0.0f, tank.getStepOffset(partialTick), 0.0f);
        super.m_7392_(tank, entityYaw, partialTick, poseStack, buffer, light);
        poseStack.m_85849_();
    }

    @Override
    public boolean m_5523_(TankEntity tank, Frustum frustum, double x, double y, double z) {
        // A hidden tank returns false before the parent visibility check runs.
        return !ClientVision.isHidden(tank) && super.m_5523_(tank, frustum, x, y, z);
    }

    @Override
    public Color getRenderColor(TankEntity tank, float partialTick, int packedLight) {
        int tint = tank.getSpec().tint();
        // A fade of 0.5 gives 127.5, which rounds to an alpha of 128.
        int alpha = Math.round(255f * ClientVision.fadeIn(tank, partialTick));
        // The alpha fills the top byte, and only the low 24 bits of the tint are kept for color.
        return new Color((alpha << 24) | (tint & 0xFFFFFF));
    }

    @Override
    public RenderType getRenderType(TankEntity tank, ResourceLocation texture,
                                    @Nullable MultiBufferSource buffer, float partialTick) {
        // A translucent render type while fading in, so the alpha shows.
        return ClientVision.fadeIn(tank, partialTick) < 1f
                ? RenderType.m_110473_(texture)
                : super.getRenderType(tank, texture, buffer, partialTick);
    }

    @Override
    public boolean m_6512_(TankEntity tank) {
        // No name tag without a team, nor on the tank the local player is riding.
        if (tank.getTeamSide() == TankTeam.NONE) return false;
        Player me = Minecraft.m_91087_().f_91074_;
        // With no local player the tag is shown; otherwise it is hidden only when that player's
        // vehicle is this tank.
        return me == null || me.m_20202_() != tank;
    }

    @Override
    protected void applyRotations(TankEntity tank, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
        // Body yaw for this frame, blended from the tank's previous and current yaw fields.
        float bodyYaw = Mth.m_14189_(partialTick, tank.f_19859_, tank.m_146908_());

        // Order matters: yaw first, then pitch and roll about the already turned axes; 180 minus
        // yaw turns the model to face its heading.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0f - bodyYaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(tank.getRenderPitch(partialTick)));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(tank.getRenderRoll(partialTick)));
    }
}
