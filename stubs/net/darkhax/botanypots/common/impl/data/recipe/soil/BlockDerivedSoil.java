// Stand-in for the pot mod's soil derived from a block.
package net.darkhax.botanypots.common.impl.data.recipe.soil;

public class BlockDerivedSoil extends BasicSoil {

    public BlockDerivedSoil(Properties properties) {
        super(properties);
    }
}
