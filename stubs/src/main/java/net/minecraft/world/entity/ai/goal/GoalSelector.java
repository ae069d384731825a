// Stand-in for net.minecraft.world.entity.ai.goal.GoalSelector: a mob's goals by priority; starts, ticks and stops them.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoalSelector {
    private final List<WrappedGoal> goals = new ArrayList<>();

    /** addGoal: lower priority numbers are more important. */
    public void m_25352_(int priority, Goal goal) {
        goals.add(new WrappedGoal(priority, goal));
        goals.sort((a, b) -> Integer.compare(a.priority, b.priority));
    }

    /**
     * tick: stops running goals that may not continue, starts usable goals whose controls are
     * free (taking them from less important interruptable goals), then ticks the running ones.
     */
    public void m_25373_() {
        for (WrappedGoal w : goals) {
            if (w.running && !w.goal.m_8045_()) {
                w.stop();
            }
        }
        for (WrappedGoal w : goals) {
            if (w.running || !w.goal.m_8036_() || !controlsFree(w)) {
                continue;
            }
            for (WrappedGoal other : goals) {
                if (other.running && !Collections.disjoint(other.goal.m_7684_(), w.goal.m_7684_())) {
                    other.stop();
                }
            }
            w.start();
        }
        for (WrappedGoal w : goals) {
            if (w.running) {
                w.goal.m_8037_();
            }
        }
    }

    private boolean controlsFree(WrappedGoal candidate) {
        for (WrappedGoal other : goals) {
            if (other != candidate && other.running
                    && !Collections.disjoint(other.goal.m_7684_(), candidate.goal.m_7684_())
                    && (other.priority <= candidate.priority || !other.goal.m_6767_())) {
                return false;
            }
        }
        return true;
    }

    private static final class WrappedGoal {
        final int priority;
        final Goal goal;
        boolean running;

        WrappedGoal(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }

        void start() {
            running = true;
            goal.m_8056_();
        }

        void stop() {
            running = false;
            goal.m_8041_();
        }
    }
}
