// Stand-in for the pot mod's crop derived from a block.
package net.darkhax.botanypots.common.impl.data.recipe.crop;

public class BlockDerivedCrop extends BasicCrop {

    public BlockDerivedCrop(Properties properties) {
        super(properties);
    }
}
