package dev.welvezo.model;

/** Grupo de caras de cuatro vértices en espacio del hueso, con un material de la pieza. */
public class Cube {
    public final Face[] faces;
    /** Índice en {@link MobModel.Piece#materials}. */
    public int material;
    public float minX, minY, minZ, maxX, maxY, maxZ;

    /** Reserva una cara en cada posición. */
    public Cube(int faceCount) {
        faces = new Face[faceCount];
        for (int i = 0; i < faceCount; i++) faces[i] = new Face();
    }

    public static class Face {
        /** Cuatro esquinas × xyz. */
        public final float[] pos = new float[12];
        public final float[] uv = new float[8];
        /** ARGB por esquina. */
        public final int[] color = new int[4];
        public float nx, ny, nz;
    }
}
