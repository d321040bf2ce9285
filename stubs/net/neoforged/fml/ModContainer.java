// Stand-in for NeoForge's ModContainer: one loaded mod and the configs it registered.
package net.neoforged.fml;

import java.util.List;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public record ModContainer(String modId, List<ModConfig> configs) {

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        configs.add(new ModConfig(type, spec, modId + "-" + type.name().toLowerCase() + ".toml"));
    }
}
