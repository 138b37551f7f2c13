// Stand-in for Minecraft's Block (WelveZo test host): a block kind with its map colour, atlas tile, occlusion and fluid.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

public class Block {
    private final String nombre;
    private final int numero;
    private final MapColor color;
    private final int casilla;
    private final boolean opaco;
    private final FluidState fluido;
    private final BlockState estado;

    /**
     * @param nombre  registry id, e.g. {@code minecraft:stone}
     * @param numero  index in {@link Blocks}' registry (also its number in region files)
     * @param casilla tile of the 16x16-tile block atlas, -1 for none
     * @param opaco   whether it hides the faces of its neighbours
     */
    public Block(String nombre, int numero, MapColor color, int casilla, boolean opaco, FluidState fluido) {
        this.nombre = nombre;
        this.numero = numero;
        this.color = color;
        this.casilla = casilla;
        this.opaco = opaco;
        this.fluido = fluido;
        this.estado = new BlockState(this);
    }

    /** The state's number in the game's state registry (one state per block here: the block's index). */
    public static int getId(BlockState state) {
        return state == null ? 0 : state.getBlock().numero;
    }

    public BlockState defaultBlockState() {
        return estado;
    }

    public MapColor defaultMapColor() {
        return color;
    }

    public String nombre() {
        return nombre;
    }

    public int numero() {
        return numero;
    }

    public int casilla() {
        return casilla;
    }

    public boolean opaco() {
        return opaco;
    }

    public FluidState fluido() {
        return fluido;
    }

    @Override
    public String toString() {
        return "Block{" + nombre + "}";
    }
}
