/*
 * Short-circuits the pot's crop and soil recipe lookups on the server by wrapping getOrInvalidate
 * with one RecipeStateCache per upstream cache. The memo is chosen by the identity of the upstream
 * argument, and any other cache passes straight through. While the level, server revision, seed
 * and soil stay the same and a recipe was remembered, the stored recipe is returned without
 * calling the original lookup.
 */
package com.belralor.botanypotstps.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.belralor.botanypotstps.RecipeStateCache;
import com.belralor.botanypotstps.TpsConfig;

import net.darkhax.bookshelf.common.api.function.ReloadableCache;
import net.darkhax.botanypots.common.api.data.recipes.BotanyPotRecipe;
import net.darkhax.botanypots.common.api.data.recipes.crop.Crop;
import net.darkhax.botanypots.common.api.data.recipes.soil.Soil;
import net.darkhax.botanypots.common.impl.block.entity.BotanyPotBlockEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = BotanyPotBlockEntity.class, remap = false)
public abstract class RecipeLookupMixin {

    @Shadow
    @Final
    private ReloadableCache<RecipeHolder<Crop>> crop;

    @Shadow
    @Final
    private ReloadableCache<RecipeHolder<Soil>> soil;

    /**
     * Each memo's key holds both the seed and the soil, so a change to either item resets both
     * memos.
     */
    @Unique
    private final RecipeStateCache botanypotstps$cropLookup = new RecipeStateCache();
    @Unique
    private final RecipeStateCache botanypotstps$soilLookup = new RecipeStateCache();

    @WrapMethod(method = "getOrInvalidate")
    private <T extends BotanyPotRecipe> T botanypotstps$lookupWhenChanged(ItemStack stack,
            ReloadableCache<RecipeHolder<T>> upstream, Operation<T> original) {
        BotanyPotBlockEntity pot = (BotanyPotBlockEntity) (Object) this;
        RecipeStateCache memo = (Object) upstream == crop ? botanypotstps$cropLookup
                : (Object) upstream == soil ? botanypotstps$soilLookup : null;
        if (memo == null) {
            return original.call(stack, upstream);
        }
        // Clearing here forces a full rebuild of the key the next time the memo is used.
        if (!(pot.getLevel() instanceof ServerLevel) || !TpsConfig.ENABLED.get()) {
            memo.clear();
            return original.call(stack, upstream);
        }

        // An empty stack bypasses the stored result but still goes through remember, so the memo
        // follows the latest real lookup.
        if (memo.prepare(pot.getLevel(), pot.getSeedItem(), pot.getSoilItem(), upstream) && !stack.isEmpty()) {
            return (T) memo.result();
        }

        T recipe = original.call(stack, upstream);
        memo.remember(recipe);
        return recipe;
    }
}
