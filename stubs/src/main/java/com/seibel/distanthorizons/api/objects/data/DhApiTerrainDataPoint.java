// Stand-in for the Distant Horizons API (WelveZo test host): one run of equal blocks in a LOD column.
package com.seibel.distanthorizons.api.objects.data;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;

public final class DhApiTerrainDataPoint {
    /** Lowest block of the run (inclusive). */
    public final int bottomYBlockPos;
    /** First Y above the run. */
    public final int topYBlockPos;
    public final IDhApiBlockStateWrapper blockStateWrapper;

    public DhApiTerrainDataPoint(int bottomYBlockPos, int topYBlockPos, IDhApiBlockStateWrapper blockStateWrapper) {
        this.bottomYBlockPos = bottomYBlockPos;
        this.topYBlockPos = topYBlockPos;
        this.blockStateWrapper = blockStateWrapper;
    }
}
