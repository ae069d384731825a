// Stand-in for net.minecraftforge.fml.config.IConfigSpec: a config layout that can take its values from a loaded config.
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

public interface IConfigSpec<T extends IConfigSpec<T>> {
    /** Takes values from {@code config}, correcting missing or invalid entries in place; true if anything was corrected. */
    boolean load(CommentedConfig config);

    /** Writes the current values back where they were loaded from. */
    void save();
}
