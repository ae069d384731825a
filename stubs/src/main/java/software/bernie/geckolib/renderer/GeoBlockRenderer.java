// Stand-in for software.bernie.geckolib.renderer.GeoBlockRenderer: render centres the pose on the block and runs the model's animation pass; draws nothing.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public class GeoBlockRenderer<T extends BlockEntity & GeoAnimatable> implements BlockEntityRenderer<T> {

    protected final GeoModel<T> model;

    public GeoBlockRenderer(GeoModel<T> model) {
        this.model = model;
    }

    @Override
    public void m_6922_(T blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource,
            int packedLight, int packedOverlay) {
        poseStack.m_85836_();
        // No turn for the block's facing follows, unlike GeckoLib.
        poseStack.m_252880_(0.5F, 0.0F, 0.5F);
        // The baked model would be drawn into this buffer; nothing is drawn here.
        bufferSource.m_6299_(RenderType.m_110458_(model.getTextureResource(blockEntity)));
        long instanceId = blockEntity.m_58899_().m_121878_();
        model.handleAnimations(blockEntity, instanceId, new AnimationState<>(blockEntity, 0.0F, 0.0F, partialTick, false));
        poseStack.m_85849_();
    }
}
