package dev.welvezo.zona;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Clasifica dónde está el sujeto (superficie, bajo el agua, en el aire, en
 * una cueva…) mirando las columnas de bloques alrededor de sus ojos.
 */
public final class ZonaDetector {

    public enum Zona {
        SUPERFICIE("superficie"),
        SUBMARINO("bajo el agua"),
        CIELO("en el cielo"),
        CUEVA("cueva"),
        CUEVA_PROFUNDA("cueva profunda"),
        INFIERNO("nether"),
        END("end"),
        OTRA_DIMENSION("otra dimension");

        public final String nombre;

        Zona(String nombre) {
            this.nombre = nombre;
        }
    }

    /**
     * @param suelo       Y del suelo en la columna de los ojos (primer bloque libre)
     * @param profundidad bloques de suelo por encima de los ojos (negativo = por debajo)
     * @param techo       bloques libres sobre los ojos hasta el primer bloque; -1 = cielo abierto
     * @param apertura    columnas (de 9, la de los ojos y 8 alrededor) con cielo abierto sobre los ojos
     */
    public record Lectura(Zona zona, int suelo, int profundidad, int techo, int apertura) {
    }

    /** Distancia (bloques) de las 8 columnas que se miran alrededor. */
    private static final int PASO = 4;
    /** Más de esto de suelo encima de los ojos ya es cueva profunda. */
    private static final int HONDO = 32;
    /** Ojos a más de esto sobre el suelo: en el cielo. */
    private static final int ALTO = 24;

    private ZonaDetector() {
    }

    public static Lectura leer(ClientLevel level, Vec3 ojo) {
        BlockPos p = BlockPos.containing(ojo);
        int suelo = suelo(level, p.getX(), p.getZ());
        int profundidad = suelo - p.getY();
        int techo = -1;
        for (int y = p.getY() + 1; profundidad > 0 && y < suelo; y++)
            if (!level.getBlockState(new BlockPos(p.getX(), y, p.getZ())).isAir()) { techo = y - p.getY() - 1; break; }
        int apertura = 0;
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                if (suelo(level, p.getX() + dx * PASO, p.getZ() + dz * PASO) <= p.getY()) apertura++;
        Zona z;
        if (level.dimension().equals(Level.NETHER)) z = Zona.INFIERNO;
        else if (level.dimension().equals(Level.END)) z = Zona.END;
        else if (!level.dimension().equals(Level.OVERWORLD)) z = Zona.OTRA_DIMENSION;
        else if (!level.getFluidState(p).isEmpty()) z = Zona.SUBMARINO;
        // Con techo y casi sin cielo alrededor es cueva; un alero suelto no alcanza.
        else if (techo >= 0 && apertura <= 2) z = profundidad > HONDO ? Zona.CUEVA_PROFUNDA : Zona.CUEVA;
        else if (-profundidad > ALTO) z = Zona.CIELO;
        else z = Zona.SUPERFICIE;
        return new Lectura(z, suelo, profundidad, techo, apertura);
    }

    /** Y del suelo en la columna: el primer bloque libre sobre el más alto. */
    public static int suelo(ClientLevel level, int x, int z) {
        return level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
    }
}
