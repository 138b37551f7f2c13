/*
 * Places one stone block in a flat world and builds the LOD tile for the 64-block area starting at
 * chunk 0,0. It then checks floor heights and colors, covered area, the walls that drop from the
 * stone, and which chunks are marked used. Chunk 3,3 is listed as real, so the tile must leave it
 * out.
 */
package dev.welvezo.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.welvezo.Cliente;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LodBuilderTest {

    @TempDir
    Path juego;

    /**
     * Packs cx into the high 32 bits and cz into the low; masking cz keeps a negative z from
     * filling the high bits with ones.
     */
    private static long chunk(int cx, int cz) {
        return (long) cx << 32 ^ (cz & 0xFFFFFFFFL);
    }

    @Test
    void elTileCubreSus64BloquesALaAlturaDelSueloConColor() throws Exception {
        // Celda de 2 (tile cercano): la piedra cae en la columna que representa a la celda x 10-11, z 10-11.
        Cliente.arrancar(juego).jugar("play", "chat /setblock 11 -60 11 stone", "tick 1");
        BlockPos origen = new BlockPos(0, -64, 0);
        Set<Long> usados = new HashSet<>();
        Set<Long> reales = new HashSet<>(Set.of(chunk(3, 3)));
        List<float[]> v = LodBuilder.tile(Minecraft.getInstance().level, 0, 0, origen, new BlockPos(8, -60, 8), 32,
            usados, reales);

        assertEquals(2, LodBuilder.celda(40));
        float area = 0;
        // Vertices come four to a quad: a and c are opposite corners, a[6] is 1 for floors and 0
        // for walls, and a[8] carries the ARGB color as raw float bits.
        for (int q = 0; q < v.size(); q += 4) {
            float[] a = v.get(q), c = v.get(q + 2);
            if (a[6] != 1f) continue; // paredes
            int argb = Float.floatToRawIntBits(a[8]);
            boolean piedra = a[0] == 10 && a[2] == 10;
            assertEquals(piedra ? 5f : 4f, a[1], "suelo en Y -60 (o -59 sobre la piedra), origen -64");
            assertEquals(piedra ? 0xFF707070 : 0xFF7FB238, argb);
            area += Math.abs((c[0] - a[0]) * (c[2] - a[2]));
        }
        // 64 x 64 minus the 16 x 16 of chunk 3,3: 4096 - 256 = 3840.
        assertEquals(64 * 64 - 16 * 16, area, "todo el tile menos el chunk con bloques reales");
        assertEquals(4 * 4, v.stream().filter(x -> x[6] == 0f).count(), "cuatro paredes bajan de la piedra");
        // The 16 chunks of the 4 x 4 tile minus the real chunk 3,3 give 15.
        assertEquals(15, usados.size());
        assertTrue(usados.contains(chunk(0, 0)) && !usados.contains(chunk(3, 3)));
    }
}
