/*
 * Changes how a botany pot ticks on the server when enabled. The isGrowthSustained wrapper lets
 * one check in N through, and the tickUp wrapper then adds N-1 extra ticks. Optionally, hopper
 * pots whose storage is full fail that check. Exports skip slot writes after inserts that changed
 * nothing, and the export cooldown gets an active or a longer idle interval, with a staggered
 * first pass. Growth and batching changes mark the block updated, and the update tag carries a
 * maximal grow_cooldown while growth is batched or paused.
 */
package com.belralor.botanypotstps.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.belralor.botanypotstps.TpsConfig;

import net.darkhax.bookshelf.common.api.util.IGameplayHelper;
import net.darkhax.bookshelf.common.api.util.TickAccumulator;
import net.darkhax.botanypots.common.api.context.BotanyPotContext;
import net.darkhax.botanypots.common.api.data.recipes.crop.Crop;
import net.darkhax.botanypots.common.impl.block.entity.BotanyPotBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = BotanyPotBlockEntity.class, remap = false)
public abstract class BotanyPotBlockEntityMixin {

    @Shadow
    protected TickAccumulator exportCooldown;

    /**
     * Set once per block entity after the first export stagger, so the phase is applied a single
     * time.
     */
    @Unique
    private boolean botanypotstps$started;
    /**
     * Outcome of the most recent insert, read by the setItem wrapper.
     */
    @Unique
    private boolean botanypotstps$slotChanged;
    /**
     * Cleared at the head of each tick and ORed by every insert, so it records whether any insert
     * this tick moved items.
     */
    @Unique
    private boolean botanypotstps$exportChanged;
    @Unique
    private int botanypotstps$growthTicks;
    /**
     * The interval the batch counter was built for. It starts at 1, so the tickUp wrapper adds
     * nothing until the first check records the configured value.
     */
    @Unique
    private int botanypotstps$growthInterval = 1;
    @Unique
    private boolean botanypotstps$storagePaused;
    @Unique
    private boolean botanypotstps$visualControlled;
    /**
     * The NaN start makes the first comparison differ for any real growth value, since
     * Float.compare treats NaN as equal only to NaN.
     */
    @Unique
    private float botanypotstps$lastVisualGrowth = Float.NaN;

    /**
     * Full means every storage slot is non-empty and at the smaller of the pot's and the item's
     * stack limit. For example, with a pot limit of 64, sixteen of a 16-stack item fill a slot.
     */
    @Unique
    private static boolean botanypotstps$storageFull(BotanyPotBlockEntity pot) {
        for (int slot : BotanyPotBlockEntity.STORAGE_SLOTS) {
            ItemStack stack = pot.getItem(slot);
            if (stack.isEmpty() || stack.getCount() < Math.min(pot.getMaxStackSize(), stack.getMaxStackSize())) {
                return false;
            }
        }
        return true;
    }

    @Inject(method = "getUpdateTag", at = @At("RETURN"))
    private void botanypotstps$freezeClientPrediction(HolderLookup.Provider registries, CallbackInfoReturnable<CompoundTag> ci) {
        BotanyPotBlockEntity pot = (BotanyPotBlockEntity) (Object) this;
        if (!(pot.getLevel() instanceof ServerLevel) || !TpsConfig.ENABLED.get()) {
            return;
        }

        boolean batched = TpsConfig.GROWTH_INTERVAL.get() > 1;
        // Checks storage directly rather than the stored pause flag, so a tag built between
        // batches reflects current fullness.
        boolean internallyPaused = TpsConfig.PAUSE_WHEN_FULL.get() && pot.isHopper() && botanypotstps$storageFull(pot);
        if (batched || internallyPaused) {
            ci.getReturnValue().putFloat("grow_cooldown", Float.MAX_VALUE);
        }
    }

