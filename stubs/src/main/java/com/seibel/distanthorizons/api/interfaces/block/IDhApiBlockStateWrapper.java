// Stand-in for the Distant Horizons API (WelveZo test host): the block of a LOD data point.
package com.seibel.distanthorizons.api.interfaces.block;

public interface IDhApiBlockStateWrapper {
    /** The game's BlockState. */
    Object getWrappedMcObject();

    boolean isAir();

    boolean isLiquid();
}
