// Stand-in for Minecraft's Blocks (WelveZo test host): the stand-in's blocks, registered by id so commands can find them.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

public class Blocks {
    private static final Map<String, Block> POR_NOMBRE = new LinkedHashMap<>();
    private static final List<Block> LISTA = new ArrayList<>();

    // The tile numbers match the placeholder atlas assets/minecraft/textures/atlas/blocks.png.
    public static final Block AIR = registrar("air", MapColor.NONE, -1, false, FluidState.VACIO);
    public static final Block STONE = registrar("stone", MapColor.STONE, 0, true, FluidState.VACIO);
    public static final Block DIRT = registrar("dirt", MapColor.DIRT, 1, true, FluidState.VACIO);
    public static final Block GRASS_BLOCK = registrar("grass_block", MapColor.GRASS, 2, true, FluidState.VACIO);
    public static final Block WATER = registrar("water", MapColor.WATER, 3, false, FluidState.AGUA);
    public static final Block GLASS = registrar("glass", MapColor.NONE, 4, false, FluidState.VACIO);
    public static final Block BEDROCK = registrar("bedrock", MapColor.STONE, 5, true, FluidState.VACIO);

    private static Block registrar(String id, MapColor color, int casilla, boolean opaco, FluidState fluido) {
        Block b = new Block("minecraft:" + id, LISTA.size(), color, casilla, opaco, fluido);
        POR_NOMBRE.put(b.nombre(), b);
        LISTA.add(b);
        return b;
    }

    /** The block with that id ({@code stone} or {@code minecraft:stone}), or null. */
    public static Block porNombre(String id) {
        return POR_NOMBRE.get(id.contains(":") ? id : "minecraft:" + id);
    }

    /** Every block, in registry order (a block's index is its {@link Block#numero()}). */
    public static List<Block> todos() {
        return Collections.unmodifiableList(LISTA);
    }
}
