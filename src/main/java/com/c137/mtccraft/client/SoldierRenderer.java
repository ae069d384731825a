/*
 * Draws a soldier by handing each call to one of several body renderers kept per SoldierLook, each
 * built on a vanilla model and skin. The constructor fills the map once, body() picks the entry
 * for the soldier's current look, and both texture lookup and drawing forward to it. Humanoid
 * bodies set their arm poses from aiming and role before drawing, while illager bodies use
 * IllagerBody, which poses its own arms. Every body but HUMAN gets a TeamHelmet layer, and all of
 * them share one helmet ModelPart whose fields each helmet draw sets afresh.
 */
package com.c137.mtccraft.client;

import com.c137.mtccraft.entity.SoldierEntity;
import com.c137.mtccraft.entity.SoldierLook;
import com.c137.mtccraft.entity.SoldierRole;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HeadedModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PiglinModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

/**
 * Renders the soldier with the body chosen by its {@link com.c137.mtccraft.entity.SoldierLook},
 * reusing vanilla models. A team-tinted helmet is layered over every vanilla body.
 */
public class SoldierRenderer extends EntityRenderer<SoldierEntity> {

    /**
     * Team skins in the mod's own namespace, e.g. own("red") gives
     * mtccraft:textures/entity/soldier_red.png; only a Humanoid built with a null texture (the
     * HUMAN body) picks them.
     */
    private static final ResourceLocation RED = own("red");
    private static final ResourceLocation BLUE = own("blue");
    private static final ResourceLocation NONE = own("none");

    /**
     * Leather armour textures with no namespace; TeamHelmet draws the base one tinted with the
     * team colour and the overlay one untinted.
     */
    private static final ResourceLocation LEATHER = new ResourceLocation("textures/models/armor/leather_layer_1.png");
    private static final ResourceLocation LEATHER_OVERLAY = new ResourceLocation("textures/models/armor/leather_layer_1_overlay.png");

    /**
     * Keyed by look and filled only in the constructor; a look with no entry falls back to the
     * HUMAN renderer in body().
     */
    private final Map<SoldierLook, LivingEntityRenderer<SoldierEntity, ?>> bodies = new EnumMap<>(SoldierLook.class);

    public SoldierRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // Sets f_114477_ to 0.5, the same 0.5 each body renderer receives.
        this.f_114477_ = 0.5F;

        // One helmet part, the "head" child of layer f_171165_, handed to every non-human body;
        // since it is shared, TeamHelmet sets its pose fields on each draw before using them.
        ModelPart helmet = ctx.m_174023_(ModelLayers.f_171165_).m_171324_("head");

        // The human body wears its team skin (null texture), keeps scale 1 and gets no helmet
        // layer.
        bodies.put(SoldierLook.HUMAN, new Humanoid<>(ctx,
                new PlayerModel<>(ctx.m_174023_(ModelLayers.f_171162_), false), null, 1.0F, null));

        // Undead bodies, drawn from the vanilla pack so they wear its skins.
        humanoid(ctx, SoldierLook.ZOMBIE, ModelLayers.f_171223_, "zombie/zombie", 1.0F, helmet);
        // Husks draw at 1.0625, i.e. 17/16 of normal size, on all three axes.
        humanoid(ctx, SoldierLook.HUSK, ModelLayers.f_171188_, "zombie/husk", 1.0625F, helmet);
        humanoid(ctx, SoldierLook.DROWNED, ModelLayers.f_171136_, "zombie/drowned", 1.0F, helmet);
        humanoid(ctx, SoldierLook.SKELETON, ModelLayers.f_171236_, "skeleton/skeleton", 1.0F, helmet);
        humanoid(ctx, SoldierLook.STRAY, ModelLayers.f_171247_, "skeleton/stray", 1.0F, helmet);
        // Wither skeletons draw at 1.2 times normal size.
        humanoid(ctx, SoldierLook.WITHER_SKELETON, ModelLayers.f_171216_, "skeleton/wither_skeleton", 1.2F, helmet);

        // Piglins use their own model.
        bodies.put(SoldierLook.PIGLIN, new Humanoid<>(ctx,
                new PiglinModel<>(ctx.m_174023_(ModelLayers.f_171206_)), vanilla("piglin/piglin"), 1.0F, helmet));
        // Zombified piglins reuse the piglin model class on their own layer and skin.
        bodies.put(SoldierLook.ZOMBIFIED_PIGLIN, new Humanoid<>(ctx,
                new PiglinModel<>(ctx.m_174023_(ModelLayers.f_171231_)), vanilla("piglin/zombified_piglin"), 1.0F, helmet));

