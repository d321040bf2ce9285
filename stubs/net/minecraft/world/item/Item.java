// Stand-in for Minecraft's Item: a named item with its own stack limit; items of one name are equal.
package net.minecraft.world.item;

public record Item(String name, int maxStackSize) {
}
