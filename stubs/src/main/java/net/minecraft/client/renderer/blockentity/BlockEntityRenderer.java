// Stand-in for net.minecraft.client.renderer.blockentity.BlockEntityRenderer: draws a block entity (nothing here) and decides its view distance.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public interface BlockEntityRenderer<T extends BlockEntity> {

    /** render */
    void m_6922_(T blockEntity, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay);

    /** shouldRenderOffScreen */
    default boolean m_5932_(T blockEntity) {
        return false;
    }

    /** getViewDistance, in blocks */
    default int m_142163_() {
        return 64;
    }

    /** shouldRender: the block's centre within the view distance of the camera. */
    default boolean m_142756_(T blockEntity, Vec3 camera) {
        BlockPos pos = blockEntity.m_58899_();
        double dx = pos.m_123341_() + 0.5 - camera.f_82479_;
        double dy = pos.m_123342_() + 0.5 - camera.f_82480_;
        double dz = pos.m_123343_() + 0.5 - camera.f_82481_;
        double range = m_142163_();
        return dx * dx + dy * dy + dz * dz < range * range;
    }
}
