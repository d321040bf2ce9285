// Stand-in for Bookshelf's TickAccumulator: a tick count that reset() returns to its start.
package net.darkhax.bookshelf.common.api.util;

import net.minecraft.world.level.Level;

public class TickAccumulator {

    private final float start;
    private float ticks;

    public TickAccumulator(float start) {
        this.start = start;
        this.ticks = start;
    }

    public void tickUp(Level level) { ticks++; }
    public void tick(float amount) { ticks += amount; }
    public float getTicks() { return ticks; }
    public void setTicks(float ticks) { this.ticks = ticks; }
    public void reset() { ticks = start; }
}
