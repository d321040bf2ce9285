// Stand-in for the dedicated server with the NeoForge loader: loads the mods and the world's config,
// places pots in a level with its own recipes, ticks it and prints what happened.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.*;

import net.darkhax.botanypots.common.impl.block.entity.BotanyPotBlockEntity;
import net.darkhax.botanypots.common.impl.data.recipe.crop.*;
import net.darkhax.botanypots.common.impl.data.recipe.soil.*;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.*;
import net.minecraft.world.item.crafting.*;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLLoader;

public final class Main {

    public static Item item(String name) { return new Item(name, name.equals("egg") ? 16 : 64); }
    private static BlockPos pos(int pot) { return new BlockPos(3 * pot, 64, 0); }

    /** Grows in ticks into count of the drop, on the soil only where named. */
    private static RecipeHolder<BasicCrop> crop(boolean derived, String seed, boolean custom, String soil, int ticks, int count, String drop) {
        var properties = new BasicCrop.Properties(new Ingredient(item(seed), custom),
                Optional.ofNullable(soil).map(name -> pot -> pot.getSoilItem().getItem().equals(item(name))),
                ticks, List.of(new ItemStack(item(drop), count)));
        return new RecipeHolder<>(derived ? new BlockDerivedCrop(properties) : new BasicCrop(properties));
    }

    /** The server's recipes, as a data pack gives them. */
    public static ServerLevel level() {
        var level = new ServerLevel();
        level.recipes.addAll(List.of(crop(false, "wheat_seeds", false, null, 100, 2, "wheat"), crop(false, "egg", false, null, 40, 4, "egg"),
                crop(true, "pumpkin", false, null, 200, 1, "pumpkin"), crop(false, "cactus", false, "sand", 120, 1, "cactus"),
                crop(false, "oak_sapling", true, null, 160, 3, "oak_log"),
                new RecipeHolder<>(new BasicSoil(new BasicSoil.Properties(new Ingredient(item("dirt"), false)))),
                new RecipeHolder<>(new BlockDerivedSoil(new BasicSoil.Properties(new Ingredient(item("sand"), false))))));
        return level;
    }

    /** Places a pot <seed>/<soil>[/hopper[/<chestSlots>]]. */
    public static BotanyPotBlockEntity place(Level level, BlockPos pos, String spec) {
        String[] parts = spec.split("/");
        var pot = new BotanyPotBlockEntity(level, parts.length > 2);
        pot.setItem(BotanyPotBlockEntity.SOIL_SLOT, new ItemStack(item(parts[1]), 1));
        pot.setItem(BotanyPotBlockEntity.SEED_SLOT, new ItemStack(item(parts[0]), 1));
        pot.writes = 0;
        if (parts.length > 3) {
            ((ServerLevel) level).containers.put(pos.below(), Collections.nCopies(Integer.parseInt(parts[3]), ItemStack.EMPTY).toArray(new ItemStack[0]));
        }
        return pot;
    }

    /**
     * Unlike Minecraft's server main, which reads option flags and runs until stopped, this one
     * takes a world folder, a tick count and pot specs as plain arguments, and returns after that
     * many ticks.
     */
    public static void main(String[] args) throws Exception {
        for (ModContainer mod : FMLLoader.loadMods()) {
            for (ModConfig config : mod.configs()) {
                config.load(Path.of(args[0], "serverconfig"));
            }
        }
        var level = level();
        var pots = new ArrayList<BotanyPotBlockEntity>();
        for (int i = 2; i < args.length; i++) {
            pots.add(place(level, pos(pots.size()), args[i]));
        }
        for (int tick = 1; tick <= Integer.parseInt(args[1]); tick++) {
            for (int i = 0; i < pots.size(); i++) {
                var pot = pots.get(i);
                int harvests = pot.harvests, passes = pot.exportPasses, exported = pot.exported;
                BotanyPotBlockEntity.tickPot(level, pos(i), null, pot);
                if (pot.harvests != harvests) {
                    System.out.printf("tick %d pot %d harvest%n", tick, i);
                }
                if (pot.exportPasses != passes) {
                    System.out.printf("tick %d pot %d export pass, moved %d%n", tick, i, pot.exported - exported);
                }
            }
        }
        for (int i = 0; i < pots.size(); i++) {
            var pot = pots.get(i);
            System.out.printf("pot %d %s: growth %.0f, storage %s, chest %s, lookups %d, slot writes %d, updates sent %d, last grow_cooldown %s%n",
                    i, args[i + 2], pot.growthTime(), Arrays.stream(BotanyPotBlockEntity.STORAGE_SLOTS).mapToObj(pot::getItem).toList(),
                    Arrays.toString(level.containers.get(pos(i).below())), pot.lookups, pot.writes, pot.updatesSent,
                    pot.lastSent == null ? "none" : pot.lastSent.getFloat("grow_cooldown"));
        }
    }
}
