// Stand-in for net.minecraft.client.renderer.texture.OverlayTexture (WelveZo test host): packing of the hurt/white overlay coordinates.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /** u = 0 (no white flash), v = 10 (not hurt). */
    public static final int NO_OVERLAY = pack(0, 10);

    private OverlayTexture() {
    }

    public static int pack(int u, int v) {
        return u | v << 16;
    }
}
