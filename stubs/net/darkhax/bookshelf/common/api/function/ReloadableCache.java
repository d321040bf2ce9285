// Stand-in for Bookshelf's ReloadableCache: keeps what it found until invalidated or the revision changes.
package net.darkhax.bookshelf.common.api.function;

import java.util.function.Function;

import net.darkhax.bookshelf.common.impl.Constants;
import net.minecraft.world.level.Level;

public class ReloadableCache<T> {

    private final Function<Level, T> loader;
    private T value;
    private boolean cached;
    private int revision;

    public ReloadableCache(Function<Level, T> loader) {
        this.loader = loader;
    }

    public T apply(Level level) {
        if (!isCached()) {
            value = loader.apply(level);
            cached = true;
            revision = Constants.SERVER_REVISION;
        }
        return value;
    }

    public boolean isCached() { return cached && revision == Constants.SERVER_REVISION; }
    public void invalidate() { cached = false; }
}
