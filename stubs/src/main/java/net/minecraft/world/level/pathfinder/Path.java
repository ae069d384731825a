// Stand-in for net.minecraft.world.level.pathfinder.Path: a straight-line path, just its target and how close is close enough.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

public class Path {
    private final BlockPos target;
    private final int accuracy;
    private boolean done;

    public Path(BlockPos target, int accuracy) {
        this.target = target;
        this.accuracy = accuracy;
    }

    /** getTarget */
    public BlockPos m_77406_() {
        return target;
    }

    /** How many blocks from the target count as arrived. */
    public int accuracy() {
        return accuracy;
    }

    /** isDone */
    public boolean m_77392_() {
        // Only finish() sets this, unlike Minecraft, whose path is done once its next node index
        // passes its node list.
        return done;
    }

    /** Marks the path walked. */
    public void finish() {
        this.done = true;
    }

    @Override
    public String toString() {
        return "Path{target=" + target + ", accuracy=" + accuracy + ", done=" + done + "}";
    }
}
