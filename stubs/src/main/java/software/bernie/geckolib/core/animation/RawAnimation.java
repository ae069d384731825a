// Stand-in for software.bernie.geckolib.core.animation.RawAnimation: an ordered list of named animation stages (play once or loop).
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RawAnimation {

    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenPlay(String animationName) {
        stages.add(new Stage(animationName, false));
        return this;
    }

    public RawAnimation thenLoop(String animationName) {
        stages.add(new Stage(animationName, true));
        return this;
    }

    public List<Stage> getAnimationStages() {
        return Collections.unmodifiableList(stages);
    }

    @Override
    public String toString() {
        return "RawAnimation" + stages;
    }

    /**
     * A stage keeps only a loop flag, unlike GeckoLib, whose stages carry a loop type and extra
     * wait ticks.
     */
    public record Stage(String animationName, boolean loop) {
    }
}
