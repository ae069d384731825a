// Stand-in for net.minecraft.client.model.HumanoidModel: head, hat, body, arms and legs of a part tree, posed by arm poses and crouching.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> implements ArmedModel, HeadedModel {

    private static final float DEG = (float) Math.PI / 180F;
    private static final float HALF_PI = (float) Math.PI / 2F;

    /** head */
    public final ModelPart f_102808_;
    /** hat */
    public final ModelPart f_102809_;
    /** body */
    public final ModelPart f_102810_;
    /** rightArm */
    public final ModelPart f_102811_;
    /** leftArm */
    public final ModelPart f_102812_;
    /** rightLeg */
    public final ModelPart f_102813_;
    /** leftLeg */
    public final ModelPart f_102814_;
    /** leftArmPose */
    public ArmPose f_102815_ = ArmPose.EMPTY;
    /** rightArmPose */
    public ArmPose f_102816_ = ArmPose.EMPTY;
    /** crouching */
    public boolean f_102817_;

    public HumanoidModel(ModelPart root) {
        this.f_102808_ = root.m_171324_("head");
        this.f_102809_ = root.m_171324_("hat");
        this.f_102810_ = root.m_171324_("body");
        this.f_102811_ = root.m_171324_("right_arm");
        this.f_102812_ = root.m_171324_("left_arm");
        this.f_102813_ = root.m_171324_("right_leg");
        this.f_102814_ = root.m_171324_("left_leg");
    }

    /** The parts drawn by renderToBuffer and switched by setAllVisible. */
    protected List<ModelPart> parts() {
        return List.of(f_102808_, f_102809_, f_102810_, f_102811_, f_102812_, f_102813_, f_102814_);
    }

    /** setAllVisible */
    public void m_8009_(boolean visible) {
        for (ModelPart part : parts()) {
            part.f_104207_ = visible;
        }
    }

    /**
     * This stub never reads entity or ageInTicks, so there is no idle arm sway, attack swing,
     * riding pose, or flying and swimming handling, all of which Minecraft's setupAnim applies.
     */
    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
            float netHeadYaw, float headPitch) {
        ModelPart head = f_102808_;
        head.f_104204_ = netHeadYaw * DEG;
        head.f_104203_ = headPitch * DEG;

        // Walk cycle: each leg swings against the arm on its side.
        float swing = limbSwing * 0.6662F;
        float cos = (float) Math.cos(swing);
        f_102811_.f_104203_ = -cos * limbSwingAmount;
        f_102812_.f_104203_ = cos * limbSwingAmount;
        f_102813_.f_104203_ = cos * 1.4F * limbSwingAmount;
        f_102814_.f_104203_ = -cos * 1.4F * limbSwingAmount;
        for (ModelPart limb : List.of(f_102811_, f_102812_, f_102813_, f_102814_)) {
            limb.f_104204_ = 0.0F;
            limb.f_104205_ = 0.0F;
        }
        f_102810_.f_104204_ = 0.0F;

        poseArms();

        if (f_102817_) {
            // Crouching leans the body forward and draws the head, arms and legs with it.
            f_102810_.f_104203_ = 0.5F;
            f_102811_.f_104203_ += 0.4F;
            f_102812_.f_104203_ += 0.4F;
            head.f_104201_ = 4.2F;
            f_102810_.f_104201_ = 3.2F;
            f_102811_.f_104201_ = 5.2F;
            f_102812_.f_104201_ = 5.2F;
            f_102813_.f_104201_ = 12.2F;
            f_102814_.f_104201_ = 12.2F;
            f_102813_.f_104202_ = 4.0F;
            f_102814_.f_104202_ = 4.0F;
        } else {
            f_102810_.f_104203_ = 0.0F;
            head.f_104201_ = 0.0F;
            f_102810_.f_104201_ = 0.0F;
            f_102811_.f_104201_ = 2.0F;
            f_102812_.f_104201_ = 2.0F;
            f_102813_.f_104201_ = 12.0F;
            f_102814_.f_104201_ = 12.0F;
            f_102813_.f_104202_ = 0.0F;
            f_102814_.f_104202_ = 0.0F;
        }
        f_102809_.m_104315_(head);
    }

    private void poseArms() {
        ModelPart head = f_102808_;
        if (f_102816_.twoHanded || f_102815_.twoHanded) {
            // Aiming a bow or crossbow: both arms reach forward along the look direction.
            boolean crossbow = f_102816_ == ArmPose.CROSSBOW_HOLD || f_102815_ == ArmPose.CROSSBOW_HOLD;
            f_102811_.f_104203_ = -HALF_PI + head.f_104203_;
            f_102812_.f_104203_ = -HALF_PI + head.f_104203_;
            f_102811_.f_104204_ = head.f_104204_ - (crossbow ? 0.3F : 0.1F);
            f_102812_.f_104204_ = head.f_104204_ + (crossbow ? 0.6F : 0.5F);
            return;
        }
        poseArm(f_102811_, f_102816_, 1.0F);
        poseArm(f_102812_, f_102815_, -1.0F);
    }

    private void poseArm(ModelPart arm, ArmPose pose, float side) {
        switch (pose) {
            case ITEM -> arm.f_104203_ = arm.f_104203_ * 0.5F - (float) Math.PI / 10F;
            case SPYGLASS -> {
                // The glass is held up to the eye, following the head.
                arm.f_104203_ = f_102808_.f_104203_ - 1.9F - (f_102817_ ? 0.26F : 0.0F);
                arm.f_104204_ = f_102808_.f_104204_ - 0.26F * side;
            }
            default -> {
            }
        }
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer consumer, int light, int overlay,
            float red, float green, float blue, float alpha) {
        // Parts are drawn at full size, unlike Minecraft's humanoid model, which scales the head
        // and body down for young entities.
        for (ModelPart part : parts()) {
            part.m_104306_(pose, consumer, light, overlay, red, green, blue, alpha);
        }
    }

    @Override
    public void m_6002_(HumanoidArm arm, PoseStack pose) {
        (arm == HumanoidArm.LEFT ? f_102812_ : f_102811_).m_104299_(pose);
    }

    @Override
    public ModelPart m_5585_() {
        return f_102808_;
    }

    /**
     * Only five of Minecraft's arm poses exist here; BLOCK, THROW_SPEAR, CROSSBOW_CHARGE,
     * TOOT_HORN and BRUSH are absent.
     */
    public enum ArmPose {
        EMPTY(false),
        ITEM(false),
        BOW_AND_ARROW(true),
        CROSSBOW_HOLD(true),
        SPYGLASS(false);

        private final boolean twoHanded;

        ArmPose(boolean twoHanded) {
            this.twoHanded = twoHanded;
        }
    }
}
