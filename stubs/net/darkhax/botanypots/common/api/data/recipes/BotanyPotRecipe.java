// Stand-in for the pot mod's recipe type.
package net.darkhax.botanypots.common.api.data.recipes;

import net.darkhax.botanypots.common.impl.block.entity.BotanyPotBlockEntity;
import net.minecraft.world.item.ItemStack;

public interface BotanyPotRecipe {

    boolean matches(ItemStack stack, BotanyPotBlockEntity pot);
}
