// Stand-in for the pot mod's soil recipe type.
package net.darkhax.botanypots.common.api.data.recipes.soil;

import net.darkhax.botanypots.common.api.data.recipes.BotanyPotRecipe;

public interface Soil extends BotanyPotRecipe {
}
