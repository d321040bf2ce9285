// Stand-in for Minecraft's Ingredient: one item; isCustom marks a custom type.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record Ingredient(Item item, boolean isCustom) {

    public boolean test(ItemStack stack) {
        return item.equals(stack.getItem());
    }
}
