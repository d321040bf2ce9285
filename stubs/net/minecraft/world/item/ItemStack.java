// Stand-in for Minecraft's ItemStack: an item and a count, with no components.
package net.minecraft.world.item;

import java.util.Objects;

public final class ItemStack {

    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private int count;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /**
     * Gives the stored item even when empty, so null for EMPTY; Minecraft gives air for any empty
     * stack.
     */
    public Item getItem() { return item; }
    public boolean isEmpty() { return item == null || count <= 0; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public int getMaxStackSize() { return item.maxStackSize(); }
    public void grow(int amount) { count += amount; }
    public void shrink(int amount) { count -= amount; }
    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count); }
    public String toString() { return isEmpty() ? "empty" : count + " " + item.name(); }
    public static boolean matches(ItemStack a, ItemStack b) { return a.isEmpty() ? b.isEmpty() : isSameItemSameComponents(a, b) && a.count == b.count; }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) { return Objects.equals(a.item, b.item); }
}