    /**
     * Marks the pot updated when the controlled state flips, or while batched whenever growthTime
     * differs from the last tick's value. While the pot is only paused, growth changes alone do
     * not trigger an update.
     */
    @Inject(method = "tickPot", at = @At("TAIL"))
    private static void botanypotstps$syncGrowthVisuals(Level level, BlockPos pos, BlockState state,
            BotanyPotBlockEntity pot, CallbackInfo ci) {
        if (!(level instanceof ServerLevel) || pot.isRemoved()) {
            return;
        }

        BotanyPotBlockEntityMixin data = (BotanyPotBlockEntityMixin) (Object) pot;
        boolean enabled = TpsConfig.ENABLED.get();
        boolean batched = enabled && TpsConfig.GROWTH_INTERVAL.get() > 1;
        boolean paused = enabled && TpsConfig.PAUSE_WHEN_FULL.get()
                && pot.isHopper() && data.botanypotstps$storagePaused;
        boolean controlled = batched || paused;
        float growth = pot.growthTime();
        boolean growthChanged = Float.compare(growth, data.botanypotstps$lastVisualGrowth) != 0;
        boolean controlledChanged = controlled != data.botanypotstps$visualControlled;
        data.botanypotstps$lastVisualGrowth = growth;
        data.botanypotstps$visualControlled = controlled;
        if (controlledChanged || batched && growthChanged) {
            pot.markUpdated();
        }
    }

    @Inject(method = "reset", at = @At("HEAD"))
    private void botanypotstps$resetGrowthBatch(CallbackInfo ci) {
        botanypotstps$growthTicks = 0;
        botanypotstps$storagePaused = false;
    }

    /**
     * Adds interval minus one ticks after each upstream tickUp. With a cached interval of 20, one
     * passing check adds 19 on top of the upstream step. The interval is the one cached by the
     * growth-check wrapper, not the live config.
     */
    @WrapOperation(method = "tickPot", at = @At(value = "INVOKE", target = "Lnet/darkhax/bookshelf/common/api/util/TickAccumulator;tickUp(Lnet/minecraft/world/level/Level;)V"))
    private static void botanypotstps$advanceGrowthBatch(TickAccumulator growth, Level growthLevel,
            Operation<Void> original, Level level, BlockPos pos, BlockState state, BotanyPotBlockEntity pot) {
        original.call(growth, growthLevel);
        if (!(level instanceof ServerLevel) || !TpsConfig.ENABLED.get()) {
            return;
        }

        BotanyPotBlockEntityMixin data = (BotanyPotBlockEntityMixin) (Object) pot;
        growth.tick(data.botanypotstps$growthInterval - 1);
    }

    /**
     * Counts calls to isGrowthSustained: with interval 20, calls 1 to 19 report false and the 20th
     * resets the counter and continues. The full-storage test runs only on that passing call, so a
     * paused pot waits another full interval before retrying.
     */
    @WrapOperation(method = "tickPot", at = @At(value = "INVOKE", target = "Lnet/darkhax/botanypots/common/api/data/recipes/crop/Crop;isGrowthSustained(Lnet/darkhax/botanypots/common/api/context/BotanyPotContext;Lnet/minecraft/world/level/Level;)Z"))
    private static boolean botanypotstps$pauseFullStorage(Crop crop, BotanyPotContext context, Level cropLevel,
            Operation<Boolean> original, Level level, BlockPos pos, BlockState state, BotanyPotBlockEntity pot) {
        if (level instanceof ServerLevel && TpsConfig.ENABLED.get()) {
            BotanyPotBlockEntityMixin data = (BotanyPotBlockEntityMixin) (Object) pot;
            int interval = TpsConfig.GROWTH_INTERVAL.get();
            // A changed interval restarts the count, so the next batch is counted from zero under
            // the new size.
            if (data.botanypotstps$growthInterval != interval) {
                data.botanypotstps$growthInterval = interval;
                data.botanypotstps$growthTicks = 0;
            }
            if (++data.botanypotstps$growthTicks < interval) {
                // Report no growth until the batch interval has elapsed.
                return false;
            }
            data.botanypotstps$growthTicks = 0;
        }

        // Also runs when disabled, where the flag evaluates false, so a disabled pot is never
        // paused.
        if (level instanceof ServerLevel) {
            BotanyPotBlockEntityMixin data = (BotanyPotBlockEntityMixin) (Object) pot;
            data.botanypotstps$storagePaused = TpsConfig.ENABLED.get()
                    && TpsConfig.PAUSE_WHEN_FULL.get()
                    && pot.isHopper()
                    && botanypotstps$storageFull(pot);
            if (data.botanypotstps$storagePaused) {
                return false;
            }
        }
        return original.call(crop, context, cropLevel);
    }

