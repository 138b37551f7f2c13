package dev.welvezo.capture;

import dev.welvezo.extract.ModelPartExtractor;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;

/**
 * Asocia cada {@link ModelPart} del modelo de un renderer con su ruta
 * (p. ej. {@code head/left_leg}) mientras la instalación está activa en el hilo.
 */
public final class PartNamer implements AutoCloseable {

   private static final ThreadLocal<Map<ModelPart, String>> ACTIVE = new ThreadLocal<>();

   /**
    * Nombres activos en este hilo antes de esta instalación, que se reponen al
    * cerrar, o {@code null} si no había.
    */
   private final Map<ModelPart, String> previo = ACTIVE.get();
   /**
    * Instalaciones acumuladas y su costo. Se leen y se ponen en cero con
    * {@link #tomarMedicion()}.
    */
   private static long nanosInstalar, instalaciones;

   private PartNamer(final Map<ModelPart, String> names) {
      // The previo field initializer has already run at this point, so it holds the map this call
      // replaces. That is what lets installations nest.
      ACTIVE.set(names);
      // The counters are reset here and are not restored on close. After a nested install closes,
      // they describe the inner one.
      AVISOS.get()[0] = 0;
      AVISOS.get()[1] = 0;
   }

   /**
    * Devuelve {@code {instalaciones, nanos}} juntados desde la vez anterior, y
    * vuelve a empezar.
    */
   public static long[] tomarMedicion() {
      final long[] r = { instalaciones, nanosInstalar };
      instalaciones = nanosInstalar = 0L;
      return r;
   }

   /**
    * Resuelve las rutas de las piezas del modelo del renderer y las deja activas
    * en este hilo, midiendo el costo.
    */
   public static PartNamer install(final EntityRenderer<?> renderer) {
      final long t0 = System.nanoTime();
      try {
         return instalar(renderer);
      } finally {
         // The cost and the count are added even when instalar throws.
         nanosInstalar += System.nanoTime() - t0;
         instalaciones++;
      }
   }

   private static PartNamer instalar(final EntityRenderer<?> renderer) {
      // Parts are keyed by identity, so two equal-looking parts keep separate paths.
      final Map<ModelPart, String> names = new IdentityHashMap<>();
      if (renderer instanceof LivingEntityRenderer<?, ?> living) {
         final Model model = living.getModel();
         try {
            for (final Map.Entry<String, ModelPart> root : ModelPartExtractor.findRoots(model)
                  .entrySet()) {
               collect(names, root.getValue(), root.getKey());
            }
         } catch (final ModelPartExtractor.NotApplicable ignored) {
            // Huesos no disponibles para este modelo: sin vínculo por partes.
         }
      }
      return new PartNamer(names);
   }

   private static void collect(final Map<ModelPart, String> names, final ModelPart part,
         final String path) {
      // A part reachable by two paths keeps the first one found, and its subtree is not walked
      // again. This also stops the recursion from looping if parts are shared.
      if (names.putIfAbsent(part, path) != null) return; // ya nombrada
      for (final Map.Entry<String, ModelPart> child : part.children.entrySet()) {
         collect(names, child.getValue(), path + "/" + child.getKey());
      }
   }

   /**
    * Mayor ángulo Euler absoluto en cualquier eje de cualquier pieza mapeada, o
    * {@code NaN} si no hay nombres activos en este hilo.
    */
   public static float maxRotacion() {
      final Map<ModelPart, String> names = ACTIVE.get();
      // NaN separates "nothing installed" from a real maximum of 0. An installed but empty map
      // returns 0.
      if (names == null) return Float.NaN;
      float m = 0f;
      for (final ModelPart p : names.keySet()) {
         m = Math.max(m, Math.abs(p.xRot));
         m = Math.max(m, Math.abs(p.yRot));
         m = Math.max(m, Math.abs(p.zRot));
      }
      return m;
   }

   /**
    * Las rotaciones Euler y el pivote que el modelo tiene puestos en este instante,
    * una entrada por pieza mapeada (ruta → {@code xRot, yRot, zRot, x, y, z}).
    */
   public static Map<String, float[]> rotaciones() {
      final Map<ModelPart, String> names = ACTIVE.get();
      final Map<String, float[]> out = new LinkedHashMap<>();
      // This returns an empty map, never null, when nothing is installed.
      if (names == null) return out;
      for (final Map.Entry<ModelPart, String> e : names.entrySet()) {
         final ModelPart p = e.getKey();
         // x..z: el pivote de la pieza.
         out.put(e.getValue(), new float[] { p.xRot, p.yRot, p.zRot, p.x, p.y, p.z });
      }
      return out;
   }

   /**
    * Contadores por hilo: {@code [avisos contados, nombres resueltos]}; se ponen en
    * cero en cada instalación.
    */
   private static final ThreadLocal<int[]> AVISOS = ThreadLocal.withInitial(() -> {
      return new int[2];
   });

   public static void contarAviso() {
      AVISOS.get()[0]++;
   }

   public static int[] avisos() {
      // The caller gets a copy, so it cannot change the live counters.
      return AVISOS.get().clone();
   }

   /**
    * Ruta de la pieza, o {@code null} si no está mapeada o no hay nombres activos.
    * Cada acierto se cuenta en {@link #avisos()}.
    */
   public static String nameOf(final ModelPart part) {
      final Map<ModelPart, String> names = ACTIVE.get();
      final String n = names == null ? null : names.get(part);
      if (n != null) {
         // Only hits are counted; misses and lookups with nothing installed leave the counter
         // alone.
         AVISOS.get()[1]++;
      }
      return n;
   }

   @Override
   public void close() {
      // Restoring the previous map keeps an outer installation working after an inner one closes.
      // With none to restore, remove leaves no map on the thread.
      if (previo != null) {
         ACTIVE.set(previo); // repone los nombres de la instalación anterior
      } else {
         ACTIVE.remove();
      }
   }
}
