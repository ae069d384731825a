// Stand-in for net.minecraft.client.renderer.entity.EntityRendererProvider: renderer factory; its Context bakes plain part trees per model layer.
package net.minecraft.client.renderer.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {

    /** create */
    EntityRenderer<T> m_174009_(Context context);

    class Context {

        private static final Set<String> ILLAGERS = Set.of("pillager", "vindicator", "evoker", "illusioner");
        private static final Set<String> PIGLINS = Set.of("piglin", "piglin_brute", "zombified_piglin");

        private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();

        public Context() {
        }

        /** bakeLayer: a fresh part tree shaped like the layer's model (illager, player-like or humanoid). */
        public ModelPart m_174023_(ModelLayerLocation layer) {
            // Only the model path is read and the layer name is ignored, so for example player's
            // outer_armor layer gets the full player tree.
            String model = layer.m_171123_().m_135815_();
            if (ILLAGERS.contains(model)) {
                return illager();
            }
            if (model.equals("player") || model.equals("player_slim") || PIGLINS.contains(model)) {
                return player(PIGLINS.contains(model));
            }
            // Any other layer gets a humanoid tree here, where the game's bakeLayer throws for a
            // layer it has no model for.
            return humanoid(new LinkedHashMap<>(), Map.of());
        }

        /** getItemInHandRenderer */
        public ItemInHandRenderer m_234598_() {
            return itemInHandRenderer;
        }

        private static ModelPart part(float x, float y, float z) {
            return part(x, y, z, Map.of());
        }

        private static ModelPart part(float x, float y, float z, Map<String, ModelPart> children) {
            ModelPart part = new ModelPart(children);
            part.f_104200_ = x;
            part.f_104201_ = y;
            part.f_104202_ = z;
            return part;
        }

        /** head, hat, body, arms and legs at their pixel offsets, plus any extra root parts. */
        private static ModelPart humanoid(Map<String, ModelPart> extra, Map<String, ModelPart> headChildren) {
            Map<String, ModelPart> parts = new LinkedHashMap<>();
            parts.put("head", part(0, 0, 0, headChildren));
            parts.put("hat", part(0, 0, 0));
            parts.put("body", part(0, 0, 0));
            parts.put("right_arm", part(-5, 2, 0));
            parts.put("left_arm", part(5, 2, 0));
            parts.put("right_leg", part(-1.9F, 12, 0));
            parts.put("left_leg", part(1.9F, 12, 0));
            parts.putAll(extra);
            return new ModelPart(parts);
        }

        private static ModelPart player(boolean ears) {
            Map<String, ModelPart> extra = new LinkedHashMap<>();
            extra.put("ear", part(0, 0, 0));
            extra.put("cloak", part(0, 0, 0));
            extra.put("left_sleeve", part(5, 2, 0));
            extra.put("right_sleeve", part(-5, 2, 0));
            extra.put("left_pants", part(1.9F, 12, 0));
            extra.put("right_pants", part(-1.9F, 12, 0));
            extra.put("jacket", part(0, 0, 0));
            Map<String, ModelPart> headChildren = ears
                    ? Map.of("left_ear", part(4.5F, -6, 0), "right_ear", part(-4.5F, -6, 0))
                    : Map.of();
            return humanoid(extra, headChildren);
        }

        private static ModelPart illager() {
            Map<String, ModelPart> head = new LinkedHashMap<>();
            head.put("hat", part(0, 0, 0));
            head.put("nose", part(0, -2, 0));
            Map<String, ModelPart> parts = new LinkedHashMap<>();
            parts.put("head", part(0, 0, 0, head));
            parts.put("body", part(0, 0, 0));
            ModelPart arms = part(0, 3, -1);
            arms.f_104203_ = -0.75F;
            parts.put("arms", arms);
            parts.put("right_leg", part(-2, 12, 0));
            parts.put("left_leg", part(2, 12, 0));
            parts.put("right_arm", part(-5, 2, 0));
            parts.put("left_arm", part(5, 2, 0));
            return new ModelPart(parts);
        }
    }
}