    /**
     * On the client or when disabled, any partial batch is dropped, so re-enabling starts from
     * zero.
     */
    @Inject(method = "tickPot", at = @At("HEAD"))
    private static void botanypotstps$startTick(Level level, BlockPos pos, BlockState state, BotanyPotBlockEntity pot, CallbackInfo ci) {
        BotanyPotBlockEntityMixin data = (BotanyPotBlockEntityMixin) (Object) pot;
        if (!(level instanceof ServerLevel) || !TpsConfig.ENABLED.get()) {
            data.botanypotstps$growthTicks = 0;
            return;
        }

        data.botanypotstps$exportChanged = false;
        // Stagger the first export of each hopper pot by its position.
        if (!data.botanypotstps$started && pot.isHopper()) {
            data.botanypotstps$started = true;
            // floorMod keeps the phase in 1..interval even for negative hashes: with interval 40
            // and hash -3, floorMod gives 37 and the phase is 38. Math.max keeps an existing count
            // that is already larger.
            int phase = 1 + Math.floorMod(pos.hashCode(), TpsConfig.EXPORT_INTERVAL.get());
            data.exportCooldown.setTicks(Math.max(data.exportCooldown.getTicks(), phase));
        }
    }

    /**
     * The count is captured before the call, so the comparison does not depend on what the insert
     * does to the passed stack. The flags are recorded even when disabled; only their readers
     * check the config.
     */
    @WrapOperation(method = "tickPot", at = @At(value = "INVOKE", target = "Lnet/darkhax/bookshelf/common/api/util/IGameplayHelper;inventoryInsert(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/Direction;Lnet/minecraft/world/item/ItemStack;)Lnet/minecraft/world/item/ItemStack;"))
    private static ItemStack botanypotstps$trackInsert(IGameplayHelper gameplay, ServerLevel level, BlockPos destination,
                                                           Direction face, ItemStack stack, Operation<ItemStack> original,
                                                           Level potLevel, BlockPos pos, BlockState state,
                                                           BotanyPotBlockEntity pot) {
        int before = stack.getCount();
        ItemStack remainder = original.call(gameplay, level, destination, face, stack);
        BotanyPotBlockEntityMixin data = (BotanyPotBlockEntityMixin) (Object) pot;
        // The slot changed if the insert moved any items or returned a different item.
        data.botanypotstps$slotChanged = before != remainder.getCount()
                || !ItemStack.isSameItemSameComponents(stack, remainder);
        data.botanypotstps$exportChanged |= data.botanypotstps$slotChanged;
        return remainder;
    }

    /**
     * Skips the write-back when the flag from the most recent insert shows nothing changed. With
     * optimizations disabled, every write goes through.
     */
    @WrapOperation(method = "tickPot", at = @At(value = "INVOKE", target = "Lnet/darkhax/botanypots/common/impl/block/entity/BotanyPotBlockEntity;setItem(ILnet/minecraft/world/item/ItemStack;)V"))
    private static void botanypotstps$writeChangedSlot(BotanyPotBlockEntity pot, int slot, ItemStack stack,
                                                       Operation<Void> original) {
        BotanyPotBlockEntityMixin data = (BotanyPotBlockEntityMixin) (Object) pot;
        if (!TpsConfig.ENABLED.get() || data.botanypotstps$slotChanged) {
            original.call(pot, slot, stack);
        }
    }

    /**
     * Targets the second TickAccumulator reset in tickPot. With export 40 and idle 100, a pass
     * that moved items waits 40 ticks and one that moved nothing waits 100.
     */
    @WrapOperation(method = "tickPot", at = @At(value = "INVOKE", target = "Lnet/darkhax/bookshelf/common/api/util/TickAccumulator;reset()V", ordinal = 1))
    private static void botanypotstps$scheduleExport(TickAccumulator cooldown, Operation<Void> original,
        Level level, BlockPos pos, BlockState state, BotanyPotBlockEntity pot) {
        original.call(cooldown);
        if (!(level instanceof ServerLevel) || !TpsConfig.ENABLED.get()) {
            return;
        }
        BotanyPotBlockEntityMixin data = (BotanyPotBlockEntityMixin) (Object) pot;
        int active = TpsConfig.EXPORT_INTERVAL.get();
        // Use the active interval after a pass that moved items, otherwise the longer idle interval.
        cooldown.setTicks(data.botanypotstps$exportChanged
                ? active
                : Math.max(active, TpsConfig.IDLE_INTERVAL.get()));
    }
}
