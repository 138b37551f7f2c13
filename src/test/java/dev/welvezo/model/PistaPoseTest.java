/*
 * Checks PistaPose, which gathers poses frame by frame into a single bone index. Each new bone
 * path gets the next free index. For every frame the pose records which bones are present, nine
 * floats per bone, and a parent index. Negative parent values separate a root, a parent name that
 * is not a known bone, and a frame that has no parent list.
 */
package dev.welvezo.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PistaPoseTest {

    /**
     * Fills nine floats per bone with base + i, so bone k starts at base + 9k. For example, the
     * third bone of trs(3, 0f) starts at 18.
     */
    private static float[] trs(int huesos, float base) {
        float[] t = new float[huesos * 9];
        for (int i = 0; i < t.length; i++) t[i] = base + i;
        return t;
    }

    @Test
    void cuadrosLlavesYPadres() {
        PistaPose p = new PistaPose();
        Pose p0 = new Pose(new String[] {"a", "a/b", "a/b/c"}, trs(3, 0f));
        // Index 18 is the first float of "a/b/c"; the read below shows a NaN is kept as is.
        p0.trs[18] = Float.NaN;
        p0.padres = new String[] {null, "a", "otro"};
        Pose p1 = new Pose(new String[] {"a", "d"}, trs(2, 100f));
        Pose p2 = new Pose(new String[] {"a", "a/b", "a/b/c"}, trs(3, 200f));
        p2.padres = p0.padres.clone();
        p.agregar(p0);
        p.agregar(p1);
        p.agregar(p2);

        assertEquals(3, p.cuadros());
        int a = p.indiceDe("a"), b = p.indiceDe("a/b"), c = p.indiceDe("a/b/c"), d = p.indiceDe("d");
        assertEquals(-1, p.indiceDe(null));
        assertEquals(-1, p.indiceDe("nada"));
        // "d" first appears in frame 1, after the three bones of frame 0, so it gets index 3.
        assertEquals(3, d);

        assertFalse(p.presente(0, -1));
        assertTrue(p.presente(0, c));
        assertFalse(p.presente(0, d));
        assertFalse(p.presente(1, b));
        assertTrue(p.presente(1, d));

        float[] buf = new float[9];
        p.leer(0, c, buf);
        assertTrue(Float.isNaN(buf[0]));
        p.leer(1, d, buf);
        // "d" is the second bone of p1, so its floats start at 100 + 9 = 109.
        assertArrayEquals(new float[] {109, 110, 111, 112, 113, 114, 115, 116, 117}, buf);
        p.leer(2, b, buf);
        assertEquals(209f, buf[0]);

        // Results: -1 for the root "a"; the index of "a" when the parent name is known; -2 for the
        // unknown "otro"; -3 in frame 1, whose pose set no padres.
        assertEquals(-1, p.padre(0, a));
        assertEquals(a, p.padre(2, b));
        assertEquals(-2, p.padre(0, c));
        assertEquals(-3, p.padre(1, a));

        p.limpiar();
        assertEquals(0, p.cuadros());
    }
}
