// Stand-in for net.minecraft.client.renderer.entity.EntityRenderer: base entity renderer; distance and frustum checks work, drawing does nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {

    /** shadowRadius */
    protected float f_114477_;

    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    /** getTextureLocation */
    public abstract ResourceLocation m_5478_(T entity);

    /**
     * shouldRender: the entity's own render distance for its squared distance to the camera, then
     * its culling box (grown by half a block) against the frustum; a null frustum culls nothing.
     */
    public boolean m_5523_(T entity, Frustum frustum, double camX, double camY, double camZ) {
        double dx = entity.m_20185_() - camX;
        double dy = entity.m_20186_() - camY;
        double dz = entity.m_20189_() - camZ;
        if (!entity.m_6783_(dx * dx + dy * dy + dz * dz)) {
            return false;
        }
        // Entities marked to skip culling still face the frustum test here. The real method passes
        // them without it.
        return frustum == null || frustum.m_113029_(entity.m_6921_().m_82400_(0.5));
    }

    /** render: the base draws only the name tag, when one is shown. */
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers,
            int light) {
        if (m_6512_(entity)) {
            m_7649_(entity, entity.m_5446_(), pose, buffers, light);
        }
    }

    /** shouldShowName: the stand-in's entities carry no custom names, so none is shown by default. */
    protected boolean m_6512_(T entity) {
        return false;
    }

    /** renderNameTag: draws nothing. */
    protected void m_7649_(T entity, Component name, PoseStack pose, MultiBufferSource buffers, int light) {
    }
}
