package dev.welvezo.capture;

import dev.welvezo.model.Bone;
import dev.welvezo.model.Cube;
import dev.welvezo.model.MobModel;
import dev.welvezo.model.PistaFormas;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Compara, hueso por hueso, las caras capturadas de un cuadro con los cubos de la base
 * puestos por el joint del grupo. Lo que no coincide se guarda como forma cruda en la
 * pista de destino.
 */
public final class Rigidez {
   private Rigidez() {}

   /**
    * Índices de la base que se reutilizan entre cuadros mientras la base no cambie.
    */
   public static final class Estado {
      private MobModel deBase;
      private final Map<String, Bone> huesos = new HashMap<>();
      private final Map<String, Integer> piezaDe = new HashMap<>();
      /** RenderType → {pieza, material} de la base; {@code null} si no se halló. */
      private final Map<RenderType, int[]> materiales = new IdentityHashMap<>();
      /** Pares (pieza, material) que algún cubo usa. */
      private final Set<Long> usados = new HashSet<>();
   }

   /**
    * Cuentas por tipo: {@code [cuadros verificados, cuadros con grupos libres, grupos
    * libres acumulados]}.
    */
   private static final Map<String, int[]> CUENTAS = new TreeMap<>();

   /** Cuentas acumuladas por tipo; ver la definición del arreglo. */
   public static Map<String, int[]> cuentas() {
      return CUENTAS;
   }

   /**
    * Verifica el cuadro y guarda lo que no coincide; devuelve cuántos grupos no
    * coincidieron con su hueso.
    */
   public static int verificar(final String tipo, final MobModel base,
         final Map<String, CaptureExtractor.Caras> caras, final int cuadro,
         final PistaFormas destino, final Estado est) {
      // These early exits return 0 without counting the frame or timing it.
      if (base == null || caras == null || caras.isEmpty()
            || CaptureExtractor.llavesViejas())
         return 0;
      // The index is rebuilt only when a different base object arrives. Changes made to the same
      // base object are not seen.
      if (est.deBase != base) indexar(base, est);
      final long t0 = System.nanoTime();
      try {
         return verificarCuadro(tipo, base, caras, cuadro, destino, est);
      } finally {
         // The time is counted even when verificarCuadro throws.
         NANOS[0] += System.nanoTime() - t0;
         NANOS[1]++;
      }
   }

   /**
    * Costo acumulado de {@link #verificar}: {@code [nanos totales, invocaciones]}.
    */
   private static final long[] NANOS = new long[2];

   public static long[] costo() {
      return NANOS.clone();
   }

   private static int verificarCuadro(final String tipo, final MobModel base,
         final Map<String, CaptureExtractor.Caras> caras, final int cuadro, final PistaFormas destino,
         final Estado est) {
      final int[] cuenta = CUENTAS.computeIfAbsent(tipo, k -> new int[3]);
      cuenta[0]++;
      final List<String> ocultar = new ArrayList<>();
      final List<CaptureExtractor.Caras> libres = new ArrayList<>();
      for (final var e : caras.entrySet()) {
         final Bone b = est.huesos.get(e.getKey());
         final boolean conCubos = b != null && !b.cubes.isEmpty();
         // Groups with no bone, or whose bone has no cubes, always count as unmatched but are
         // never hidden.
         if (conCubos && coincide(b, e.getValue())) continue;
         libres.add(e.getValue());
         // Solo se oculta el hueso si tiene cubos y todas sus caras hallan material en la base.
         if (conCubos && conMateriales(e.getValue(), base, est)) ocultar.add(e.getKey());
      }
      // When every group matches, only cuenta[0] moves.
      if (libres.isEmpty()) return 0;
      cuenta[1]++;
      cuenta[2] += libres.size();
      // Once the track is full, the frame only bumps sinGuardar. No shape is stored and no bone is
      // hidden.
      if (destino.formas.size() >= PistaFormas.MAX) {
         destino.sinGuardar++;
         return libres.size();
      }
      int n = 0;
      // Faces are quads of 4 vertices. Trailing vertices that do not fill a quad are dropped, both
      // here and in the loop below, so k never passes n.
      for (final CaptureExtractor.Caras c : libres) n += c.vertices().size() / 4;
      final PistaFormas.Forma f = new PistaFormas.Forma(cuadro, n);
      int k = 0;
      for (final CaptureExtractor.Caras c : libres) {
         final List<PoseTree.Vertex> vs = c.vertices();
         for (int i = 0; i + 3 < vs.size(); i += 4, k++) {
            final PoseTree.Vertex a = vs.get(i);
            int[] mat = materialDe((RenderType) a.pass, base, est);
            if (mat == null) {
               destino.carasSinMaterial++;
               // A value of -1 for both piece and material marks a face whose material was not
               // found.
               mat = new int[] { -1, -1 };
            }
            // Material, color y normal se toman del primer vértice de cada cara.
            f.pieza[k] = mat[0];
            f.material[k] = mat[1];
            f.color[k] = a.argb;
            // Per face the arrays hold 3 floats of normal, 12 of position (4 × 3) and 8 of uv (4 ×
            // 2).
            f.nrm[k * 3] = a.nx;
            f.nrm[k * 3 + 1] = a.ny;
            f.nrm[k * 3 + 2] = a.nz;
            for (int q = 0; q < 4; q++) {
               final PoseTree.Vertex v = vs.get(i + q);
               f.pos[k * 12 + q * 3] = v.x;
               f.pos[k * 12 + q * 3 + 1] = v.y;
               f.pos[k * 12 + q * 3 + 2] = v.z;
               f.uv[k * 8 + q * 2] = v.u;
               f.uv[k * 8 + q * 2 + 1] = v.v;
            }
         }
      }
      destino.formas.add(f);
      // Bones are hidden only after the shape that replaces them is stored.
      for (final String llave : ocultar) destino.ocultar(llave, cuadro);
      return libres.size();
   }

