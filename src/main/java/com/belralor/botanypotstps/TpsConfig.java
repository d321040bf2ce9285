/*
 * Builds the server config spec holding five tuning values. The mixins call get() on each value
 * where it is used rather than keeping a copy, and a changed growth interval restarts each pot's
 * batch count.
 */
package com.belralor.botanypotstps;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class TpsConfig {

    /**
     * Registered as a server config by the mod entry point.
     */
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue ENABLED;
    public static final ModConfigSpec.BooleanValue PAUSE_WHEN_FULL;
    public static final ModConfigSpec.IntValue GROWTH_INTERVAL;
    public static final ModConfigSpec.IntValue EXPORT_INTERVAL;
    public static final ModConfigSpec.IntValue IDLE_INTERVAL;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        ENABLED = builder
                .comment("Enable server-side pot optimizations.")
                .define("enabled", true);
        // Read in the growth-check wrapper as the batch size: a pot lets only every Nth check
        // through, so 20 lets one check in 20 reach the crop.
        GROWTH_INTERVAL = builder
                .comment(
                        "Ticks between growth checks. Each successful check advances growth by this many ticks.",
                        "1 keeps upstream cadence. 20 batches growth once per second at 20 TPS.",
                        "Conditions are sampled at each check; harvests and comparators may update later.",
                        "Custom onGrowthTick callbacks run once per batch. Soil/crop onTick and exports keep their cadence."
                )
                .defineInRange("growthIntervalTicks", 20, 1, 200);
        PAUSE_WHEN_FULL = builder
                .comment(
                        "Pause hopper pot growth and harvesting while every output slot is at its stack limit.",
                        "Exports and soil/crop onTick callbacks continue. Growth resumes when any slot has space.",
                        "Changes harvest timing and tool wear. Partial stacks do not guarantee room for every crop drop."
                )
                .define("pauseWhenStorageFull", true);
        // Also bounds the first-export stagger: each hopper pot gets a phase from 1 to this value,
        // derived from its position hash.
        EXPORT_INTERVAL = builder
                .comment("Ticks between export passes after any items moved. Each pass still attempts all storage slots.")
                .defineInRange("exportIntervalTicks", 40, 1, 200);
        // The floor stated below is applied when scheduling, through Math.max: with export 40 and
        // idle 20, an idle pass still waits 40 ticks.
        IDLE_INTERVAL = builder
                .comment(
                        "Ticks between retries when nothing moved (full, missing or incompatible destination, or empty pot).",
                        "New output or a newly available destination may wait this long. Never shorter than exportIntervalTicks."
                )
                .defineInRange("idleRetryTicks", 20, 1, 200);
        SPEC = builder.build();
    }

    private TpsConfig() {
    }
}
