// Stand-in for net.minecraftforge.fml.ModLoadingContext: the loading mod's id and the configs it registers.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraftforge.fml.config.IConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    /**
     * Shared by all threads, unlike Forge, which keeps one per thread.
     */
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private String activeNamespace = "minecraft";
    private final List<ModConfig> configs = new ArrayList<>();

    private ModLoadingContext() {
    }

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /** Launcher hook: the id of the mod being constructed (from its @Mod), before its constructor runs. */
    public void setActiveNamespace(String modId) {
        this.activeNamespace = modId;
    }

    public String getActiveNamespace() {
        return activeNamespace;
    }

    /** Registers a config; its file is {@code <modid>-<type>.toml}. */
    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec) {
        configs.add(new ModConfig(type, spec, activeNamespace));
    }

    /** Launcher hook: every registered config, to load from and save to the config folder. */
    public List<ModConfig> getConfigs() {
        return Collections.unmodifiableList(configs);
    }
}
