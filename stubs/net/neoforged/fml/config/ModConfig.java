// Stand-in for NeoForge's ModConfig: a spec and its TOML file, loaded from <world>/serverconfig/.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.neoforge.common.ModConfigSpec;

public record ModConfig(Type type, ModConfigSpec spec, String fileName) {

    public enum Type { SERVER }

    /** Reads the file, saving it again when a value was missing or corrected. */
    public void load(Path folder) throws IOException {
        Path path = folder.resolve(fileName);
        Files.createDirectories(folder);
        try (CommentedFileConfig file = CommentedFileConfig.builder(path, TomlFormat.instance()).sync().preserveInsertionOrder().build()) {
            file.load();
            if (spec.load(file) > 0) {
                file.save();
            }
        }
    }
}
