// Stand-in for net.minecraft.client.renderer.entity.player.PlayerRenderer: sets the player model's visibility, posts Forge's RenderPlayerEvent.Pre (cancellable) before the living render.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    private static final ResourceLocation WIDE_SKIN = new ResourceLocation("textures/entity/player/wide/steve.png");
    private static final ResourceLocation SLIM_SKIN = new ResourceLocation("textures/entity/player/slim/alex.png");

    private final boolean slim;

    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        // The baked layer ignores slim and no render layers are added, unlike the real renderer.
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), slim), 0.5F);
        this.slim = slim;
    }

    /** getTextureLocation: the stand-in has no downloaded skins, so the default skin. */
    @Override
    public ResourceLocation m_5478_(AbstractClientPlayer player) {
        return slim ? SLIM_SKIN : WIDE_SKIN;
    }

    @Override
    public void m_7392_(AbstractClientPlayer player, float yaw, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light) {
        // Model properties are set before the Pre event, so its listeners can change them.
        PlayerModel<AbstractClientPlayer> model = m_7200_();
        model.m_8009_(true);
        // Only hat and crouching are set; the real renderer also sets the other skin parts and arm
        // poses.
        model.f_102809_.f_104207_ = player.m_36170_(PlayerModelPart.HAT);
        model.f_102817_ = player.m_6047_();
        if (MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(player, this, partialTick, pose, buffers, light))) {
            return;
        }
        // No RenderPlayerEvent.Post is posted, unlike Forge's renderer.
        super.m_7392_(player, yaw, partialTick, pose, buffers, light);
    }
}
