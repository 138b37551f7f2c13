// Stand-in for net.minecraft.client.renderer.LightTexture (WelveZo test host): packing of block and sky light into one int.
package net.minecraft.client.renderer;

public final class LightTexture {
    public static final int FULL_BRIGHT = pack(15, 15);

    private LightTexture() {
    }

    /** Light levels 0..15 as block << 4 | sky << 20 (so 15, 15 gives 0xF000F0). */
    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }
}
