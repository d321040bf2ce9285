/*
 * Tests how the loaded mod's server config changes the way the stub pot ticks. It covers growth
 * credited once per interval, a full hopper pot pausing, staggered and paced exports, remembered
 * recipe lookups, and plain behaviour when the feature is disabled or the pot is on a client. Each
 * test first writes a config through config(), then places pots with pot() or Main.place and
 * advances them with tick(). Results are read from the pot's public counters and its last sent
 * tag. Constants.SERVER_REVISION is a shared static that one test raises.
 */
package com.belralor.botanypotstps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.*;
import java.util.*;

import net.darkhax.bookshelf.common.impl.Constants;
import net.darkhax.botanypots.common.impl.block.entity.BotanyPotBlockEntity;
import net.darkhax.botanypots.common.impl.data.recipe.crop.BasicCrop;
import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server stand-in's pots: wheat grows in 100 ticks, eggs (16 a stack) in 40. */
class BotanyPotsTpsTest {

    static final BlockPos POS = new BlockPos(0, 0, 0);

    /**
     * JUnit makes a new folder for each test, so each test's config file starts absent until
     * config() or a load writes it.
     */
    @TempDir
    Path dir;

    /**
     * Replaces the config file with the given TOML and loads it from the temp folder. The first
     * test shows that a load fills in missing keys with their defaults and keeps the corrected
     * values in the file.
     */
    void config(String toml) throws Exception {
        // The first test asserts that this first config of the first mod is the SERVER one.
        var config = FMLLoader.loadMods().get(0).configs().get(0);
        Files.writeString(dir.resolve(config.fileName()), toml);
        config.load(dir);
    }

    /**
     * Uses the pot's own level, so a level changed with setLevel takes effect, and passes a null
     * block state. Returns the pot so assertions can chain.
     */
    static BotanyPotBlockEntity tick(BotanyPotBlockEntity pot, BlockPos pos, int times) {
        for (int i = 0; i < times; i++) {
            BotanyPotBlockEntity.tickPot(pot.getLevel(), pos, null, pot);
        }
        return pot;
    }

    /**
     * Each call builds a new ServerLevel with the stock recipes and places the pot at POS in it.
     */
    static BotanyPotBlockEntity pot(String spec) {
        return Main.place(Main.level(), POS, spec);
    }

    @Test
    void theModRegistersItsServerConfigWhichIsWrittenReadAndCorrected() throws Exception {
        var config = FMLLoader.loadMods().get(0).configs().get(0);
        assertEquals(ModConfig.Type.SERVER, config.type());
        config.load(dir);
        var file = dir.resolve("botany_pots_tps-server.toml");
        // With no file yet, loading writes every key with its default, in this order.
        assertEquals(List.of("enabled = true", "growthIntervalTicks = 20", "pauseWhenStorageFull = true", "exportIntervalTicks = 40",
                "idleRetryTicks = 20"), Files.readAllLines(file).stream().filter(line -> !line.startsWith("#")).toList());
        // 5 for growth is kept, but 500 for exports reads back as 40, and 40 is what the file then
        // holds.
        config("growthIntervalTicks = 5\nexportIntervalTicks = 500\n");
        assertEquals(List.of(5, 40), List.of(TpsConfig.GROWTH_INTERVAL.get(), TpsConfig.EXPORT_INTERVAL.get()));
        assertTrue(Files.readString(file).contains("exportIntervalTicks = 40"));
    }