   /**
    * Si todas las caras del grupo hallan su material en la base.
    */
   private static boolean conMateriales(final CaptureExtractor.Caras c, final MobModel base, final Estado est) {
      final List<PoseTree.Vertex> vs = c.vertices();
      for (int i = 0; i + 3 < vs.size(); i += 4) {
         if (materialDe((RenderType) vs.get(i).pass, base, est) == null) return false;
      }
      return true;
   }

   private static void indexar(final MobModel base, final Estado est) {
      est.deBase = base;
      est.huesos.clear();
      est.piezaDe.clear();
      est.materiales.clear();
      est.usados.clear();
      for (int p = 0; p < base.pieces.size(); p++) {
         final ArrayDeque<Bone> pila = new ArrayDeque<>(base.pieces.get(p).roots);
         while (!pila.isEmpty()) {
            final Bone b = pila.pop();
            // Con un path repetido se queda el primero, salvo que no tenga cubos y el nuevo sí.
            final Bone ya = b.path == null ? null : est.huesos.get(b.path);
            if (b.path != null && (ya == null || ya.cubes.isEmpty() && !b.cubes.isEmpty())) {
               est.huesos.put(b.path, b);
               est.piezaDe.put(b.path, p);
            }
            for (final Cube c : b.cubes)
               est.usados.add(((long) p << 32) | c.material);
            pila.addAll(b.children);
         }
      }
   }

   /**
    * Vuelve el RenderType de la fuente al material de la base, buscándolo por el nombre
    * corto (lo que sigue al primer {@code '_'} del nombre del material). El resultado,
    * también el {@code null}, queda guardado por RenderType.
    */
   private static int[] materialDe(final RenderType rt, final MobModel base, final Estado est) {
      if (rt == null) return null;
      int[] r = est.materiales.get(rt);
      // containsKey separates a cached "not found" (null) from a type not yet looked up.
      if (r == null && !est.materiales.containsKey(rt)) {
         final String nombre = CaptureExtractor.shortName(rt);
         final String tex = CaptureExtractor.textureOf(rt);
         // Rango del candidato: misma textura antes que cualquiera, y dentro de cada
         // una, el que algún cubo usa.
         final int[][] mejor = new int[4][];
         // The search stops after the first piece that yields a rank-0 candidate. For every rank,
         // the first candidate found is kept.
         for (int p = 0; p < base.pieces.size() && mejor[0] == null; p++) {
            final List<MobModel.Material> ms = base.pieces.get(p).materials;
            for (int m = 0; m < ms.size(); m++) {
               final String n = ms.get(m).name;
               // With no '_' in the name, indexOf gives -1 and the whole name is compared.
               if (!n.substring(n.indexOf('_') + 1).equals(nombre)) continue;
               // The rank is 0 for the same texture and used by a cube, 1 for the same texture but
               // unused, 2 for another texture but used, and 3 for neither.
               final int rango = (Objects.equals(ms.get(m).texture, tex) ? 0 : 2)
                     + (est.usados.contains(((long) p << 32) | m) ? 0 : 1);
               if (mejor[rango] == null) mejor[rango] = new int[] { p, m };
            }
         }
         for (final int[] c : mejor)
            if (c != null) {
               r = c;
               break;
            }
         est.materiales.put(rt, r);
      }
      return r;
   }

