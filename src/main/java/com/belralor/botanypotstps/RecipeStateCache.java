/*
 * Memoizes one recipe lookup, keyed by level identity, the server revision and copies of the seed
 * and soil stacks. Callers run prepare first and use result() when it returns true. Otherwise they
 * do the real lookup and pass its outcome to remember. A key change drops the stored recipe and
 * invalidates the upstream cache, so both layers refill together.
 */
package com.belralor.botanypotstps;

import net.darkhax.bookshelf.common.api.function.ReloadableCache;
import net.darkhax.bookshelf.common.impl.Constants;
import net.darkhax.botanypots.common.api.data.recipes.BotanyPotRecipe;
import net.darkhax.botanypots.common.impl.data.recipe.crop.BasicCrop;
import net.darkhax.botanypots.common.impl.data.recipe.crop.BlockDerivedCrop;
import net.darkhax.botanypots.common.impl.data.recipe.soil.BasicSoil;
import net.darkhax.botanypots.common.impl.data.recipe.soil.BlockDerivedSoil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class RecipeStateCache {

    private ItemStack seed = ItemStack.EMPTY;
    private ItemStack soil = ItemStack.EMPTY;
    private Level level;
    private int revision;
    private BotanyPotRecipe result;

    /**
     * True only if the key is unchanged, a recipe was remembered and upstream still reports a
     * cached value.
     */
    public boolean prepare(Level currentLevel, ItemStack currentSeed, ItemStack currentSoil, ReloadableCache<?> upstream) {
        int currentRevision = Constants.SERVER_REVISION;
        if (level != currentLevel
                || revision != currentRevision
                || !ItemStack.matches(seed, currentSeed)
                || !ItemStack.matches(soil, currentSoil)) {
            seed = currentSeed.copy();
            soil = currentSoil.copy();
            level = currentLevel;
            revision = currentRevision;
            result = null;
            upstream.invalidate();
        }
        return result != null && upstream.isCached();
    }

    public BotanyPotRecipe result() {
        return result;
    }

    /**
     * Only the exact listed classes are kept, and crops also need an empty pot predicate and a
     * non-custom input. Anything else, including null, leaves result null, so prepare keeps
     * returning false and every call uses the real lookup.
     */
    public void remember(BotanyPotRecipe recipe) {
        result = null;
        if (recipe != null
                && (recipe.getClass() == BasicCrop.class || recipe.getClass() == BlockDerivedCrop.class)) {
            BasicCrop.Properties properties = ((BasicCrop) recipe).getBasicProperties();
            if (properties.potPredicate().isEmpty() && !properties.input().isCustom()) {
                result = recipe;
            }
        } else if (recipe != null
                && (recipe.getClass() == BasicSoil.class || recipe.getClass() == BlockDerivedSoil.class)
                && !((BasicSoil) recipe).getProperties().input().isCustom()) {
            result = recipe;
        }
    }

    /**
     * Revision is left as it was, but a null level still makes the next prepare with a real level
     * rebuild the key.
     */
    public void clear() {
        result = null;
        level = null;
        seed = soil = ItemStack.EMPTY;
    }
}