        // Illagers carry their own rig, distinct from the humanoid one.
        bodies.put(SoldierLook.PILLAGER, new Illager(ctx, ModelLayers.f_171161_, vanilla("illager/pillager"), helmet));
        // Illagers take no scale argument; their 15/16 shrink is applied in Illager.m_7546_.
        bodies.put(SoldierLook.VINDICATOR, new Illager(ctx, ModelLayers.f_171211_, vanilla("illager/vindicator"), helmet));
    }

    /**
     * Wraps the baked layer in a plain HumanoidModel and stores it under the look with its vanilla
     * skin, scale and helmet.
     */
    private void humanoid(EntityRendererProvider.Context ctx, SoldierLook look, ModelLayerLocation layer,
            String tex, float scale, ModelPart helmet) {
        bodies.put(look, new Humanoid<>(ctx, new HumanoidModel<>(ctx.m_174023_(layer)),
                vanilla(tex), scale, helmet));
    }

    /**
     * Builds a mod skin path from a side name.
     */
    private static ResourceLocation own(String side) {
        return new ResourceLocation("mtccraft", "textures/entity/soldier_" + side + ".png");
    }

    /**
     * Builds a path in the default namespace, e.g. "zombie/husk" gives
     * textures/entity/zombie/husk.png.
     */
    private static ResourceLocation vanilla(String path) {
        return new ResourceLocation("textures/entity/" + path + ".png");
    }

    private LivingEntityRenderer<SoldierEntity, ?> body(SoldierEntity soldier) {
        // A look missing from the map, including a null look since EnumMap finds no entry for
        // null, draws as HUMAN.
        return bodies.getOrDefault(soldier.getLook(), bodies.get(SoldierLook.HUMAN));
    }

    /**
     * The texture comes from whichever body renderer matches the look.
     */
    @Override
    public ResourceLocation m_5478_(SoldierEntity soldier) {
        return body(soldier).m_5478_(soldier);
    }

    /**
     * The two checks come before the frustum test and short-circuit it, so a hidden or carried
     * soldier is culled whatever its position.
     */
    @Override
    public boolean m_5523_(SoldierEntity soldier, Frustum frustum, double x, double y, double z) {
        // Soldiers hidden from this client, or riding a carrier, are not drawn.
        return !ClientVision.isHidden(soldier) && !soldier.isRidingCarrier()
                && super.m_5523_(soldier, frustum, x, y, z);
    }

    @Override
    public void m_7392_(SoldierEntity soldier, float yaw, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light) {
        // All drawing is delegated, so the body's model and layers, not this renderer's, decide
        // what appears.
        body(soldier).m_7392_(soldier, yaw, partialTick, pose, buffers, light);
    }

    /** RGB team colour, 0..1. No team is grey. */
    private static float[] teamColour(SoldierEntity soldier) {
        // Any side other than RED or BLUE, including no team, takes the grey value.
        int rgb = switch (soldier.getTeamSide()) {
            case RED -> 0xB02E26;
            case BLUE -> 0x3C44AA;
            default -> 0x9D9D97;
        };
        // Splits the packed value into channels scaled to 0..1; for 0x3C44AA that is 60/255 ≈
        // 0.235, 68/255 ≈ 0.267 and 170/255 ≈ 0.667.
        return new float[]{(rgb >> 16 & 0xFF) / 255f, (rgb >> 8 & 0xFF) / 255f, (rgb & 0xFF) / 255f};
    }

    /**
     * A vanilla humanoid body carrying our team helmet. {@code texture} overrides the skin; null
     * means the soldier wears its team skin instead, which is what the human body uses.
     */
    private static final class Humanoid<M extends HumanoidModel<SoldierEntity>>
            extends HumanoidMobRenderer<SoldierEntity, M> {

        private final ResourceLocation texture;

        Humanoid(EntityRendererProvider.Context ctx, M model, ResourceLocation texture,
                float scale, ModelPart helmet) {
            // Shadow 0.5, and the one scale value is passed for each of the three axes.
            super(ctx, model, 0.5F, scale, scale, scale);
            this.texture = texture;
            // Only a null helmet (the HUMAN body) skips the layer.
            if (helmet != null) {
                // The helmet follows the model's f_102808_ part with no lift, so it takes that
                // part's pose directly.
                this.m_115326_(new TeamHelmet<>(this, m -> m.f_102808_, helmet, 0.0F));
            }
        }

        @Override
        public ResourceLocation m_5478_(SoldierEntity soldier) {
            // A fixed vanilla skin wins over the team skin.
            if (texture != null) {
                return texture;
            }
            return switch (soldier.getTeamSide()) {
                case RED -> RED;
                case BLUE -> BLUE;
                default -> NONE;
            };
        }

        @Override
        public void m_7392_(SoldierEntity soldier, float yaw, float partialTick, PoseStack pose,
                MultiBufferSource buffers, int light) {
            // Arm fields are set on the model before super draws it, so this frame's draw uses
            // them.
            M m = this.m_7200_();
            // Pose the arms for the soldier's aim and role.
            m.f_102817_ = soldier.m_6047_();
            // Aiming bazooka soldiers hold CROSSBOW_HOLD, other aiming soldiers BOW_AND_ARROW, a
            // non-aiming scout with m_6047_ true gets SPYGLASS, and everything else ITEM.
            HumanoidModel.ArmPose arms = HumanoidModel.ArmPose.ITEM;
            if (soldier.isAiming()) {
                arms = soldier.getRole() == SoldierRole.BAZOOKA ? HumanoidModel.ArmPose.CROSSBOW_HOLD : HumanoidModel.ArmPose.BOW_AND_ARROW;
            } else if (soldier.getRole() == SoldierRole.SCOUT && soldier.m_6047_()) {
                arms = HumanoidModel.ArmPose.SPYGLASS;
            }
            m.f_102816_ = arms;
            // f_102815_ is forced to EMPTY on every draw, whatever the soldier holds.
            m.f_102815_ = HumanoidModel.ArmPose.EMPTY;
            super.m_7392_(soldier, yaw, partialTick, pose, buffers, light);
        }
    }

    /**
     * A pillager/vindicator body, with the soldier's held item drawn by {@link ItemInHandLayer}
     * and a team helmet on top.
     */
    private static final class Illager extends MobRenderer<SoldierEntity, IllagerBody> {

        private final ResourceLocation texture;

        Illager(EntityRendererProvider.Context ctx, ModelLayerLocation layer, ResourceLocation texture,
                ModelPart helmet) {
            // The model is an IllagerBody over the given layer, with a shadow of 0.5.
            super(ctx, new IllagerBody(ctx.m_174023_(layer)), 0.5F);
            this.texture = texture;
            // Layers are drawn in the order added, so the held item comes before the helmet; it
            // relies on IllagerBody's m_6002_ to place the item on an arm.
            this.m_115326_(new ItemInHandLayer<>(this, ctx.m_234598_()));
            // The helmet sits 2 model pixels above the head part, which TeamHelmet turns into
            // 0.125 blocks.
            this.m_115326_(new TeamHelmet<>(this, IllagerBody::m_5585_, helmet, 2.0F));
        }

        @Override
        public ResourceLocation m_5478_(SoldierEntity soldier) {
            // Illagers always wear their vanilla skin; team colour shows only on the helmet.
            return texture;
        }

        @Override
        protected void m_7546_(SoldierEntity soldier, PoseStack pose, float partialTick) {
            // Scale the body down to 15/16.
            pose.m_85841_(0.9375F, 0.9375F, 0.9375F);
        }
    }

    /** The illager rig with its hat and folded arms hidden, posed for walking and aiming. */
    private static final class IllagerBody extends HierarchicalModel<SoldierEntity> implements ArmedModel, HeadedModel {

        private final ModelPart root;
        private final ModelPart head;
        private final ModelPart arms;
        private final ModelPart leftLeg;
        private final ModelPart rightLeg;
        private final ModelPart leftArm;
        private final ModelPart rightArm;

        IllagerBody(ModelPart root) {
            this.root = root;
            this.head = root.m_171324_("head");
            // The hat is hidden once here and never shown again.
            this.head.m_171324_("hat").f_104207_ = false;
            this.arms = root.m_171324_("arms");
            this.leftLeg = root.m_171324_("left_leg");
            this.rightLeg = root.m_171324_("right_leg");
            this.leftArm = root.m_171324_("left_arm");
            this.rightArm = root.m_171324_("right_arm");
        }

        @Override
        public ModelPart m_142109_() {
            return root;
        }

        @Override
        public void m_6973_(SoldierEntity soldier, float limbSwing, float limbAmount, float age,
                float headYaw, float headPitch) {
            // Head angles go from degrees to radians, e.g. a yaw of 90 gives π/2 ≈ 1.571.
            this.head.f_104204_ = headYaw * ((float) Math.PI / 180F);
            this.head.f_104203_ = headPitch * ((float) Math.PI / 180F);
            // Legs swing half a cycle apart with amplitude 0.7 × limbAmount; with swing 0 and
            // limbAmount 1 the right leg gets 0.7 and the left −0.7.
            float swing = limbSwing * 0.6662F;
            this.rightLeg.f_104203_ = Mth.m_14089_(swing) * 1.4F * limbAmount * 0.5F;
            this.leftLeg.f_104203_ = Mth.m_14089_(swing + (float) Math.PI) * 1.4F * limbAmount * 0.5F;
            this.rightLeg.f_104204_ = 0.0F;
            this.leftLeg.f_104204_ = 0.0F;
            // Every call hides the folded arms and shows the separate arms, so the rig always
            // draws its free arms.
            this.arms.f_104207_ = false;
            this.leftArm.f_104207_ = true;
            this.rightArm.f_104207_ = true;
            this.leftArm.f_104205_ = 0.0F;
            this.rightArm.f_104205_ = 0.0F;
            // Head angles are set first because aiming arms copy them: both arms point forward at
            // −π/2 plus head pitch, turned by −0.1 and 0.5 plus head yaw.
            if (soldier.isAiming()) {
                this.rightArm.f_104203_ = -((float) Math.PI / 2F) + this.head.f_104203_;
                this.rightArm.f_104204_ = -0.1F + this.head.f_104204_;
                this.leftArm.f_104203_ = -((float) Math.PI / 2F) + this.head.f_104203_;
                this.leftArm.f_104204_ = 0.5F + this.head.f_104204_;
            } else {
                // When not aiming, the arms rest at −0.4 and swing opposite to their leg with
                // amplitude 0.5 × limbAmount, with fixed outward turns of −0.2 and 0.4.
                this.rightArm.f_104203_ = -0.4F + Mth.m_14089_(swing + (float) Math.PI) * limbAmount * 0.5F;
                this.leftArm.f_104203_ = -0.4F + Mth.m_14089_(swing) * limbAmount * 0.5F;
                this.rightArm.f_104204_ = -0.2F;
                this.leftArm.f_104204_ = 0.4F;
            }
        }

        @Override
        public void m_6002_(HumanoidArm arm, PoseStack pose) {
            // Picks the arm part for the requested side and passes the pose to its m_104299_ so
            // ItemInHandLayer draws the item from that arm.
            ModelPart part = arm == HumanoidArm.LEFT ? this.leftArm : this.rightArm;
            part.m_104299_(pose);
        }

        @Override
        public ModelPart m_5585_() {
            // Returned to TeamHelmet as the part to follow.
            return this.head;
        }
    }

    /** Tints a vanilla helmet piece with the soldier's team colour and draws it over the head. */
    private static final class TeamHelmet<M extends EntityModel<SoldierEntity>>
            extends RenderLayer<SoldierEntity, M> {

        /**
         * Finds the head part on the parent's model; read again on each draw.
         */
        private final Function<M, ModelPart> head;
        private final ModelPart helmet;
        private final float lift;

        TeamHelmet(RenderLayerParent<SoldierEntity, M> parent,
                Function<M, ModelPart> head, ModelPart helmet, float liftPixels) {
            super(parent);
            this.head = head;
            this.helmet = helmet;
            // Lift is given in model pixels; convert to blocks.
            this.lift = liftPixels / 16.0F;
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, SoldierEntity soldier,
                float limbSwing, float limbAmount, float partialTick, float age,
                float headYaw, float headPitch) {
            if (soldier.m_20145_()) {
                return; // invisible soldiers get no helmet
            }
            // Calls the helmet's m_104315_ with the current head part before anything else in this
            // draw.
            this.helmet.m_104315_(this.head.apply(this.m_117386_()));
            // Paired with m_85849_ at the end, so the lift transform does not reach later layers.
            pose.m_85836_();
            // With a lift (illagers only), the head part's transform is applied to the pose, moved
            // up by lift (negative y), and the helmet's own offsets and rotations are zeroed so
            // the head pose is not applied twice.
            if (lift != 0.0F) {
                this.head.apply(this.m_117386_()).m_104299_(pose);
                pose.m_252880_(0.0F, -lift, 0.0F);
                this.helmet.f_104200_ = this.helmet.f_104201_ = this.helmet.f_104202_ = 0.0F;
                this.helmet.f_104203_ = this.helmet.f_104204_ = this.helmet.f_104205_ = 0.0F;
            }
            // Two passes of the same part: the leather base tinted with the team colour, then the
            // overlay in untinted white at full alpha.
            float[] c = SoldierRenderer.teamColour(soldier);
            VertexConsumer dyed = buffers.m_6299_(RenderType.m_110431_(LEATHER));
            this.helmet.m_104306_(pose, dyed, light,
                    OverlayTexture.f_118083_, c[0], c[1], c[2], 1.0F);
            VertexConsumer trim = buffers.m_6299_(RenderType.m_110431_(LEATHER_OVERLAY));
            this.helmet.m_104306_(pose, trim, light,
                    OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
            pose.m_85849_();
        }
    }
}
