// Stand-in for Minecraft's Biome (WelveZo test host): a biome's sky and fog colours.
package net.minecraft.world.level.biome;

public class Biome {
    /** The stand-in's only biome (the flat world is all plains). */
    public static final Biome LLANURA = new Biome(0x78A7FF, 0xC0D8FF);

    private final int cielo;
    private final int niebla;

    public Biome(int cielo, int niebla) {
        this.cielo = cielo;
        this.niebla = niebla;
    }

    /** 0xRRGGBB. */
    public int getSkyColor() {
        return cielo;
    }

    /** 0xRRGGBB. */
    public int getFogColor() {
        return niebla;
    }
}
