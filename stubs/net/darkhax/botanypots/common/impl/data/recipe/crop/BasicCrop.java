// Stand-in for the pot mod's basic crop: grows on any known soil, in pots that its predicate allows.
package net.darkhax.botanypots.common.impl.data.recipe.crop;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.darkhax.botanypots.common.api.context.BotanyPotContext;
import net.darkhax.botanypots.common.api.data.recipes.crop.Crop;
import net.darkhax.botanypots.common.impl.block.entity.BotanyPotBlockEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;

public class BasicCrop implements Crop {

    public record Properties(Ingredient input, Optional<Predicate<BotanyPotBlockEntity>> potPredicate, float growthTicks, List<ItemStack> drops) { }

    private final Properties properties;

    public BasicCrop(Properties properties) {
        this.properties = properties;
    }

    public Properties getBasicProperties() { return properties; }
    public boolean isGrowthSustained(BotanyPotContext context, Level level) { return context.soil() != null; }

    public boolean matches(ItemStack stack, BotanyPotBlockEntity pot) {
        return properties.input().test(stack) && properties.potPredicate().map(p -> p.test(pot)).orElse(true);
    }
}
