// Stand-in for software.bernie.geckolib.model.GeoModel: names an animatable's model/texture/animation resources and runs its animation pass; no files are parsed.
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationProcessor;
import software.bernie.geckolib.core.animation.AnimationState;

public abstract class GeoModel<T extends GeoAnimatable> {

    private final AnimationProcessor<T> processor = new AnimationProcessor<>();

    public GeoModel() {
    }

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    public AnimationProcessor<T> getAnimationProcessor() {
        return processor;
    }

    /** Hook for poses set by code after the controllers ran. */
    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
    }

    /** One animation pass: every controller of this instance, then setCustomAnimations. */
    public void handleAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
        processor.tickAnimation(animatable, manager, animationState);
        setCustomAnimations(animatable, instanceId, animationState);
    }
}
