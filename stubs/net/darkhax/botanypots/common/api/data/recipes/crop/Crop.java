// Stand-in for the pot mod's crop recipe type.
package net.darkhax.botanypots.common.api.data.recipes.crop;

import net.darkhax.botanypots.common.api.context.BotanyPotContext;
import net.darkhax.botanypots.common.api.data.recipes.BotanyPotRecipe;
import net.minecraft.world.level.Level;

public interface Crop extends BotanyPotRecipe {

    boolean isGrowthSustained(BotanyPotContext context, Level level);
}
