package dev.welvezo.export;

import java.util.ArrayList;
import java.util.List;

import org.joml.Quaternionf;

/**
 * Adelgaza una pista manteniendo VARIOS canales a la vez: el momento se borra
 * SOLO si TODOS los canales se ajustan sin seña (el canal peor manda).
 */
public final class KeyReducer {

    private KeyReducer() {}

    /**
     * Para canales escalonados: se CONSERVAN SOLO los momentos donde algún canal
     * CAMBIA de valor respecto al último conservado (quitando repetidos
     * consecutivos), más el primero y el último. Las rachas constantes
     * desaparecen enteras, y los valores conservados son los del registro.
     */
    public static int[] reduceStep(float[] times, float[] values, int comps, float tol) {
        int n = times.length;
        List<Integer> keep = new ArrayList<>();
        if (n == 0) return new int[0];
        keep.add(0);
        int last = 0;
        for (int i = 1; i < n; i++) {
            float err = 0f;
            for (int c = 0; c < comps; c++) {
                // The error is the largest difference in any single component, so one channel
                // alone can keep a moment.
                err = Math.max(err, Math.abs(values[i * comps + c] - values[last * comps + c]));
            }
            if (err > tol) {
                keep.add(i);
                last = i;
            }
        }
        // The final moment is always returned, even inside a constant run, so the track keeps its
        // full length.
        if (last != n - 1) keep.add(n - 1);
        int[] out = new int[keep.size()];
        for (int i = 0; i < out.length; i++) out[i] = keep.get(i);
        return out;
    }

    /**
     * Ramer-Douglas-Peucker iterativo: conserva el momento que más se aparta de la
     * interpolación lineal entre sus vecinos conservados hasta que todos quedan
     * dentro de {@code tol}.
     */
    public static int[] reduce(float[] times, float[] values, int comps, float tol) {
        int n = times.length;
        // With two moments or fewer there is no interior to drop, so every index comes back in
        // order.
        if (n <= 2) {
            int[] all = new int[n];
            for (int i = 0; i < n; i++) all[i] = i;
            return all;
        }
        boolean[] keep = new boolean[n];
        keep[0] = true;
        keep[n - 1] = true;
        List<int[]> stack = new ArrayList<>();
        stack.add(new int[]{0, n - 1});
        while (!stack.isEmpty()) {
            int[] seg = stack.remove(stack.size() - 1);
            int a = seg[0];
            int b = seg[1];
            // A segment with no moment strictly between its ends has nothing to test.
            if (b - a < 2) continue;

            // This starts at -1 so any interior moment, even one with zero error, becomes the
            // candidate.
            float worst = -1f;
            int worstIdx = -1;
            float span = times[b] - times[a];
            for (int i = a + 1; i < b; i++) {
                // Moments with equal times give no span, so they are measured against the start
                // value.
                float u = span <= 0f ? 0f : (times[i] - times[a]) / span;
                float err = 0f;
                for (int c = 0; c < comps; c++) {
                    float va = values[a * comps + c];
                    float vb = values[b * comps + c];
                    float interp = va + (vb - va) * u;
                    err = Math.max(err, Math.abs(values[i * comps + c] - interp));
                }
                if (err > worst) {
                    worst = err;
                    worstIdx = i;
                }
            }
            // The test is strict, so with tol 0 any nonzero deviation still keeps the moment.
            if (worst > tol) {
                keep[worstIdx] = true;
                stack.add(new int[]{a, worstIdx});
                stack.add(new int[]{worstIdx, b});
            }
        }

        int count = 0;
        for (boolean k : keep) if (k) count++;
        int[] out = new int[count];
        int j = 0;
        for (int i = 0; i < n; i++) if (keep[i]) out[j++] = i;
        return out;
    }

