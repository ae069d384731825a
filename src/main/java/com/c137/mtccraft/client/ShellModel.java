/*
 * Gives every shell entity the same fixed geometry, and points its texture and animation at the
 * tank's files rather than shell-specific ones, so the shell geometry's UVs index into that tank
 * texture sheet.
 */
package com.c137.mtccraft.client;

import com.c137.mtccraft.entity.ShellEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class ShellModel extends GeoModel<ShellEntity> {

    private static final ResourceLocation MODEL = new ResourceLocation("mtccraft", "geo/shell.geo.json");
    private static final ResourceLocation TEXTURE = new ResourceLocation("mtccraft", "textures/entity/m1_abrams.png");
    private static final ResourceLocation ANIMATION = new ResourceLocation("mtccraft", "animations/m1_abrams.animation.json");

    @Override
    public ResourceLocation getModelResource(ShellEntity shell) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(ShellEntity shell) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(ShellEntity shell) {
        return ANIMATION;
    }
}
