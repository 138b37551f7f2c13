// Stand-in for the Distant Horizons API (WelveZo test host): the entry point, with the handles DH fills in once started.
package com.seibel.distanthorizons.api;

import com.seibel.distanthorizons.api.interfaces.data.IDhApiTerrainDataRepo;
import com.seibel.distanthorizons.api.interfaces.render.IDhApiRenderProxy;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiWorldProxy;
import com.seibel.distanthorizons.core.DhStandIn;

public final class DhApi {
    private DhApi() {
    }

    /** Handles that are usable once DH has started; the stand-in ones answer only while ModList has DH. */
    public static final class Delayed {
        public static IDhApiWorldProxy worldProxy = new DhStandIn.Mundo();
        public static IDhApiTerrainDataRepo terrainRepo = new DhStandIn.Terreno();
        public static IDhApiRenderProxy renderProxy = new DhStandIn.Render();

        private Delayed() {
        }
    }
}