    @Test
    void growthIsCheckedOncePerIntervalCreditedWithItAndFrozenForClients() throws Exception {
        config("");
        // Wheat on dirt at the default interval of 20: after 19 ticks nothing has been credited,
        // and one update carrying grow_cooldown Float.MAX_VALUE has gone out.
        var pot = tick(pot("wheat_seeds/dirt"), POS, 19);
        // Sent when batching took over, and again when growth moved.
        assertEquals(List.of(0f, 1f, Float.MAX_VALUE), List.of(pot.growthTime(), (float) pot.updatesSent, pot.lastSent.getFloat("grow_cooldown")));
        // The 20th tick credits all 20 ticks at once.
        assertEquals(List.of(20f, 2f), List.of(tick(pot, POS, 1).growthTime(), (float) pot.updatesSent));
        // A reset drops the partial batch.
        tick(pot, POS, 10).reset();
        // The 10 ticks before the reset are lost: 19 more ticks leave growth at 0, and the 20th
        // brings it to 20.
        assertEquals(0, tick(pot, POS, 19).growthTime());
        assertEquals(20, tick(pot, POS, 1).growthTime());
        // A changed interval restarts the count.
        tick(pot, POS, 3);
        config("growthIntervalTicks = 5");
        // The 3 ticks before the change count for nothing: 4 ticks at interval 5 credit nothing,
        // and the 5th adds 5, making 25.
        assertEquals(20, tick(pot, POS, 4).growthTime());
        assertEquals(25, tick(pot, POS, 1).growthTime());
        // Interval 1 keeps upstream cadence; handing control back is sent once.
        config("growthIntervalTicks = 1");
        int sent = pot.updatesSent;
        // Five ticks add one each, taking growth from 25 to 30, with exactly one more update,
        // whose grow_cooldown is 0.
        assertEquals(List.of(30f, sent + 1f, 0f), List.of(tick(pot, POS, 5).growthTime(), (float) pot.updatesSent, pot.lastSent.getFloat("grow_cooldown")));
    }

    @Test
    void fullHopperPotPausesUntilASlotHasRoomWhileExportsGoOn() throws Exception {
        config("growthIntervalTicks = 1");
        // 12 harvests of 4 eggs fill it; exports, with no chest, come every 40 ticks from tick 5.
        var pot = tick(pot("egg/dirt/hopper"), POS, 600);
        // Three storage slots of 16 eggs hold 48, which is 12 harvests of 4. With no chest below
        // nothing leaves, and passes land on ticks 5, 45, ..., 565, which makes 15.
        assertEquals(List.of(12, 15), List.of(pot.harvests, pot.exportPasses));
        assertEquals(Float.MAX_VALUE, pot.lastSent.getFloat("grow_cooldown"));
        // Only the soil and seed slots restart growth, so emptying a storage slot keeps it; one
        // egg growth of 40 ticks then yields a 13th harvest.
        pot.setItem(2, ItemStack.EMPTY);
        assertEquals(13, tick(pot, POS, 40).harvests);
    }

    /** Checks the export passes of a pot with two full slots over a chest with room for one. */
    static BotanyPotBlockEntity exportPasses(BlockPos pos, List<Integer> expected) {
        // The chest below has one slot, which takes one stack of 16 eggs, so only one of the two
        // full slots can move.
        var pot = Main.place(Main.level(), pos, "wheat_seeds/dirt/hopper/1");
        for (int slot : new int[] {2, 3}) {
            pot.setItem(slot, new ItemStack(Main.item("egg"), 16));
        }
        // From here on, only the slot writes made by exports are counted.
        pot.writes = 0;
        var passes = new ArrayList<Integer>();
        // Records the tick of each new pass. There is no tick limit: it runs until as many passes
        // as expected have happened.
        for (int tick = 1; passes.size() < expected.size(); tick++) {
            if (tick(pot, pos, 1).exportPasses > passes.size()) {
                passes.add(tick);
            }
        }
        assertEquals(expected, passes);
        return pot;
    }

    @Test
    void exportsAreStaggeredThenPacedByWhatTheyMovedAndUnchangedSlotsAreNotWritten() throws Exception {
        // With interval 10 and idle retry 30, a pass that moved something is followed 10 ticks
        // later, and one that moved nothing 30 ticks later: phase, phase + 10, phase + 40.
        config("exportIntervalTicks = 10\nidleRetryTicks = 30");
        BlockPos pos = new BlockPos(7, 0, 0);
        // The first pass is expected on tick 1 plus the position's hash modulo 10, so on a tick
        // from 1 to 10.
        int phase = 1 + Math.floorMod(pos.hashCode(), 10);
        // The first pass moves one slot, the later ones nothing.
        assertEquals(1, exportPasses(pos, List.of(phase, phase + 10, phase + 40)).writes);
        // POS phases the first pass at tick 1; the pot's own longer cooldown of 5 is kept.
        exportPasses(POS, List.of(5, 15, 45));
        // Back at the default interval of 40, the idle retry of 30 does not shorten the wait: the
        // pass after tick 45, which moved nothing, comes at 85.
        config("idleRetryTicks = 30");
        exportPasses(POS, List.of(5, 45, 85));
    }

