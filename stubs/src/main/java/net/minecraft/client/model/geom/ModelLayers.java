// Stand-in for net.minecraft.client.model.geom.ModelLayers: the vanilla layer locations the mod bakes.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public class ModelLayers {

    /** DROWNED */
    public static final ModelLayerLocation f_171136_ = main("drowned");
    /** PILLAGER */
    public static final ModelLayerLocation f_171161_ = main("pillager");
    /** PLAYER */
    public static final ModelLayerLocation f_171162_ = main("player");
    /** PLAYER_OUTER_ARMOR */
    public static final ModelLayerLocation f_171165_ = layer("player", "outer_armor");
    /** HUSK */
    public static final ModelLayerLocation f_171188_ = main("husk");
    /** PIGLIN */
    public static final ModelLayerLocation f_171206_ = main("piglin");
    /** VINDICATOR */
    public static final ModelLayerLocation f_171211_ = main("vindicator");
    /** WITHER_SKELETON */
    public static final ModelLayerLocation f_171216_ = main("wither_skeleton");
    /** ZOMBIE */
    public static final ModelLayerLocation f_171223_ = main("zombie");
    /** ZOMBIFIED_PIGLIN */
    public static final ModelLayerLocation f_171231_ = main("zombified_piglin");
    /** SKELETON */
    public static final ModelLayerLocation f_171236_ = main("skeleton");
    /** STRAY */
    public static final ModelLayerLocation f_171247_ = main("stray");

    private static ModelLayerLocation main(String model) {
        return layer(model, "main");
    }

    /**
     * Unlike the game's ModelLayers, which records every location it creates in a set and throws
     * on a duplicate, this stub registers nothing.
     */
    private static ModelLayerLocation layer(String model, String layer) {
        return new ModelLayerLocation(new ResourceLocation("minecraft", model), layer);
    }
}
