/*
 * Boots a client in a temporary game folder, places two stones, a glass block and a water block
 * inside one 16-block section, and checks what WorldCapture.staticMesh and sectionHash give for
 * it. The mesh comes back per render pass as lists of float vertices, four per face, placed
 * relative to the origin passed in, and staticMesh fills the luces map along the way. A further
 * stone must then change the hash and, on rebuild, hide the faces it touches.
 */
package dev.welvezo.world;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.welvezo.Cliente;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldCaptureTest {

    @TempDir
    Path juego;

    @Test
    void laSeccionDaSusCarasPorPaseYSuHashSigueLosCambios() throws Exception {
        Cliente c = Cliente.arrancar(juego);
        c.jugar("play", "chat /setblock 33 4 33 stone", "chat /setblock 34 4 33 stone",
            "chat /setblock 36 4 33 glass", "chat /setblock 38 4 33 water", "tick 1");
        ClientLevel level = Minecraft.getInstance().level;
        // Section (2,0,2) spans world x 32..47, y 0..15, z 32..47, so all four placed blocks lie
        // inside it.
        SectionPos sec = SectionPos.of(2, 0, 2);
        BlockPos origen = new BlockPos(32, 0, 32);
        Map<BlockPos, int[]> luces = new HashMap<>();
        Buffers b = WorldCapture.staticMesh(level, sec.origin(), sec.origin().offset(15, 15, 15), origen, luces);

        assertEquals(List.of(RenderType.solid(), RenderType.cutout(), RenderType.translucent()), List.copyOf(b.sinks.keySet()));
        List<float[]> piedra = b.sinks.get(RenderType.solid()).vertices;
        assertEquals(10 * 4, piedra.size()); // 12 caras menos las dos que se tocan
        // Four vertices make a face; a face whose corners all lie at x = 2 is the wall shared by
        // the stones at world x 33 and 34.
        for (int q = 0; q < piedra.size(); q += 4) {
            boolean interior = true;
            for (int k = 0; k < 4; k++) interior &= piedra.get(q + k)[0] == 2f;
            assertTrue(!interior, "la cara entre las dos piedras no se dibuja");
        }
        // With origen (32,0,32) subtracted, the stones at world 33 and 34 fill the box x 1..3, y
        // 4..5, z 1..2.
        assertTrue(piedra.stream().allMatch(v -> v[0] >= 1 && v[0] <= 3 && v[1] >= 4 && v[1] <= 5 && v[2] >= 1 && v[2] <= 2));
        assertEquals(6 * 4, b.sinks.get(RenderType.cutout()).vertices.size());
        List<float[]> agua = b.sinks.get(RenderType.translucent()).vertices;
        assertEquals(4, agua.size());
        // A water source's surface stands 8/9 of a block above its base, and the first water
        // vertex lies at that height, y 4.889.
        assertEquals(4 + 8f / 9f, agua.get(0)[1], 1e-5);
        assertEquals(6f, agua.get(0)[0], 1e-5f, "agua en x 38..39 de mundo");
        assertArrayEquals(new int[]{0, 15}, luces.get(new BlockPos(33, 5, 33)));

        long h = WorldCapture.sectionHash(level, sec);
        assertTrue(h != 0 && h != 1);
        c.jugar("chat /setblock 35 4 33 stone", "tick 1");
        assertNotEquals(h, WorldCapture.sectionHash(level, sec));
        b = WorldCapture.staticMesh(level, sec.origin(), sec.origin().offset(15, 15, 15), origen, luces);
        // Stones at world 33, 34 and 35 give 18 faces minus 4 shared ones, so 14 quads.
        assertEquals(14 * 4, b.sinks.get(RenderType.solid()).vertices.size());
        assertEquals(5 * 4, b.sinks.get(RenderType.cutout()).vertices.size(), "la piedra tapa una cara del vidrio");

        // Section (2,8,2) spans y 128..143, air over the flat ground, and must hash to 1; a
        // section 1600 blocks away must give 0.
        assertEquals(1L, WorldCapture.sectionHash(level, SectionPos.of(2, 8, 2)));
        assertEquals(0L, WorldCapture.sectionHash(level, SectionPos.of(100, 0, 100)));
    }
}
