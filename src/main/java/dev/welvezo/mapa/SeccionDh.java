package dev.welvezo.mapa;

/**
 * Una sección de Distant Horizons, para el mapa.
 *
 * @param x0      bloque de la esquina (x)
 * @param z0      bloque de la esquina (z)
 * @param ancho   lado de la sección en bloques
 * @param columna ancho de columna de DH en bloques (1, 2, 4… 64)
 * @param celdas  chunks con datos, empacados {@code (long) cx << 32 | (cz & 0xffffffffL)}
 */
public record SeccionDh(int x0, int z0, int ancho, int columna, long[] celdas) {

    /** Las secciones que la escena se lleva: niveles elegidos, dentro del horizonte de DH, dentro de la zona
     *  {@code c} (chunks {minX, minZ, maxX, maxZ}, inclusivos; null = sin zona) y con alguna celda que no tape
     *  un nivel mas fino. La usan el mapa ({@code PantallaMapa.calcularEfectivas}) y el volcado de DH. */
    public static java.util.Set<SeccionDh> efectivas(Iterable<SeccionDh> secciones, double jx, double jz,
                                                      int horizonte, int[] c) {
        java.util.List<SeccionDh> van = new java.util.ArrayList<>();
        // Cells are 64 blocks (4 chunks) on a side, and each one keeps the smallest column of any
        // chosen level that covers it. The key puts cell X in the high 32 bits and cell Z, masked,
        // in the low 32.
        java.util.Map<Long, Integer> fina = new java.util.HashMap<>();   // celdas de 4 chunks -> columna mas fina
        for (SeccionDh t : secciones) {
            if (!OpcionesGrabacion.incluirDh || !OpcionesGrabacion.dhIncluye(t.columna())) continue;
            for (int x = t.x0() >> 6; x < (t.x0() + t.ancho()) >> 6; x++)
                for (int z = t.z0() >> 6; z < (t.z0() + t.ancho()) >> 6; z++)
                    fina.merge(((long) x << 32) ^ (z & 0xffffffffL), t.columna(), Math::min);
            // Distance from the player to the nearest point of the tile square, or 0 when the
            // player stands inside it. Example: x0 = 100, ancho = 64, jx = 50 gives dx = 50.
            double dx = Math.max(0, Math.max(t.x0() - jx, jx - (t.x0() + t.ancho())));
            double dz = Math.max(0, Math.max(t.z0() - jz, jz - (t.z0() + t.ancho())));
            // The horizon check ignores the zone; the zone is applied in the second pass, after
            // fina has seen every chosen tile.
            if (Math.hypot(dx, dz) <= horizonte) van.add(t);
        }
        // Compared by identity, so contains() in dibujarDh matches only the same objects that
        // mapa.tilesDh() returned.
        java.util.Set<SeccionDh> out = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (SeccionDh t : van) {
            // Una seccion afuera de la zona no se escribe.
            if (c != null && ((t.x0() + t.ancho() - 1) >> 4 < c[0] || (t.x0() >> 4) > c[2]
                    || (t.z0() + t.ancho() - 1) >> 4 < c[1] || (t.z0() >> 4) > c[3])) {
                continue;
            }
            // Va si alguna de sus celdas, dentro de la zona, no esta cubierta por un nivel mas fino.
            for (long k : t.celdas()) {
                int kx = (int) (k >> 32), kz = (int) k;
                Integer f = fina.get(((long) (kx >> 2) << 32) ^ ((kz >> 2) & 0xffffffffL));
                // Equal counts as uncovered, so a tile keeps its place unless a strictly finer
                // level covers that cell. With a zone set, the cell must also lie inside it.
                if ((f == null || f >= t.columna())
                        && (c == null || (kx >= c[0] && kx <= c[2] && kz >= c[1] && kz <= c[3]))) {
                    out.add(t); break;
                }
            }
        }
        return out;
    }
}
