// Stand-in for net.minecraft.world.level.LevelHeightAccessor: the vertical range of a level and its section indexing.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    /** getHeight: number of block rows. */
    int m_141928_();

    /** getMinBuildHeight: lowest y. */
    int m_141937_();

    /** getMaxBuildHeight: one above the highest y. */
    default int m_151558_() {
        return m_141937_() + m_141928_();
    }

    /** getSectionIndex: index of the 16-high section holding y. */
    default int m_151564_(int y) {
        return (y >> 4) - (m_141937_() >> 4);
    }

    /** getSectionYFromSectionIndex: section y coordinate of a section index. */
    default int m_151568_(int index) {
        return index + (m_141937_() >> 4);
    }

    default boolean isOutsideBuildHeight(int y) {
        return y < m_141937_() || y >= m_151558_();
    }
}
