// Stand-in for the pot mod's basic soil.
package net.darkhax.botanypots.common.impl.data.recipe.soil;

import net.darkhax.botanypots.common.api.data.recipes.soil.Soil;
import net.darkhax.botanypots.common.impl.block.entity.BotanyPotBlockEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public class BasicSoil implements Soil {

    public record Properties(Ingredient input) { }

    private final Properties properties;

    public BasicSoil(Properties properties) {
        this.properties = properties;
    }

    public Properties getProperties() { return properties; }
    public boolean matches(ItemStack stack, BotanyPotBlockEntity pot) { return properties.input().test(stack); }
}
