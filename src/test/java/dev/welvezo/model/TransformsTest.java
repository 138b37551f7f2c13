/*
 * Checks how Transforms splits an affine 4×4 matrix into a Bone's translation, Euler angles and
 * scale. Each bone is rebuilt in T·Rz·Ry·Rx·S order and compared with the source matrix entry by
 * entry, within 1e-5. The cases cover gimbal lock, a two-axis flip that is really a rotation, a
 * mirror, and a flattened axis. malCondicionada is then checked to look only at the 3x3 part.
 */
package dev.welvezo.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class TransformsTest {

    /** La matriz local de GlbExporter (privada allí): T·Rz·Ry·Rx·S. */
    private static Matrix4f local(Bone b) {
        // This product order must match the exporter's, or a correct decomposition would rebuild a
        // different matrix.
        return new Matrix4f().translate(b.x, b.y, b.z).rotateZ(b.zRot).rotateY(b.yRot).rotateX(b.xRot)
                .scale(b.xScale, b.yScale, b.zScale);
    }

    private static void igual(Matrix4f esperada, Matrix4f m) {
        // JOML's get takes (column, row), so c and r walk all sixteen entries.
        for (int c = 0; c < 4; c++) for (int r = 0; r < 4; r++)
            assertEquals(esperada.get(c, r), m.get(c, r), 1e-5f, "m" + c + r + " de " + m);
    }

    private static Bone desarmar(Matrix4f m) {
        Bone b = new Bone("b");
        // A factor of 1 leaves the translation in matrix units.
        Transforms.decomposeAfin(m, b, 1f);
        return b;
    }

    @Test
    void descomponerYRearmarDaLaMismaMatriz() {
        Matrix4f m = new Matrix4f().translate(1.5f, -2f, 0.25f).rotateZ(0.7f).rotateY(-0.4f).rotateX(1.2f)
                .scale(2f, 0.5f, 3f);
        Bone b = new Bone("b");
        // The factor 16 multiplies only the translation, for example 1.5 becomes 24. That is why
        // the expected matrix keeps m's rotation and scale with a scaled translation.
        Transforms.decompose(m, b, 16f);
        igual(new Matrix4f(m).setTranslation(1.5f * 16, -2f * 16, 0.25f * 16), local(b));
        // bloqueo de cardán: Y a ±90°
        for (float y : new float[] {(float) Math.PI / 2, (float) -Math.PI / 2}) {
            Matrix4f g = new Matrix4f().rotateZ(0.3f).rotateY(y).rotateX(0.9f).scale(1.5f);
            // At Y = ±90° the X and Z turns act about the same axis, so the angles are not unique;
            // only the rebuilt matrix is compared.
            igual(g, local(desarmar(g)));
        }
        // el giro de los LivingEntityRenderer (-1, -1, 1) es una rotación, no un espejo
        Bone giro = desarmar(new Matrix4f().scale(-1f, -1f, 1f));
        assertTrue(Math.min(giro.xScale, Math.min(giro.yScale, giro.zScale)) > 0.99f);
    }

    @Test
    void espejoYAplastadoSonDegeneradosParaCaptureExtractor() {
        // A negative determinant cannot come from a rotation alone, so one scale must be negative.
        // The test expects it on x even though z was negated, and the rebuilt matrix still
        // matches.
        Matrix4f espejo = new Matrix4f().translate(0f, 1f, 0f).rotateY(0.5f).scale(1f, 2f, -1f);
        Bone b = desarmar(espejo);
        igual(espejo, local(b));
        assertTrue(b.xScale < 0f && b.yScale > 0f && b.zScale > 0f);
        // A zero Y scale makes the matrix singular; the angles must still come out finite.
        Bone aplastado = desarmar(new Matrix4f().rotateX(0.4f).scale(1f, 0f, 1f));
        assertTrue(Float.isFinite(aplastado.xRot));
        // In both cases the smallest scale is at most 1e-6.
        for (Bone d : new Bone[] {b, aplastado})
            assertFalse(Math.min(d.xScale, Math.min(d.yScale, d.zScale)) > 1e-6f);
    }

    @Test
    void malCondicionadaMiraSoloLaParte3x3() {
        // A large translation does not count, and a uniform 0.05 scale is well within range.
        assertFalse(Transforms.malCondicionada(new Matrix4f().translate(1e6f, 0f, 0f).rotateZ(1f).scale(0.05f)));
        assertFalse(Transforms.malCondicionada(new Matrix4f().scale(1f, 0.01f, -1f)));
        // A zero axis, an axis of 1e-7, a NaN entry and a near-singular sheared matrix are each
        // flagged.
        assertTrue(Transforms.malCondicionada(new Matrix4f().rotateY(1f).scale(1f, 0f, 1f)));
        assertTrue(Transforms.malCondicionada(new Matrix4f().scale(1f, 1e-7f, 1f)));
        assertTrue(Transforms.malCondicionada(new Matrix4f().m11(Float.NaN)));
        assertTrue(Transforms.malCondicionada(new Matrix4f().m10(1f).m11(1e-7f)));
    }
}
