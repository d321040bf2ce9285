// Stand-in for Minecraft's ServerLevel, with chests by position.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {

    public final Map<BlockPos, ItemStack[]> containers = new HashMap<>();
}
