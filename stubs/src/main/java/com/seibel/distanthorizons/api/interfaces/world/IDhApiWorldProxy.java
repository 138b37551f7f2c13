// Stand-in for the Distant Horizons API (WelveZo test host): the world DH has loaded.
package com.seibel.distanthorizons.api.interfaces.world;

public interface IDhApiWorldProxy {
    boolean worldLoaded();

    /** The level the player is in, or null when no world is loaded. */
    IDhApiLevelWrapper getSinglePlayerLevel();
}
