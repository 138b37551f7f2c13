// Stand-in for Minecraft's FluidState (WelveZo test host): the fluid in a block (none, or a still water source).
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState VACIO = new FluidState(0f);
    /** A water source: its surface is 8/9 of a block high. */
    public static final FluidState AGUA = new FluidState(8f / 9f);

    private final float altura;

    private FluidState(float altura) {
        this.altura = altura;
    }

    public boolean isEmpty() {
        return this == VACIO;
    }

    /** Height of the fluid's surface above the block's bottom, 0..1. */
    public float getOwnHeight() {
        return altura;
    }
}
