// Stand-in for software.bernie.geckolib.renderer.GeoEntityRenderer: render rotates and scales the pose, asks for render type and colour, and runs the model's animation pass; draws nothing.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.model.GeoModel;

public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> {

    protected final GeoModel<T> model;
    protected float scaleWidth = 1.0F;
    protected float scaleHeight = 1.0F;

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    public GeoEntityRenderer<T> withScale(float scale) {
        return withScale(scale, scale);
    }

    public GeoEntityRenderer<T> withScale(float scaleWidth, float scaleHeight) {
        this.scaleWidth = scaleWidth;
        this.scaleHeight = scaleHeight;
        return this;
    }

    @Override
    public ResourceLocation m_5478_(T animatable) {
        return model.getTextureResource(animatable);
    }

    public RenderType getRenderType(T animatable, ResourceLocation texture, @Nullable MultiBufferSource bufferSource,
            float partialTick) {
        return RenderType.m_110458_(texture);
    }

    public Color getRenderColor(T animatable, float partialTick, int packedLight) {
        return Color.WHITE;
    }

    /** Turns the model to face the entity's yaw. */
    protected void applyRotations(T animatable, PoseStack poseStack, float ageInTicks, float rotationYaw,
            float partialTick) {
        // Only the yaw turn is applied here, unlike GeckoLib, which also tilts dying entities and
        // handles sleeping poses.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - rotationYaw));
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight) {
        poseStack.m_85836_();
        float age = entity.f_19797_ + partialTick;
        float yaw = Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_());
        applyRotations(entity, poseStack, age, yaw, partialTick);
        poseStack.m_85841_(scaleWidth, scaleHeight, scaleWidth);

        RenderType type = getRenderType(entity, m_5478_(entity), bufferSource, partialTick);
        getRenderColor(entity, partialTick, packedLight);
        if (type != null) {
            // The baked model would be drawn into this buffer with that colour; nothing is drawn here.
            bufferSource.m_6299_(type);
        }

        // Moving: more than about 0.04 blocks covered on the ground since the previous tick.
        double dx = entity.m_20185_() - entity.f_19854_;
        double dz = entity.m_20189_() - entity.f_19856_;
        // GeckoLib takes the swing amount from a living entity's walk animation and uses zero
        // otherwise; this stub derives it from the horizontal distance moved instead, so moving
        // 0.1 blocks gives 0.4.
        float limbAmount = Math.min(1.0F, (float) Math.sqrt(dx * dx + dz * dz) * 4.0F);
        AnimationState<T> state = new AnimationState<>(entity, age, limbAmount, partialTick, limbAmount > 0.15F);
        model.handleAnimations(entity, entity.m_19879_(), state);
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }
}
