package dev.welvezo.capture;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * {@link PoseStack} que registra la jerarquía impuesta por {@code push}/{@code pop}.
 *
 * Cada {@code pushPose} abre un {@link Node} hijo del vigente, y cada operación de pose
 * actualiza la pose acumulada del nodo vigente.
 *
 * <ul>
 *   <li>{@link Node#frame()} el marco ortonormal del nodo.</li>
 *   <li>{@link Node#local()} la matriz del nodo en términos del marco del padre.</li>
 * </ul>
 */
public final class PoseTree extends PoseStack {

   /**
    * Vértice capturado, con su normal.
    */
   public static final class Vertex {
      public float x, y, z;
      public float u, v;
      /** Normal del vértice. */
      public float nx, ny, nz;
      /**
       * Color del vértice (ARGB). {@code -1} (blanco) si la fuente no lo dio.
       */
      public int argb = 0xFFFFFFFF;
      /**
       * Pase ({@code RenderType}) en que se pidió dibujar este vértice.
       */
      public Object pass;
      /** Overlay con que se pidió este vértice, o {@code -1} si la fuente no la pidió. */
      public int overlay = -1;
   }

   public static final class Node {
      /**
       * Nodo padre, {@code null} solo en la raíz.
       */
      public final Node parent;
      /**
       * Subárboles creados con {@code pushPose}, en orden de apertura.
       */
      public final List<Node> children = new ArrayList<>();
      /**
       * Pose acumulada del nodo, puesta al día tras cada operación y al cerrarlo.
       */
      public final Matrix4f world = new Matrix4f();
      /**
       * Profundidad respecto de la raíz (la raíz es 0).
       */
      public final int depth;
      /**
       * Orden de creación del nodo en el árbol (la raíz es 0).
       */
      public final int index;
      /**
       * Vértices cargados directamente en este nodo.
       */
      public final List<Vertex> vertices = new ArrayList<>();
      /** Matriz de dibujo asociada al nodo, o {@code null}. */
      public Matrix4f dibujo;
      /**
       * Origen anunciado antes del {@code pushPose} que creó el nodo, o el declarado con
       * {@link PoseTree#identificarActual}.
       */
      public Object source;
      /**
       * Etiqueta del {@link #source}, dada con {@link PoseTree#identificarActual}.
       */
      public String etiqueta;
      /**
       * Nombre anunciado antes del {@code pushPose} que creó el nodo.
       */
      public String name;
      /**
       * Cada {@code translate} sobre el nodo y la pose previa a él, en el mismo orden.
       */
      final List<float[]> translates = new ArrayList<>();
      final List<Matrix4f> beforeTranslate = new ArrayList<>();
      /** Si la última operación sobre el nodo fue un {@code translate}. */
      boolean lastOpTranslate;
      /**
       * Cantidad de operaciones de pose sobre este nodo mientras fue vigente, por tipo.
       */
      public int nTranslate, nMulPose, nScale;
      /**
       * Si el nodo ya pasó por su {@code popPose}.
       */
      public boolean cerrado;
      /** Vértices del subárbol (este nodo y todos sus hijos). */
      public int subVertices;
      /** Nodos del subárbol, contándose. */
      public int subNodos;

      Node(final Node parent, final int depth, final int index) {
         this.parent = parent;
         this.depth = depth;
         this.index = index;
      }

      /**
       * La pose previa al último translate cuando éste deshace uno anterior del nodo
       * (un pivote de ida y vuelta), y {@link #world} en otro caso.
       */
      public Matrix4f joint() {
         final int n = translates.size();
         // This needs at least two translates on the node, and the last operation must be one of
         // them.
         if (lastOpTranslate && n >= 2) {
            final float[] last = translates.get(n - 1);
            // A zero last translate cannot undo an earlier one, so it never counts as a pivot
            // round trip.
            final boolean nonZero = Math.abs(last[0]) > 1e-7f || Math.abs(last[1]) > 1e-7f
                  || Math.abs(last[2]) > 1e-7f;
            if (nonZero) {
               for (int i = 0; i < n - 1; i++) {
                  final float[] t = translates.get(i);
                  // For example, translate(0, 1.5, 0), then a rotation, then translate(0, -1.5, 0)
                  // returns the pose just before the last translate. That pose is the rotated pose
                  // at the pivot (0, 1.5, 0).
                  if (Math.abs(t[0] + last[0]) < 1e-6f && Math.abs(t[1] + last[1]) < 1e-6f
                        && Math.abs(t[2] + last[2]) < 1e-6f) return beforeTranslate.get(n - 1);
               }
            }
         }
         return world;
      }


      /**
       * Marco ortonormal del nodo a partir de {@link #joint()}: X normalizado, Y hecho
       * perpendicular a X, Z por producto cruz con el sentido de la tercera columna
       * original, y la traslación de {@code joint}. Solo la traslación si un eje es
       * degenerado.
       */
      public Matrix4f frame() {
         final Matrix4f joint = joint();
         final Vector3f c0 = new Vector3f(joint.m00(), joint.m01(), joint.m02());
         final Vector3f c1 = new Vector3f(joint.m10(), joint.m11(), joint.m12());
         final Vector3f c2o = new Vector3f(joint.m20(), joint.m21(), joint.m22());
         // A near-zero X or Y column (squared length under 1e-20) has no usable direction.
         if (c0.lengthSquared() < 1e-20f || c1.lengthSquared() < 1e-20f)
            return new Matrix4f().translation(joint.m30(), joint.m31(), joint.m32());
         c0.normalize();
         // El segundo eje no es necesariamente perpendicular al X: se le quita su componente.
         c1.sub(new Vector3f(c0).mul(c1.dot(c0))).normalize();
         // If Y was parallel to X, removing the component leaves zero, and normalizing that gives
         // NaN.
         if (!c1.isFinite()) return new Matrix4f().translation(joint.m30(), joint.m31(), joint.m32());
         Vector3f c2 = new Vector3f(c0).cross(c1);
         // A mirrored pose makes the cross product point against the original third column.
         // Flipping X instead keeps the result a proper rotation while Z keeps the original sense.
         if (c2.dot(c2o) < 0f) {
            c0.negate();
            c2 = new Vector3f(c0).cross(c1);
         }
         // The JOML constructor takes columns, so the arguments read as X, Y, Z and the
         // translation.
         return new Matrix4f(c0.x, c0.y, c0.z, 0f, c1.x, c1.y, c1.z, 0f, c2.x, c2.y, c2.z, 0f,
               joint.m30(), joint.m31(), joint.m32(), 1f);
      }

      /**
       * Matriz del nodo en términos del marco del padre.
       */
      public Matrix4f local() {
         // The root has no parent, so its local matrix is its own frame.
         if (parent == null) return frame();
         // Both frames are orthonormal, so any scale in the poses drops out of the local matrix.
         return parent.frame().invert().mul(frame());
      }

      /**
       * Vacío si no cargó vértices en todo su subárbol.
       */
      public boolean isEmpty() {
         if (!vertices.isEmpty()) return false;
         for (final Node c : children) if (!c.isEmpty()) return false;
         return true;
      }

      /**
       * Total de nodos del subárbol, contándose.
       */
      public int countTree() {
         int n = 1;
         for (final Node c : children) n += c.countTree();
         return n;
      }
   }

   public Node root() {
      return root;
   }

   public Node current() {
      return current;
   }

   /**
    * Anuncia el origen y el nombre del próximo {@code pushPose}. Solo el nodo creado por ese
    * push los consume.
    */
   public void announce(final Object source, final String name) {
      announcedSource = source;
      announcedName = name;
   }

   /** Declara sobre el nodo actual a qué pieza del origen corresponde, si no se sabe ya. */
   public void identificarActual(final Object fuente, final String etiqueta) {
      // The root is never labeled. A node that already got a source or a name from an announcement
      // keeps it.
      if (current == root || current.source != null || current.name != null) return;
      current.source = fuente;
      current.etiqueta = etiqueta;
   }

   /** Cantidad de nodos creados, incluida la raíz. */
   public int nodeCount() {
      return created;
   }

   /**
    * Copia los hijos del nodo en un árbol nuevo, aplicando {@code a} a las matrices y a las
    * posiciones, y a las normales su inversa transpuesta, normalizadas. Uv, color, pase y
    * overlay se copian intactos, igual que los conteos de operaciones.
    */
   public static PoseTree copiaDe(final Node desde, final Matrix4f a) {
      final PoseTree t = new PoseTree();
      // Normals use the inverse transpose of a's linear part so they stay perpendicular under
      // non-uniform scale.
      final Matrix3f normal = new Matrix3f(a).invert().transpose();
      for (final Node c : desde.children)
         t.root.children.add(t.copiar(c, t.root, a, normal, desde.depth));
      // The copy always starts unprepared, even if the source tree was prepared.
      t.preparado = false;
      return t;
   }

   private Node copiar(final Node o, final Node padre, final Matrix4f a, final Matrix3f normal,
         final int corrimiento) {
      // The copy keeps the original index, so index is no longer creation order in the new tree.
      // Only created counts the copies.
      final Node n = new Node(padre, o.depth - corrimiento, o.index);
      created++;
      n.world.set(a).mul(o.world);
      if (o.dibujo != null) n.dibujo = new Matrix4f(a).mul(o.dibujo);
      n.source = o.source;
      n.name = o.name;
      n.etiqueta = o.etiqueta;
      // Translates are offsets in the node's local space and are unaffected by left-multiplying
      // with a. The poses recorded before each translate are world poses, so they are transformed.
      n.translates.addAll(o.translates);
      for (final Matrix4f m : o.beforeTranslate)
         n.beforeTranslate.add(new Matrix4f(a).mul(m));
      n.lastOpTranslate = o.lastOpTranslate;
      n.nTranslate = o.nTranslate;
      n.nMulPose = o.nMulPose;
      n.nScale = o.nScale;
      n.cerrado = o.cerrado;
      final Vector3f p = new Vector3f();
      for (final Vertex v : o.vertices) {
         final Vertex w = new Vertex();
         a.transformPosition(v.x, v.y, v.z, p);
         w.x = p.x;
         w.y = p.y;
         w.z = p.z;
         normal.transform(v.nx, v.ny, v.nz, p);
         final float l = p.length();
         // A zero-length normal is left as it is to avoid dividing by zero.
         if (l > 1e-6f) p.div(l);
         w.nx = p.x;
         w.ny = p.y;
         w.nz = p.z;
         w.u = v.u;
         w.v = v.v;
         w.argb = v.argb;
         w.pass = v.pass;
         w.overlay = v.overlay;
         n.vertices.add(w);
      }
      for (final Node c : o.children)
         n.children.add(copiar(c, n, a, normal, corrimiento));
      return n;
   }

   @Override
   public void pushPose() {
      super.pushPose();
      // The new node takes the next creation index; the root holds 0.
      final Node child = new Node(current, current.depth + 1, created++);
      child.source = announcedSource;
      child.name = announcedName;
      // The announcement is cleared so that only this push uses it.
      announcedSource = null;
      announcedName = null;
      current.children.add(child);
      stack.add(child);
      current = child;
      sync();
   }

   @Override
   public void popPose() {
      // The pose is saved before super.popPose, because afterwards last() is the parent's pose.
      current.world.set(last().pose());
      current.cerrado = true;
      super.popPose();
      // The root is never removed from the stack, so extra pops leave current on the root.
      if (stack.size() > 1) {
         stack.remove(stack.size() - 1);
         current = stack.get(stack.size() - 1);
      }
   }

   @Override
   public void translate(final float x, final float y, final float z) {
      current.nTranslate++;
      // The pose is recorded before super.translate so that it is the pose from before this
      // translate.
      current.beforeTranslate.add(new Matrix4f(last().pose()));
      current.translates.add(new float[] { x, y, z });
      super.translate(x, y, z);
      sync();
      // This is set after sync, because sync clears the flag.
      current.lastOpTranslate = true;
   }

   @Override
   public void scale(final float x, final float y, final float z) {
      current.nScale++;
      super.scale(x, y, z);
      sync();
   }

   @Override
   public void mulPose(final Quaternionf quaternion) {
      current.nMulPose++;
      super.mulPose(quaternion);
      sync();
   }

   @Override
   public void mulPose(final Matrix4f pose) {
      current.nMulPose++;
      super.mulPose(pose);
      sync();
   }

   @Override
   public void rotateAround(final Quaternionf quaternion, final float x, final float y, final float z) {
      current.nMulPose++;
      super.rotateAround(quaternion, x, y, z);
      sync();
   }

   @Override
   public void setIdentity() {
      super.setIdentity();
      sync();
   }

   private Node root = new Node(null, 0, 0);
   private Node current = root;
   private int created = 1; // la raíz es el nodo 0
   /**
    * Origen y nombre anunciados para el próximo {@code pushPose}; los consume el nodo que el
    * push crea y ningún otro.
    */
   private Object announcedSource;
   private String announcedName;
   private final List<Node> stack = new ArrayList<>();
   /**
    * Si el árbol quedó preparado; una copia arranca sin preparar.
    */
   public boolean preparado;


   public PoseTree() {
      // The stack starts with the root so that popping back to the top level has a node to return
      // to.
      stack.add(root);
   }

   /** Copia la pose vigente al nodo actual; la última operación deja de ser un translate. */
   private void sync() {
      current.world.set(last().pose());
      current.lastOpTranslate = false;
   }
}
