// Stand-in for net.minecraftforge.fml.config.ModConfig: one registered config (type, spec, file name) that loads/saves its toml file.
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER;

        public String extension() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    private final Type type;
    private final IConfigSpec<?> spec;
    private final String modId;
    private final String fileName;
    private CommentedFileConfig file;

    public ModConfig(Type type, IConfigSpec<?> spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
        this.fileName = modId + "-" + type.extension() + ".toml";
    }

    /**
     * Launcher hook: reads {@code <configDir>/<fileName>} (created if missing), hands it to the spec
     * (which fills in missing values and fixes out-of-range ones) and writes the corrected file back.
     */
    public void load(Path configDir) {
        try {
            Files.createDirectories(configDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (file != null) file.close();
        file = CommentedFileConfig.builder(configDir.resolve(fileName), TomlFormat.instance()).sync()
                .preserveInsertionOrder().build();
        file.load();
        spec.load(file);
        file.save();
    }
}
