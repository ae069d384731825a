// Stand-in for net.minecraft.server.level.ThreadedLevelLightEngine: light updates are counted, not computed.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

/**
 * This only counts updates, whereas Minecraft recomputes light.
 */
public class ThreadedLevelLightEngine {
    private long sectionUpdates;
    private long blockChecks;

    /** updateSectionStatus: a section became empty or non-empty. */
    public void m_6191_(SectionPos pos, boolean empty) {
        sectionUpdates++;
    }

    /** checkBlock: light at pos should be rechecked. */
    public void m_7174_(BlockPos pos) {
        blockChecks++;
    }

    public long sectionUpdates() {
        return sectionUpdates;
    }

    public long blockChecks() {
        return blockChecks;
    }
}
