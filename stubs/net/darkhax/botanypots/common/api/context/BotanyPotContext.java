// Stand-in for the pot mod's growth context: the pot's soil.
package net.darkhax.botanypots.common.api.context;

import net.darkhax.botanypots.common.api.data.recipes.soil.Soil;

public record BotanyPotContext(Soil soil) {
}
