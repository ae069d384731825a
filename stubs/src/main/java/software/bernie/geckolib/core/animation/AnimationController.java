// Stand-in for software.bernie.geckolib.core.animation.AnimationController: runs its handler each animation pass, keeps the current and last played animation, and triggerable animations.
package software.bernie.geckolib.core.animation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

public class AnimationController<T extends GeoAnimatable> {

    private final T animatable;
    private final String name;
    private final int transitionTicks;
    private final AnimationStateHandler<T> stateHandler;
    private final Map<String, RawAnimation> triggerableAnimations = new HashMap<>();
    private double animationSpeed = 1.0;
    @Nullable
    private RawAnimation currentRawAnimation;
    @Nullable
    private RawAnimation triggeredAnimation;
    @Nullable
    private String lastAnimationName;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> handler) {
        this.animatable = animatable;
        this.name = name;
        // Kept but never blended over in this stub; GeckoLib eases between animations across these
        // ticks.
        this.transitionTicks = transitionTickTime;
        this.stateHandler = handler;
    }

    public String getName() {
        return name;
    }

    /** Registers an animation that triggerAnim can start by name. */
    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
        triggerableAnimations.put(name, animation);
        return this;
    }

    /** Starts a registered triggerable animation now; false when this controller has none of that name. */
    public boolean tryTriggerAnimation(String animName) {
        RawAnimation animation = triggerableAnimations.get(animName);
        if (animation == null) {
            return false;
        }
        triggeredAnimation = animation;
        setAnimation(animation);
        return true;
    }

    /**
     * The speed is stored but never applied in this stub, unlike GeckoLib, which scales animation
     * time by it.
     */
    public void setAnimationSpeed(double speed) {
        this.animationSpeed = speed;
    }

    /** Plays this animation; the last stage's name is kept as the last played animation. */
    public void setAnimation(@Nullable RawAnimation animation) {
        if (animation == null || animation.getAnimationStages().isEmpty()) {
            stop();
            return;
        }
        currentRawAnimation = animation;
        List<RawAnimation.Stage> stages = animation.getAnimationStages();
        lastAnimationName = stages.get(stages.size() - 1).animationName();
    }

    /** The name of the animation this controller played last (kept after it stops); null if none yet. */
    @Nullable
    public String getLastAnimationName() {
        return lastAnimationName;
    }

    public void stop() {
        currentRawAnimation = null;
        triggeredAnimation = null;
    }

    /**
     * One animation pass. A triggered animation owns this pass instead of the handler; with no
     * animation files read, it counts as finished after that pass. Otherwise the handler runs,
     * and STOP stops the controller.
     */
    public PlayState process(AnimationState<T> state) {
        state.withController(this);
        if (triggeredAnimation != null) {
            currentRawAnimation = triggeredAnimation;
            triggeredAnimation = null;
            return PlayState.CONTINUE;
        }
        PlayState result = stateHandler.handle(state);
        if (result == PlayState.STOP) {
            stop();
        }
        return result;
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