    @Test
    void plainLookupsAreRememberedUntilSeedSoilLevelOrRevisionChangeOrTheFeatureIsTurnedOff() throws Exception {
        config("");
        // Only the first tick looks anything up, once for the soil and once for the crop; the four
        // later ticks add none.
        var pot = tick(pot("wheat_seeds/dirt"), POS, 5);
        assertEquals(2, pot.lookups);
        // The pot's live stacks change.
        pot.getSeedItem().grow(1);
        // Growing the live seed stack in place is noticed: two more lookups on the next tick, then
        // none.
        assertEquals(4, tick(pot, POS, 5).lookups);
        pot.getSoilItem().grow(1);
        assertEquals(6, tick(pot, POS, 5).lookups);
        // Raising the shared revision also forces both lookups again on the next tick.
        Constants.SERVER_REVISION++;
        assertEquals(8, tick(pot, POS, 5).lookups);
        pot.setLevel(Main.level());
        assertEquals(10, tick(pot, POS, 5).lookups);
        config("enabled = false");
        // The disabled tick looks up both (12), and re-enabling costs two more (14).
        tick(pot, POS, 1);
        config("");
        assertEquals(14, tick(pot, POS, 5).lookups);
        // Crops with a pot predicate, custom input or subclass, and empty seeds, are looked up every tick.
        for (var spec : List.of("cactus/sand", "oak_sapling/dirt")) {
            // 1 + 5 means the soil is looked up once and the crop on each of the 5 ticks; cactus
            // has a pot predicate and the sapling a custom ingredient.
            assertEquals(1 + 5, tick(pot(spec), POS, 5).lookups);
        }
        var empty = pot("wheat_seeds/dirt");
        empty.setItem(BotanyPotBlockEntity.SEED_SLOT, ItemStack.EMPTY);
        assertEquals(1 + 5, tick(empty, POS, 5).lookups);
        var level = Main.level();
        // An anonymous BasicCrop subclass with wheat's properties goes first in the list, so wheat
        // seeds match it before the plain recipe.
        level.recipes.add(0, new RecipeHolder<>(new BasicCrop(((BasicCrop) level.recipes.get(0).value()).getBasicProperties()) { }));
        assertEquals(1 + 5, tick(Main.place(level, POS, "wheat_seeds/dirt"), POS, 5).lookups);
    }

    @Test
    void disabledOrClientSidePotsBehaveAsUpstream() throws Exception {
        config("enabled = false");
        // Disabled, exports follow the stub's own 5-tick cooldown. Writes are 5 because the first
        // pass writes both full slots and each of the three later passes writes the slot that
        // could not move.
        var pot = exportPasses(POS, List.of(5, 10, 15, 20));
        assertEquals(List.of(20f, 5f, 0f), List.of(pot.growthTime(), (float) pot.writes, (float) pot.updatesSent));
        config("");
        var client = new Level();
        client.recipes.addAll(Main.level().recipes);
        // A plain Level counts as a client's: growth is not batched, both lookups run every tick
        // (40 in 20 ticks), and no export or update happens.
        pot = tick(Main.place(client, POS, "wheat_seeds/dirt/hopper"), POS, 20);
        assertEquals(List.of(20f, 40f, 0f), List.of(pot.growthTime(), (float) pot.lookups, (float) pot.exportPasses + pot.updatesSent));
        assertEquals(0, pot.getUpdateTag(null).getFloat("grow_cooldown"));
    }
}
