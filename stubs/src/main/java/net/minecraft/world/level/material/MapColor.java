// Stand-in for Minecraft's MapColor (WelveZo test host): the colour a block shows on maps.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0x000000);
    public static final MapColor GRASS = new MapColor(0x7FB238);
    public static final MapColor DIRT = new MapColor(0x976D4D);
    public static final MapColor STONE = new MapColor(0x707070);
    public static final MapColor WATER = new MapColor(0x4040FF);

    /** 0xRRGGBB. */
    public final int col;

    private MapColor(int col) {
        this.col = col;
    }
}
