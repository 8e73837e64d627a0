// Stand-in of FML's ModConfig: a registered config file under <gameDir>/config/, loaded as TOML.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.ModContainer;

public class ModConfig {
    public enum Type { COMMON, CLIENT, SERVER, STARTUP }

    private final Type type;
    private final IConfigSpec spec;
    private final ModContainer container;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getFileName() {
        return fileName;
    }

    public ModContainer getModContainer() {
        return container;
    }

    /** Loads {@code dir/fileName} (made with defaults when missing) into the spec. */
    public void load(Path dir) throws IOException {
        // Reads the file from the given folder only when asked, where FML's config tracker opens,
        // watches and reloads config files itself.
        Files.createDirectories(dir);
        CommentedFileConfig cfg = CommentedFileConfig.builder(dir.resolve(fileName), TomlFormat.instance())
                .sync().preserveInsertionOrder().writingMode(WritingMode.REPLACE).build();
        cfg.load();
        spec.acceptConfig(cfg);
    }
}
