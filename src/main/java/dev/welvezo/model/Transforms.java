package dev.welvezo.model;

import org.joml.Matrix4f;

/**
 * Matriz → TRS del hueso, para la matriz local del exportador: T·Rz·Ry·Rx·S.
 *
 * <p>Un espejo (determinante negativo) no cabe en una rotación: queda en {@code xScale < 0} con una
 * rotación propia. CaptureExtractor toma toda escala ≤ 1e-6 como degenerada, así que un hueso base
 * en espejo vuelve a {@code node.local()}; en las pistas el signo se conserva.
 */
public final class Transforms {
    private Transforms() {}

    /** Matrices de los frames de la pila (ortonormales); mismo resultado que {@link #decomposeAfin}. */
    public static void decompose(Matrix4f m, Bone out, float pixelsPerMeter) {
        decomposeAfin(m, out, pixelsPerMeter);
    }

    /**
     * Descompone una afín cualquiera. Los ejes salen por Gram-Schmidt desde Y (Y exacto, Z sin la
     * parte en Y, X = Y×Z), así que la cizalla se descarta y el espejo cae en X. Un eje aplastado
     * sale con escala ~0 y una rotación completada con los otros dos; un valor no finito deja NaN.
     */
    public static void decomposeAfin(Matrix4f m, Bone out, float pixelsPerMeter) {
        out.x = m.m30() * pixelsPerMeter;
        out.y = m.m31() * pixelsPerMeter;
        out.z = m.m32() * pixelsPerMeter;
        double[] c0 = {m.m00(), m.m01(), m.m02()};
        double[] c1 = {m.m10(), m.m11(), m.m12()};
        double[] c2 = {m.m20(), m.m21(), m.m22()};
        double tol = 1e-9 * Math.max(largo(c0), Math.max(largo(c1), largo(c2)));
        double[] y = largo(c1) > tol ? c1 : cruz(c2, c0);
        if (!(largo(y) > tol * tol)) y = perpendicular(largo(c2) > tol ? c2 : c0);
        y = unitario(y);
        double[] z = menos(c2, y, punto(y, c2));
        if (!(largo(z) > tol)) z = cruz(c0, y);
        if (!(largo(z) > tol * tol)) z = perpendicular(y);
        z = unitario(z);
        double[] x = cruz(y, z);
        out.xScale = (float) punto(x, c0);
        out.yScale = (float) punto(y, c1);
        out.zScale = (float) punto(z, c2);
        // R = [x y z] = Rz(c)·Ry(b)·Rx(a): b y c salen de la columna X; a se despeja de
        // Rz(c)ᵀ·R con las columnas Y y Z, así sigue bien con b cerca de ±90° (bloqueo: c = 0)
        double cb = Math.hypot(x[0], x[1]);
        double b = Math.atan2(-x[2], cb);
        double c = cb > 1e-6 ? Math.atan2(x[1], x[0]) : 0d;
        double sc = Math.sin(c), cc = Math.cos(c);
        double a = Math.atan2(sc * z[0] - cc * z[1], cc * y[1] - sc * y[0]);
        out.xRot = (float) a;
        out.yRot = (float) b;
        out.zRot = (float) c;
        if (!Double.isFinite(tol)) {
            out.xRot = out.yRot = out.zRot = Float.NaN;
        }
    }

    /**
     * Si la parte 3×3 no sirve para invertir: no finita, aplastada o casi singular en proporción a
     * su tamaño. La traslación no cuenta.
     */
    public static boolean malCondicionada(Matrix4f m) {
        double d = Math.abs(m.determinant3x3());
        double n = Math.max(Math.hypot(m.m00(), Math.hypot(m.m01(), m.m02())),
                Math.max(Math.hypot(m.m10(), Math.hypot(m.m11(), m.m12())),
                        Math.hypot(m.m20(), Math.hypot(m.m21(), m.m22()))));
        // la comparación negada también atrapa NaN
        return !(d > 1e-12) || !(d / (n * n * n) > 1e-4);
    }

    private static double largo(double[] v) {
        return Math.sqrt(punto(v, v));
    }

    private static double punto(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double[] cruz(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static double[] menos(double[] a, double[] b, double k) {
        return new double[] {a[0] - k * b[0], a[1] - k * b[1], a[2] - k * b[2]};
    }

    private static double[] unitario(double[] v) {
        double l = largo(v);
        return new double[] {v[0] / l, v[1] / l, v[2] / l};
    }

    /** Un vector perpendicular a v (o el eje Y si v es nulo). */
    private static double[] perpendicular(double[] v) {
        if (!(largo(v) > 0)) return new double[] {0, 1, 0};
        return cruz(Math.abs(v[0]) < 0.9 * largo(v) ? new double[] {1, 0, 0} : new double[] {0, 1, 0}, v);
    }
}
