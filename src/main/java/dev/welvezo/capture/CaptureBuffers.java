package dev.welvezo.capture;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/**
 * {@link MultiBufferSource} que rutea cada pedido de vértices por
 * {@linkplain RenderType} a un {@link VertexSink} propio, de modo que cada
 * pase queda separado.
 */
public final class CaptureBuffers implements MultiBufferSource {

   /** Árbol de poses que reciben los sinks. */
   private final PoseTree tree;
   /** Uno por tipo de render, en orden de primera aparición (= orden de pases). */
   private final Map<RenderType, VertexSink> sinks = new LinkedHashMap<>();

   /** El buffer activo hoy; ver {@link #activa}. */
   private static CaptureBuffers activa;

   public CaptureBuffers(final PoseTree tree) {
      this.tree = tree;
   }

   /**
    * El buffer de captura que está recibiendo el render en este instante, o
    * {@code null} cuando no hay ninguno.
    */
   public static CaptureBuffers activa() {
      return activa;
   }

   /** Marca este buffer como el activo y lo devuelve. */
   public CaptureBuffers abrir() {
      // The active buffer is a single static slot. Opening another buffer replaces this one, and
      // cerrar clears it whichever buffer opened it.
      activa = this;
      return this;
   }

   /** Deja sin buffer activo. */
   public static void cerrar() {
      activa = null;
   }

   @Override
   public VertexConsumer getBuffer(final RenderType renderType) {
      // The first request for a RenderType creates its sink, so map order is the order of first
      // appearance. Later requests for the same type return that sink, so its vertices accumulate.
      return sinks.computeIfAbsent(renderType, rt -> new VertexSink(tree, rt));
   }

   /**
    * Los pases capturados, en orden de aparición, también los vacíos.
    */
   public Map<RenderType, VertexSink> passes() {
      return sinks;
   }

   /**
    * Nuevo buffer sobre {@code tree} con los pases de {@code orden}, en su orden,
    * que tienen vértices en el árbol, cada uno con la cuenta de esos vértices.
    */
   public static CaptureBuffers recontar(final PoseTree tree,
         final CaptureBuffers orden) {
      final Map<Object, int[]> cuenta = new HashMap<>();
      final ArrayDeque<PoseTree.Node> pila = new ArrayDeque<>();
      // Traversal order does not matter here because only totals per pass are kept.
      pila.push(tree.root());
      while (!pila.isEmpty()) {
         final PoseTree.Node n = pila.pop();
         for (final PoseTree.Vertex v : n.vertices) {
            // A one-slot array lets the count be incremented in place without putting it back into
            // the map.
            cuenta.computeIfAbsent(v.pass, k -> new int[1])[0]++;
         }
         n.children.forEach(pila::push);
      }
      final CaptureBuffers out = new CaptureBuffers(tree);
      // Walking the old buffer's keys keeps its pass order. Passes with no vertices in the tree
      // get no sink at all.
      for (final RenderType rt : orden.sinks.keySet()) {
         final int[] c = cuenta.get(rt);
         if (c != null) ((VertexSink) out.getBuffer(rt)).sumar(c[0]);
      }
      return out;
   }

   /**
    * Total de vértices capturados entre todos los pases.
    */
   public int totalVertices() {
      int n = 0;
      for (final VertexSink s : sinks.values()) n += s.count();
      return n;
   }
}
