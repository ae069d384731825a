// Stand-in for net.minecraft.client.renderer.entity.HumanoidMobRenderer: a mob renderer for humanoid models with a held-item layer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.Mob;

public abstract class HumanoidMobRenderer<T extends Mob, M extends HumanoidModel<T>> extends MobRenderer<T, M> {

    /**
     * The three scales size what is worn on the head (the host's custom-head layer, which the
     * stand-in does not draw); the body itself is not scaled by them.
     */
    public HumanoidMobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius,
            float headScaleX, float headScaleY, float headScaleZ) {
        super(context, model, shadowRadius);
        // Only the held-item layer is added. The real renderer also adds head and elytra layers.
        this.m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
    }
}
