// Stand-in for Minecraft's Level, with recipes; a plain Level is a client's.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.crafting.RecipeHolder;

public class Level {

    public final List<RecipeHolder<?>> recipes = new ArrayList<>();
}
