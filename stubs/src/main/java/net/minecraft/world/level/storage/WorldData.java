// Stand-in for net.minecraft.world.level.storage.WorldData: the world's settings; here its generation options.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.levelgen.WorldOptions;

/**
 * Minecraft's WorldData is an interface; this stub is a class that holds only the options.
 */
public class WorldData {
    private final WorldOptions options;

    public WorldData(WorldOptions options) {
        this.options = options;
    }

    /** worldGenOptions */
    public WorldOptions m_246337_() {
        return options;
    }
}
