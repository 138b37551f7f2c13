/*
 * Starts a world, builds the map around the player and checks that its bounds equal the loaded
 * chunk area and that data exists only inside it. It also checks that the same area is kept in
 * MapaGrande for this session and saved as region images. Finally it closes the map and checks
 * that its texture left the texture manager.
 */
package dev.welvezo.mapa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.welvezo.Cliente;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MapaMundoTest {

    @TempDir
    Path juego;

    @Test
    void cubreLoCargadoYLoDejaEnElMapaGrande() throws Exception {
        Cliente.arrancar(juego).jugar("play", "tick 1");
        Minecraft mc = Minecraft.getInstance();
        int r = mc.options.getEffectiveRenderDistance();   // el jugador esta en el chunk 0,0
        MapaMundo m = MapaMundo.alrededorDelJugador(640, 2);
        // With render distance r and the player in chunk 0,0, the chunks from -r to r are loaded.
        // For example, r = 2 gives blocks -32 to 48, with the end exclusive.
        int[] cargado = {-r * 16, -r * 16, (r + 1) * 16, (r + 1) * 16};
        int[] l = m.limites();
        assertArrayEquals(cargado, l);
        // limites returns a copy, so writing into it leaves the map's bounds unchanged.
        l[0] = 999;
        assertEquals(-r * 16, m.limites()[0]);
        // hayDatos takes chunk coordinates. Corner chunk r,-r is inside; r+1 and -r-1 fall
        // outside.
        assertTrue(m.hayDatos(0, 0) && m.hayDatos(r, -r));
        assertFalse(m.hayDatos(r + 1, 0) || m.hayDatos(0, -r - 1));
        // The client was started without DH, so there are no DH tiles.
        assertTrue(m.tilesDh().isEmpty());

        // Lo dibujado queda en la partida: regiones 512x512 que pasan a textura de a n por llamada.
        assertArrayEquals(cargado, MapaGrande.limitesDeEstaPartida());
        // For r = 2 the area -32..48 spans regions -1 and 0 on each axis, which makes 4 regions.
        // With one converted per call and then two more, the calls return 1, 3 and then all 4.
        assertEquals(1, cuantas(MapaGrande.visibles(-1000, -1000, 1000, 1000, 1)));
        assertEquals(3, cuantas(MapaGrande.visibles(-1000, -1000, 1000, 1000, 2)));
        assertEquals(4, cuantas(MapaGrande.visibles(-1000, -1000, 1000, 1000, 2)));
        // With n of 0 no new region is converted, yet the window 0..100 still returns the region
        // that already has a texture.
        assertEquals(1, cuantas(MapaGrande.visibles(0, 0, 100, 100, 0)));
        // The region image is named by region coordinates under the world's folder and dimension.
        assertTrue(juego.resolve("welvezo-exports/mapa/Nuevo_mundo/minecraft_overworld/r.-1.-1.png").toFile().isFile());

        m.cerrar();
        // Closing releases the map's texture, so looking it up with a null default returns null.
        assertNull(mc.getTextureManager().getTexture(m.textura(), null));
    }

    /**
     * Counts the items of any Iterable; the loop variable is unused.
     */
    private static int cuantas(Iterable<MapaGrande.Region> regiones) {
        int n = 0;
        for (MapaGrande.Region ignorada : regiones) n++;
        return n;
    }
}