    /**
     * Adelgaza una pista de rotación (4 flotantes por momento: qx,qy,qz,qw) por la
     * distancia angular: se conserva un momento si SLERP entre sus vecinos
     * conservados se desvía más de {@code tolRad} radianes en algún instante.
     */
    public static int[] reduceQuat(float[] times, float[] q, float tolRad) {
        int n = times.length;
        // With tolerance 0 this just returns every index.
        if (n <= 2) return reduce(times, q, 4, 0f);
        boolean[] keep = new boolean[n];
        keep[0] = true;
        keep[n - 1] = true;
        List<int[]> stack = new ArrayList<>();
        stack.add(new int[]{0, n - 1});
        // These objects are reused for every sample. slerp writes into tmp, so qa and qb keep
        // their values.
        Quaternionf qa = new Quaternionf();
        Quaternionf qb = new Quaternionf();
        Quaternionf qi = new Quaternionf();
        Quaternionf tmp = new Quaternionf();
        while (!stack.isEmpty()) {
            int[] seg = stack.remove(stack.size() - 1);
            int a = seg[0];
            int b = seg[1];
            if (b - a < 2) continue;
            qa.set(q[a * 4], q[a * 4 + 1], q[a * 4 + 2], q[a * 4 + 3]);
            qb.set(q[b * 4], q[b * 4 + 1], q[b * 4 + 2], q[b * 4 + 3]);
            // Segmentos casi opuestos se parten por la mitad a la fuerza.
            float dot = Math.abs(qa.dot(qb));
            boolean tooWide = dot < 0.0038f; // ~180°
            float worst = -1f;
            int worstIdx = -1;
            float span = times[b] - times[a];
            for (int i = a + 1; i < b; i++) {
                float u = span <= 0f ? 0f : (times[i] - times[a]) / span;
                qa.slerp(qb, u, tmp);
                qi.set(q[i * 4], q[i * 4 + 1], q[i * 4 + 2], q[i * 4 + 3]);
                // The absolute value treats q and -q as the same rotation. Clamping to 1 keeps
                // acos from returning NaN after rounding. For example, |dot| = cos(0.05) gives an
                // error of 0.1 rad.
                float d = Math.min(1f, Math.abs(tmp.dot(qi)));
                float err = 2f * (float) Math.acos(d);
                // También se mide la desviación del lerp normalizado (NLERP) de
                // las componentes crudas; manda el mayor de los dos errores.
                float nx = q[a * 4] + (q[b * 4] - q[a * 4]) * u;
                float ny = q[a * 4 + 1] + (q[b * 4 + 1] - q[a * 4 + 1]) * u;
                float nz = q[a * 4 + 2] + (q[b * 4 + 2] - q[a * 4 + 2]) * u;
                float nw = q[a * 4 + 3] + (q[b * 4 + 3] - q[a * 4 + 3]) * u;
                float largo = (float) Math.sqrt(nx * nx + ny * ny + nz * nz + nw * nw);
                if (largo > 1e-6f) {
                    float dn = Math.min(1f, Math.abs((nx * qi.x + ny * qi.y + nz * qi.z + nw * qi.w) / largo));
                    err = Math.max(err, 2f * (float) Math.acos(dn));
                } else {
                    // An interpolation that collapses to near zero length has no direction, so it
                    // counts as the largest possible error.
                    err = (float) Math.PI;
                }
                if (err > worst) {
                    worst = err;
                    worstIdx = i;
                }
            }
            if (tooWide && worstIdx < 0) worstIdx = (a + b) / 2;
            if (worst > tolRad || tooWide) {
                // (a+b)/2 is always strictly inside the segment here, because b - a >= 2.
                if (tooWide) worstIdx = (a + b) / 2;
                keep[worstIdx] = true;
                stack.add(new int[]{a, worstIdx});
                stack.add(new int[]{worstIdx, b});
            }
        }
        int count = 0;
        for (boolean k : keep) if (k) count++;
        int[] out = new int[count];
        int j = 0;
        for (int i = 0; i < n; i++) if (keep[i]) out[j++] = i;
        return out;
    }

    /** Copia los valores de los momentos conservados. */
    public static float[] pick(float[] values, int comps, int[] idx) {
        float[] out = new float[idx.length * comps];
        for (int i = 0; i < idx.length; i++) {
            System.arraycopy(values, idx[i] * comps, out, i * comps, comps);
        }
        return out;
    }

    /** Verdadero si TODOS los MOMENTOS coinciden con el primero dentro de {@code tol}. */
    public static boolean constant(float[] values, int comps, float tol) {
        // Every component is checked against the same component of the first moment. Empty or
        // single-moment input is constant.
        for (int i = comps; i < values.length; i++) {
            if (Math.abs(values[i] - values[i % comps]) > tol) return false;
        }
        return true;
    }
}
