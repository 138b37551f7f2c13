// Stand-in for net.minecraft.client.model.geom.ModelPart (WelveZo test host): a posed model part with box cubes and named children, drawn through a PoseStack.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ModelPart {
    /** Pivot in pixels (1/16 block) and rotations in radians, relative to the parent. */
    public float x, y, z;
    public float xRot, yRot, zRot;
    public float xScale = 1f, yScale = 1f, zScale = 1f;
    public boolean visible = true;
    private final List<Cube> cubes;
    public final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    /** Stand-in builder: a part with pivot (x, y, z), its cubes and no children yet. */
    public static ModelPart pieza(float x, float y, float z, Cube... cubos) {
        ModelPart p = new ModelPart(List.of(cubos), new LinkedHashMap<>());
        p.setPos(x, y, z);
        return p;
    }

    /** Stand-in builder: adds a named child and returns this part. */
    public ModelPart hijo(String nombre, ModelPart hijo) {
        children.put(nombre, hijo);
        return this;
    }

    public ModelPart getChild(String nombre) {
        ModelPart p = children.get(nombre);
        if (p == null) throw new NoSuchElementException("Can't find part " + nombre);
        return p;
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRotation(float xRot, float yRot, float zRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    /** Moves to the pivot, rotates Z then Y then X, and scales. */
    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16f, y / 16f, z / 16f);
        if (xRot != 0f || yRot != 0f || zRot != 0f) pose.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1f || yScale != 1f || zScale != 1f) pose.scale(xScale, yScale, zScale);
    }

    public void render(PoseStack pose, VertexConsumer buffer, int light, int overlay) {
        render(pose, buffer, light, overlay, -1);
    }

    /** Draws the cubes in this part's pose, then the children, each inside its own push/pop. */
    public void render(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        if (!visible || cubes.isEmpty() && children.isEmpty()) return;
        pose.pushPose();
        translateAndRotate(pose);
        for (Cube c : cubes) c.compile(pose.last(), buffer, light, overlay, color);
        for (ModelPart hijo : children.values()) hijo.render(pose, buffer, light, overlay, color);
        pose.popPose();
    }

    /** A box in pixels with the standard box texture layout: six quads, uv normalized by the texture size. */
    public static final class Cube {
        /** Per face: 4 corners x (x, y, z, u, v). */
        private final float[][] caras = new float[6][20];
        private final float[][] normales = new float[6][3];
        public final float minX, minY, minZ, maxX, maxY, maxZ;

        /**
         * Box from (x, y, z) with size (w, h, d), grown by {@code grow} on every side. The texture rectangle
         * starting at (texU, texV) holds: top and bottom on the first row, then the right side, front, left
         * side and back. {@code mirror} swaps left and right.
         */
        public Cube(int texU, int texV, float x, float y, float z, float w, float h, float d, float grow,
                boolean mirror, float texW, float texH) {
            minX = x - grow;
            minY = y - grow;
            minZ = z - grow;
            maxX = x + w + grow;
            maxY = y + h + grow;
            maxZ = z + d + grow;
            float u = texU, v = texV;
            // Each face: origin corner, the axis u runs along, the axis v runs along, normal, uv rectangle.
            // Seen from outside, u runs to the viewer's right and v down, so corners go counter-clockwise.
            cara(0, minX, minY, maxZ, 1, 0, 0, 0, 0, -1, 0, -1, 0, u + d, v, w, d, mirror);           // top (-Y)
            cara(1, minX, maxY, minZ, 1, 0, 0, 0, 0, 1, 0, 1, 0, u + d + w, v, w, d, mirror);         // bottom (+Y)
            float uDer = mirror ? u + d + w : u, uIzq = mirror ? u : u + d + w;
            cara(2, minX, minY, maxZ, 0, 0, -1, 0, 1, 0, -1, 0, 0, uDer, v + d, d, h, mirror);        // right (-X)
            cara(3, minX, minY, minZ, 1, 0, 0, 0, 1, 0, 0, 0, -1, u + d, v + d, w, h, mirror);        // front (-Z)
            cara(4, maxX, minY, minZ, 0, 0, 1, 0, 1, 0, 1, 0, 0, uIzq, v + d, d, h, mirror);          // left (+X)
            cara(5, maxX, minY, maxZ, -1, 0, 0, 0, 1, 0, 0, 0, 1, u + 2 * d + w, v + d, w, h, mirror); // back (+Z)
            for (float[] c : caras)
                for (int i = 0; i < 4; i++) {
                    c[i * 5 + 3] /= texW;
                    c[i * 5 + 4] /= texH;
                }
        }

        private void cara(int i, float ox, float oy, float oz, int ux, int uy, int uz, int vx, int vy, int vz,
                float nx, float ny, float nz, float u0, float v0, float du, float dv, boolean mirror) {
            float largoU = Math.abs(ux * (maxX - minX) + uy * (maxY - minY) + uz * (maxZ - minZ));
            float largoV = Math.abs(vx * (maxX - minX) + vy * (maxY - minY) + vz * (maxZ - minZ));
            float[][] esquinas = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
            for (int k = 0; k < 4; k++) {
                float a = esquinas[k][0], b = esquinas[k][1];
                float[] c = caras[i];
                c[k * 5] = ox + ux * a * largoU + vx * b * largoV;
                c[k * 5 + 1] = oy + uy * a * largoU + vy * b * largoV;
                c[k * 5 + 2] = oz + uz * a * largoU + vz * b * largoV;
                c[k * 5 + 3] = u0 + (mirror ? 1 - a : a) * du;
                c[k * 5 + 4] = v0 + b * dv;
            }
            normales[i][0] = nx;
            normales[i][1] = ny;
            normales[i][2] = nz;
        }

        /** Draws the six faces: positions through the pose matrix, normals through its normal matrix. */
        public void compile(PoseStack.Pose pose, VertexConsumer buffer, int light, int overlay, int color) {
            Vector3f p = new Vector3f();
            Vector3f n = new Vector3f();
            for (int i = 0; i < 6; i++) {
                pose.transformNormal(normales[i][0], normales[i][1], normales[i][2], n);
                float[] c = caras[i];
                for (int k = 0; k < 4; k++) {
                    pose.pose().transformPosition(c[k * 5] / 16f, c[k * 5 + 1] / 16f, c[k * 5 + 2] / 16f, p);
                    buffer.addVertex(p.x, p.y, p.z, color, c[k * 5 + 3], c[k * 5 + 4], overlay, light, n.x, n.y, n.z);
                }
            }
        }
    }
}
