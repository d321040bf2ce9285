// Stand-in for Bookshelf's IGameplayHelper: inserts into the chest at a position of the level.
package net.darkhax.bookshelf.common.api.util;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public interface IGameplayHelper {

    IGameplayHelper INSTANCE = (level, pos, side, stack) -> insert(level.containers.getOrDefault(pos, new ItemStack[0]), 0, 64, stack);

    /** Returns what did not fit. */
    ItemStack inventoryInsert(ServerLevel level, BlockPos pos, Direction side, ItemStack stack);

    /** Merges the stack into slots[first..], each up to min(limit, item limit); returns the rest. */
    static ItemStack insert(ItemStack[] slots, int first, int limit, ItemStack stack) {
        ItemStack rest = stack.copy();
        for (int slot = first; slot < slots.length && !rest.isEmpty(); slot++) {
            if (slots[slot].isEmpty()) {
                slots[slot] = new ItemStack(rest.getItem(), 0);
            }
            if (ItemStack.isSameItemSameComponents(slots[slot], rest)) {
                int moved = Math.min(rest.getCount(), Math.min(limit, rest.getMaxStackSize()) - slots[slot].getCount());
                slots[slot].grow(moved);
                rest.shrink(moved);
            }
        }
        return rest.isEmpty() ? ItemStack.EMPTY : rest;
    }
}
