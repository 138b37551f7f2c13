// Stand-in for the Distant Horizons API (WelveZo test host): one level as DH sees it.
package com.seibel.distanthorizons.api.interfaces.world;

public interface IDhApiLevelWrapper {
    /** The game's level object. */
    Object getWrappedMcObject();
}
