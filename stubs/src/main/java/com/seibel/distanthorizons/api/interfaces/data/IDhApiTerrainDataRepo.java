// Stand-in for the Distant Horizons API (WelveZo test host): reads the LOD terrain data DH holds.
package com.seibel.distanthorizons.api.interfaces.data;

import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.objects.DhApiResult;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;

public interface IDhApiTerrainDataRepo {
    /**
     * The data of the square of 2^detailLevel blocks at (posX, posZ) in that level's grid (block = pos << detailLevel),
     * as [x][z][points]: n x n columns of (2^detailLevel / n) blocks each, the width of the data DH holds there; a
     * column without data is an empty array.
     */
    DhApiResult<DhApiTerrainDataPoint[][][]> getAllTerrainDataAtDetailLevelAndPos(IDhApiLevelWrapper levelWrapper,
            byte detailLevel, int posX, int posZ);
}
