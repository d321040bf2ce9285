/*
 * Declares the mod entry point, whose constructor registers TpsConfig.SPEC as a server config with
 * the given mod container.
 */
package com.belralor.botanypotstps;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

@Mod(BotanyPotsTps.MOD_ID)
public final class BotanyPotsTps {

    public static final String MOD_ID = "botany_pots_tps";

    public BotanyPotsTps(ModContainer container) {
        container.registerConfig(ModConfig.Type.SERVER, TpsConfig.SPEC);
    }
}
