// Stand-in for the Distant Horizons API (WelveZo test host): DH's rendering.
package com.seibel.distanthorizons.api.interfaces.render;

public interface IDhApiRenderProxy {
    /** Where DH starts drawing, in blocks from the camera. */
    float getNearClipPlaneDistanceInBlocks(float partialTicks);
}
