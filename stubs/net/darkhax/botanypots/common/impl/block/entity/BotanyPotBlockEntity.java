// Stand-in for the pot mod's pot block entity: looks its soil and crop up, grows, and as a hopper pot
// harvests into storage and exports to the chest below. The counters are for the server stand-in.
package net.darkhax.botanypots.common.impl.block.entity;

import net.darkhax.bookshelf.common.api.function.ReloadableCache;
import net.darkhax.bookshelf.common.api.util.*;
import net.darkhax.botanypots.common.api.context.BotanyPotContext;
import net.darkhax.botanypots.common.api.data.recipes.BotanyPotRecipe;
import net.darkhax.botanypots.common.api.data.recipes.crop.Crop;
import net.darkhax.botanypots.common.api.data.recipes.soil.Soil;
import net.darkhax.botanypots.common.impl.data.recipe.crop.BasicCrop;
import net.minecraft.core.*;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BotanyPotBlockEntity {

    public static final int SOIL_SLOT = 0, SEED_SLOT = 1;
    public static final int[] STORAGE_SLOTS = {2, 3, 4};

    private Level level;
    private final boolean hopper;
    private final ItemStack[] items = {ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY};
    private final TickAccumulator growthTime = new TickAccumulator(0);
    protected TickAccumulator exportCooldown = new TickAccumulator(5);
    private final ReloadableCache<RecipeHolder<Crop>> crop = cache(Crop.class, SEED_SLOT);
    private final ReloadableCache<RecipeHolder<Soil>> soil = cache(Soil.class, SOIL_SLOT);
    public int lookups, writes, updatesSent, harvests, exportPasses, exported;
    public CompoundTag lastSent;

    public BotanyPotBlockEntity(Level level, boolean hopper) {
        this.level = level;
        this.hopper = hopper;
    }

    @SuppressWarnings("unchecked")
    private <T extends BotanyPotRecipe> ReloadableCache<RecipeHolder<T>> cache(Class<T> type, int slot) {
        return new ReloadableCache<>(level -> (RecipeHolder<T>) level.recipes.stream()
                .filter(holder -> type.isInstance(holder.value()) && type.cast(holder.value()).matches(items[slot], this)).findFirst().orElse(null));
    }

    public static void tickPot(Level level, BlockPos pos, BlockState state, BotanyPotBlockEntity pot) {
        Soil soil = pot.getOrInvalidate(pot.getSoilItem(), pot.soil);
        Crop crop = pot.getOrInvalidate(pot.getSeedItem(), pot.crop);
        if (crop != null && crop.isGrowthSustained(new BotanyPotContext(soil), level)) {
            pot.growthTime.tickUp(level);
            var grown = ((BasicCrop) crop).getBasicProperties();
            if (pot.isHopper() && pot.growthTime.getTicks() >= grown.growthTicks()) {
                // What does not fit is lost.
                grown.drops().forEach(drop -> IGameplayHelper.insert(pot.items, STORAGE_SLOTS[0], pot.getMaxStackSize(), drop));
                pot.harvests++;
                pot.growthTime.reset();
                pot.markUpdated();
            }
        }
        if (level instanceof ServerLevel server && pot.isHopper()) {
            pot.exportCooldown.tick(-1);
            if (pot.exportCooldown.getTicks() <= 0) {
                for (int slot : STORAGE_SLOTS) {
                    var stack = pot.getItem(slot);
                    if (!stack.isEmpty()) {
                        var remainder = IGameplayHelper.INSTANCE.inventoryInsert(server, pos.below(), Direction.UP, stack);
                        pot.exported += stack.getCount() - remainder.getCount();
                        pot.setItem(slot, remainder);
                    }
                }
                pot.exportPasses++;
                pot.exportCooldown.reset();
            }
        }
    }

    public <T extends BotanyPotRecipe> T getOrInvalidate(ItemStack stack, ReloadableCache<RecipeHolder<T>> cache) {
        lookups++;
        var holder = cache.apply(level);
        if (holder != null && holder.value().matches(stack, this)) {
            return holder.value();
        }
        cache.invalidate();
        return null;
    }

    public ItemStack getItem(int slot) { return items[slot]; }
    public int getMaxStackSize() { return 64; }
    public boolean isHopper() { return hopper; }
    public Level getLevel() { return level; }
    public void setLevel(Level level) { this.level = level; }
    /**
     * Always false in this stub, unlike Minecraft's BlockEntity, which reports true once
     * setRemoved has run.
     */
    public boolean isRemoved() { return false; }
    public float growthTime() { return growthTime.getTicks(); }
    public ItemStack getSeedItem() { return items[SEED_SLOT]; }
    public ItemStack getSoilItem() { return items[SOIL_SLOT]; }
    public void reset() { growthTime.reset(); }

    /** Changing the soil or the seed restarts growth. */
    public void setItem(int slot, ItemStack stack) {
        writes++;
        boolean replanted = slot < STORAGE_SLOTS[0] && !ItemStack.matches(items[slot], stack);
        items[slot] = stack;
        if (replanted) {
            reset();
        }
    }

    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        var tag = new CompoundTag();
        tag.putFloat("growth", growthTime.getTicks());
        tag.putFloat("grow_cooldown", 0);
        return tag;
    }

    public void markUpdated() {
        lastSent = getUpdateTag(null);
        updatesSent++;
    }
}
