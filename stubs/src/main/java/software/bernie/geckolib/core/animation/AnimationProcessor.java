// Stand-in for software.bernie.geckolib.core.animation.AnimationProcessor: a model's bones by name (made on first request) and the per-pass controller run.
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

public class AnimationProcessor<T extends GeoAnimatable> {

    private final Map<String, CoreGeoBone> bones = new LinkedHashMap<>();

    public AnimationProcessor() {
    }

    /** The bone of this name; no model file is read, so a bone is made the first time it is asked for. */
    public synchronized CoreGeoBone getBone(String boneName) {
        // Unknown names give a new bone here; GeckoLib returns null.
        return bones.computeIfAbsent(boneName, GeoBone::new);
    }

    public synchronized Collection<CoreGeoBone> getRegisteredBones() {
        return new ArrayList<>(bones.values());
    }

    /** Runs every controller of the instance once, in registration order. */
    public void tickAnimation(T animatable, AnimatableManager<T> manager, AnimationState<T> state) {
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) {
            controller.process(state);
        }
    }
}