   /**
    * Si las caras del grupo son los cubos del hueso puestos por el joint, a la
    * tolerancia: primero vértice por vértice en orden y, si no, como nubes de puntos.
    */
   static boolean coincide(final Bone b, final CaptureExtractor.Caras c) {
      final List<PoseTree.Vertex> vs = c.vertices();
      int n = 0;
      // Each cube face contributes 4 vertices, so any count mismatch fails at once.
      for (final Cube cube : b.cubes) n += cube.faces.length * 4;
      if (n != vs.size()) return false;
      // Pasa las posiciones de los cubos a las unidades de la captura.
      final float esc = 1f / (PIXELS_PER_METER * b.u);
      final Matrix4f j = c.joint();
      final float[] w = new float[n * 3];
      final Vector3f p = new Vector3f();
      int k = 0;
      for (final Cube cube : b.cubes) for (final Cube.Face face : cube.faces) for (int i = 0; i < 4; i++) {
         p.set(face.pos[i * 3] * esc, face.pos[i * 3 + 1] * esc, face.pos[i * 3 + 2] * esc);
         j.transformPosition(p);
         w[k * 3] = p.x;
         w[k * 3 + 1] = p.y;
         w[k * 3 + 2] = p.z;
         k++;
      }
      // Squared distances are compared with the squared tolerance, which avoids a square root.
      final float tol2 = TOL_M * TOL_M;
      boolean enOrden = true;
      for (int i = 0; i < n && enOrden; i++) {
         final PoseTree.Vertex v = vs.get(i);
         enOrden = d2(w, i, v.x, v.y, v.z) <= tol2;
      }
      if (enOrden) return true;
      final float[] d = new float[n * 3];
      for (int i = 0; i < n; i++) {
         final PoseTree.Vertex v = vs.get(i);
         d[i * 3] = v.x;
         d[i * 3 + 1] = v.y;
         d[i * 3 + 2] = v.z;
      }
      // Points are checked both ways, so every expected point has a captured one nearby and the
      // reverse. One point may match several points on the other side.
      return cubre(w, d) && cubre(d, w);
   }

   /**
    * Todo punto de {@code a} encuentra uno de {@code b} a la tolerancia.
    */
   private static boolean cubre(final float[] a, final float[] b) {
      // grilla por celdas del tamaño de la tolerancia; se mira cada celda y sus vecinas.
      final Map<Long, List<Integer>> grilla = new HashMap<>();
      // The cell size equals the tolerance, so any point within tolerance lies in the same cell or
      // an adjacent one. That is 27 cells to check.
      for (int i = 0; i < b.length / 3; i++) grilla.computeIfAbsent(
            celda(b[i * 3], b[i * 3 + 1], b[i * 3 + 2], 0, 0, 0), x -> new ArrayList<>()).add(i);
      final float tol2 = TOL_M * TOL_M;
      for (int i = 0; i < a.length / 3; i++) {
         boolean hay = false;
         for (int dx = -1; dx <= 1 && !hay; dx++)
            for (int dy = -1; dy <= 1 && !hay; dy++)
               for (int dz = -1; dz <= 1 && !hay; dz++) {
            final List<Integer> l = grilla.get(celda(a[i * 3], a[i * 3 + 1], a[i * 3 + 2], dx, dy, dz));
            if (l == null) continue;
            // Hash collisions between cells only add candidates, because the distance is checked
            // again here.
            for (final int jj : l) if (d2(b, jj, a[i * 3], a[i * 3 + 1], a[i * 3 + 2]) <= tol2) {
               hay = true;
               break;
            }
         }
         if (!hay) return false;
      }
      return true;
   }

   private static long celda(final float x, final float y, final float z, final int dx, final int dy, final int dz) {
      // floor rather than truncation sends negative coordinates to the right cell; for example,
      // -0.0005 goes to cell -1, not 0.
      final long cx = (long) Math.floor(x / TOL_M) + dx, cy = (long) Math.floor(y / TOL_M) + dy, cz = (long) Math.floor(z / TOL_M) + dz;
      // Three multipliers combined with XOR hash the cell coordinates. Different cells can share a
      // key.
      return cx * 73856093L ^ cy * 19349663L ^ cz * 83492791L;
   }

   private static float d2(final float[] w, final int i, final float x, final float y, final float z) {
      final float dx = w[i * 3] - x, dy = w[i * 3 + 1] - y, dz = w[i * 3 + 2] - z;
      return dx * dx + dy * dy + dz * dz;
   }

   /** Tolerancia absoluta de comparación entre vértices. */
   public static final float TOL_M = 1e-3f;

   private static final float PIXELS_PER_METER = 16f;
}
