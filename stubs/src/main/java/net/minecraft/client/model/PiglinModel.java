// Stand-in for net.minecraft.client.model.PiglinModel: the player-shaped piglin body with ears on its head.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Mob;

public class PiglinModel<T extends Mob> extends PlayerModel<T> {

    private final ModelPart leftEar;
    private final ModelPart rightEar;

    public PiglinModel(ModelPart root) {
        super(root, false);
        this.leftEar = f_102808_.m_171324_("left_ear");
        this.rightEar = f_102808_.m_171324_("right_ear");
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
            float netHeadYaw, float headPitch) {
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // Ears hang outwards and flap a little with the walk.
        float flap = (float) Math.cos(limbSwing * 0.6662F) * limbSwingAmount * 0.3F;
        // The game also sways the ears with ageInTicks, so they move even when standing still.
        leftEar.f_104205_ = -0.5F - flap;
        rightEar.f_104205_ = 0.5F + flap;
    }
}
