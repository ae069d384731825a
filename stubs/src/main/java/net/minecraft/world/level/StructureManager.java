// Stand-in for net.minecraft.world.level.StructureManager: handed to chunk generators; the stand-in has no structures.
package net.minecraft.world.level;

public class StructureManager {
    private final LevelAccessor level;

    public StructureManager(LevelAccessor level) {
        this.level = level;
    }

    public LevelAccessor level() {
        return level;
    }
}
