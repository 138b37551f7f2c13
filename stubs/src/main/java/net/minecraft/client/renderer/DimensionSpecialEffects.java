// Stand-in for Minecraft's DimensionSpecialEffects (WelveZo test host): how a dimension's sky looks (the cloud height).
package net.minecraft.client.renderer;

public class DimensionSpecialEffects {
    private final float nubes;

    /** @param nubes Y of the cloud layer, NaN for a dimension without clouds */
    public DimensionSpecialEffects(float nubes) {
        this.nubes = nubes;
    }

    public float getCloudHeight() {
        return nubes;
    }
}
