/*
 * Checks the bridge between Distant Horizons and the map and recorder. areasDh() must yield
 * sections in several columns, and the map must hand out the same section objects on repeated
 * calls. After arming the bridge, volcar() fills a recording session with LOD tiles, all marked as
 * DH, some textured and some not, along with a PNG atlas. Every vertex must lie beyond the near
 * plane. With a marked zone, only vertices inside that zone's blocks are dumped.
 */
package dev.welvezo.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.welvezo.Cliente;
import dev.welvezo.mapa.MapaMundo;
import dev.welvezo.mapa.SeccionDh;
import dev.welvezo.mapa.Seleccion;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DhLodPuenteTest {

    @TempDir
    Path juego;

    @Test
    void daSeccionesAlMapaYVuelcaLoQueDhDibuja() throws Exception {
        Cliente.arrancarConDh(juego).jugar("play", "tick 1");
        List<SeccionDh> areas = DhLodPuente.areasDh();
        // Column 1 must be present, with at least three distinct columns in all.
        Set<Integer> columnas = areas.stream().map(SeccionDh::columna).collect(Collectors.toSet());
        assertTrue(columnas.contains(1) && columnas.size() >= 3, columnas.toString());
        MapaMundo m = MapaMundo.alrededorDelJugador(640, 2);
        List<SeccionDh> una = m.tilesDh(), otra = m.tilesDh();
        assertEquals(areas.size(), una.size());
        // Both calls return the same objects in the same order, so the tiles are reused, not
        // rebuilt.
        for (int i = 0; i < una.size(); i++) assertSame(una.get(i), otra.get(i));
        m.cerrar();

        // armar() runs only when the bridge is not already armed.
        assertTrue(DhLodPuente.yaArmada() || DhLodPuente.armar());
        WorldRecorder.Session s = volcar();
        assertTrue(s.lod.size() > 10, "tiles: " + s.lod.size());
        assertTrue(s.lod.values().stream().allMatch(t -> t.dh));
        assertTrue(s.lod.values().stream().anyMatch(t -> t.texturado) && s.lod.values().stream().anyMatch(t -> !t.texturado));
        // The first four bytes of a PNG file.
        assertEquals(0x89504E47, java.nio.ByteBuffer.wrap(s.atlasDh).getInt());   // PNG
        // Nada mas aca del plano cercano de DH.
        assertTrue(s.lod.values().stream().flatMap(t -> t.verts.stream())
                .allMatch(v -> Math.hypot(v[0], v[2]) >= s.radioDetalleDh - 2));

        // Con zona marcada solo va lo de adentro.
        Seleccion.fijar(new Seleccion("minecraft:overworld", 20, -4, 30, 4));
        // The zone covers chunks x 20..30 and z -4..4 in the overworld; the dump must not come out
        // empty.
        WorldRecorder.Session z = volcar();
        assertFalse(z.lod.isEmpty());
        // In blocks: x from 20×16 = 320 to 31×16 = 496, z from -64 to 5×16 = 80. Each side allows
        // an 8-block margin.
        assertTrue(z.lod.values().stream().flatMap(t -> t.verts.stream())
                .allMatch(v -> v[0] >= 320 - 8 && v[0] <= 496 + 8 && v[2] >= -64 - 8 && v[2] <= 80 + 8));
    }

    /**
     * Each call starts a fresh session at origin zero, with the near-plane radius used by the
     * distance check. The count volcar returns must equal the number of tiles stored.
     */
    private static WorldRecorder.Session volcar() {
        WorldRecorder.Session s = new WorldRecorder.Session();
        s.min = BlockPos.ZERO;
        s.radioDetalleDh = DhLodPuente.planoCercano(0f);
        int n = DhLodPuente.volcar(s, -64, BlockPos.ZERO);
        assertEquals(n, s.lod.size());
        return s;
    }
}
