// Stand-in for NeoForge's ModConfigSpec: commented options that NightConfig checks and corrects.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.*;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The builder adds each option's default or range to the NightConfig spec and stores the comment
 * set just before it; load corrects a file against that spec, adds the comments, and later get
 * calls read from that file.
 */
public class ModConfigSpec extends ConfigSpec {

    private final Map<String, String> comments = new LinkedHashMap<>();
    private CommentedConfig config;

    private ModConfigSpec() {
        // Kept in definition order for new files.
        super(Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport()));
    }

    /** Corrects bad values, returning how many; comments the file and reads it from now on. */
    public int load(CommentedConfig file) {
        int corrected = correct(file);
        comments.forEach(file::setComment);
        config = file;
        return corrected;
    }

    public static class Builder {

        private final ModConfigSpec built = new ModConfigSpec();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            built.define(path, defaultValue);
            return new BooleanValue(built, commented(path));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            built.defineInRange(path, defaultValue, min, max);
            return new IntValue(built, commented(path));
        }

        private String commented(String path) {
            built.comments.put(path, comment);
            comment = null;
            return path;
        }

        public ModConfigSpec build() { return built; }
    }

    private <T> T value(String path) {
        if (config == null) {
            throw new IllegalStateException("Config not loaded yet");
        }
        return config.get(path);
    }

    public record BooleanValue(ModConfigSpec spec, String path) {
        public Boolean get() { return spec.value(path); }
    }

    public record IntValue(ModConfigSpec spec, String path) {
        public Integer get() { return spec.value(path); }
    }
}
