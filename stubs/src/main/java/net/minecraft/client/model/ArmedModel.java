// Stand-in for net.minecraft.client.model.ArmedModel: a model that can move a pose into one of its hands.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.entity.HumanoidArm;

public interface ArmedModel {

    /** translateToHand */
    void m_6002_(HumanoidArm arm, PoseStack pose);
}
