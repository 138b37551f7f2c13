// Stand-in for net.minecraft.core.component.DataComponents (WelveZo test host): the item data kinds the mod reads.
package net.minecraft.core.component;

public final class DataComponents {
    /** Dye colour as 0xRRGGBB. */
    public static final DataComponentType<Integer> DYED_COLOR = new DataComponentType<>("dyed_color");
    /** Armour trim as "material/pattern". */
    public static final DataComponentType<String> TRIM = new DataComponentType<>("trim");

    private DataComponents() {}
}
