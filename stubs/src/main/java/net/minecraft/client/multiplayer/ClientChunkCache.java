// Stand-in for Minecraft's ClientChunkCache (WelveZo test host): which chunks the client has loaded (a square of render-distance radius around the player).
package net.minecraft.client.multiplayer;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.MundoStandIn;

public class ClientChunkCache {
    private final MundoStandIn mundo;
    /** ChunkPos.asLong keys; replaced whole, so readers on other threads see a complete set. */
    private volatile Set<Long> cargados = Set.of();
    private int centroX = Integer.MIN_VALUE, centroZ, radio = -1;

    ClientChunkCache(MundoStandIn mundo) {
        this.mundo = mundo;
    }

    public int getLoadedChunksCount() {
        return cargados.size();
    }

    public boolean estaCargado(int cx, int cz) {
        return cargados.contains(ChunkPos.asLong(cx, cz));
    }

    /** Loads (generating them if new) the chunks within radio chunks of (cx, cz); the rest are no longer loaded. */
    void cargarAlrededor(int cx, int cz, int radio) {
        if (cx == centroX && cz == centroZ && radio == this.radio) {
            return;
        }
        Set<Long> nuevos = new HashSet<>();
        for (int x = cx - radio; x <= cx + radio; x++) {
            for (int z = cz - radio; z <= cz + radio; z++) {
                mundo.chunk(x, z);
                nuevos.add(ChunkPos.asLong(x, z));
            }
        }
        cargados = nuevos;
        centroX = cx;
        centroZ = cz;
        this.radio = radio;
    }
}
