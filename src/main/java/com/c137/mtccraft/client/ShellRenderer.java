/*
 * Draws shells with ShellModel at 1.6 times scale and replaces the default rotation so each round
 * points along its flight path, blending last-tick and current yaw and pitch by partialTick.
 */
package com.c137.mtccraft.client;

import com.c137.mtccraft.entity.ShellEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class ShellRenderer extends GeoEntityRenderer<ShellEntity> {

    public ShellRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new ShellModel());
        withScale(1.6f); // chunkier, clearly visible round in flight
    }

    @Override
    protected void applyRotations(ShellEntity shell, PoseStack poseStack, float ageInTicks,
                                  float rotationYaw, float partialTick) {
        // orient nose-first along flight
        float yaw = Mth.m_14189_(partialTick, shell.f_19859_, shell.m_146908_());
        float pitch = Mth.m_14179_(partialTick, shell.f_19860_, shell.m_146909_());
        // Yaw is applied before pitch, so the pitch tilt happens in the already-turned frame;
        // swapping the two would tilt the shell about the wrong axis once it faces sideways.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0f - yaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-pitch));
    }
}
