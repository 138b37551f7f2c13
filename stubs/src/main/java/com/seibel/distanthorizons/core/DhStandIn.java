// Stand-in for Distant Horizons itself (WelveZo test host): answers its API from the stand-in world while ModList has "distanthorizons".
package com.seibel.distanthorizons.core;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.interfaces.data.IDhApiTerrainDataRepo;
import com.seibel.distanthorizons.api.interfaces.render.IDhApiRenderProxy;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiWorldProxy;
import com.seibel.distanthorizons.api.objects.DhApiResult;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.MundoStandIn;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The stand-in's DH holds LOD data of every column within {@link #RADIO} blocks of the player, read from the world
 * (chunks that exist, else what generation would make, without generating them). Its columns are 1 block wide up
 * to 64 blocks from the player and double in width at every doubling of the distance (2 up to 128, 4 up to 256...,
 * at most 64).
 */
public final class DhStandIn {
    /** Its LOD render distance in blocks. */
    public static final int RADIO = 1024;

    private static Nivel nivel;
    private static final Map<BlockState, Bloque> BLOQUES = new IdentityHashMap<>();

    private DhStandIn() {
    }

    private static boolean activo() {
        return net.neoforged.fml.ModList.get().isLoaded("distanthorizons") && Minecraft.getInstance().level != null
                && Minecraft.getInstance().player != null;
    }

    /** Detail level (log2 of the column width) of the data at that distance from the player. */
    static int detalle(double distancia) {
        int d = 0;
        while (d < 6 && distancia >= 64 << d) {
            d++;
        }
        return d;
    }

    public static final class Mundo implements IDhApiWorldProxy {
        @Override
        public boolean worldLoaded() {
            return activo();
        }

        @Override
        public IDhApiLevelWrapper getSinglePlayerLevel() {
            if (!activo()) {
                return null;
            }
            ClientLevel l = Minecraft.getInstance().level;
            if (nivel == null || nivel.level != l) {
                nivel = new Nivel(l);
            }
            return nivel;
        }
    }

    private record Nivel(ClientLevel level) implements IDhApiLevelWrapper {
        @Override
        public Object getWrappedMcObject() {
            return level;
        }
    }

    private record Bloque(BlockState estado) implements IDhApiBlockStateWrapper {
        @Override
        public Object getWrappedMcObject() {
            return estado;
        }

        @Override
        public boolean isAir() {
            return estado.isAir();
        }

        @Override
        public boolean isLiquid() {
            return !estado.getFluidState().isEmpty();
        }
    }

    public static final class Terreno implements IDhApiTerrainDataRepo {
        @Override
        public DhApiResult<DhApiTerrainDataPoint[][][]> getAllTerrainDataAtDetailLevelAndPos(IDhApiLevelWrapper w,
                byte detailLevel, int posX, int posZ) {
            Minecraft mc = Minecraft.getInstance();
            if (!activo() || !(w instanceof Nivel n) || n.level != mc.level) {
                return DhApiResult.createFail("level not loaded");
            }
            if (detailLevel < 0 || detailLevel > 20) {
                return DhApiResult.createFail("detail level out of range: " + detailLevel);
            }
            int lado = 1 << detailLevel;
            int x0 = posX << detailLevel, z0 = posZ << detailLevel;
            double px = mc.player.getX(), pz = mc.player.getZ();
            int ancho = 1 << Math.min(detailLevel, detalle(Math.hypot(x0 + lado / 2.0 - px, z0 + lado / 2.0 - pz)));
            int cuantas = lado / ancho;
            DhApiTerrainDataPoint[][][] out = new DhApiTerrainDataPoint[cuantas][cuantas][];
            MundoStandIn mundo = n.level.mundo();
            for (int i = 0; i < cuantas; i++) {
                for (int j = 0; j < cuantas; j++) {
                    int x = x0 + i * ancho + ancho / 2, z = z0 + j * ancho + ancho / 2;
                    out[i][j] = Math.hypot(x - px, z - pz) > RADIO ? new DhApiTerrainDataPoint[0]
                            : columna(mundo, x, z, n.level.getMinBuildHeight());
                }
            }
            return DhApiResult.createSuccess(out);
        }

        /** The column's runs of equal non-air blocks, top down, sampled at the block column (x, z). */
        private static DhApiTerrainDataPoint[] columna(MundoStandIn mundo, int x, int z, int minY) {
            List<DhApiTerrainDataPoint> puntos = new ArrayList<>();
            int y = mundo.alturaSinGenerar(x, z) - 1;
            while (y >= minY) {
                BlockState b = mundo.bloqueSinGenerar(x, y, z);
                int arriba = y + 1;
                while (y > minY && mundo.bloqueSinGenerar(x, y - 1, z) == b) {
                    y--;
                }
                if (!b.isAir()) {
                    puntos.add(new DhApiTerrainDataPoint(y, arriba, BLOQUES.computeIfAbsent(b, Bloque::new)));
                }
                y--;
            }
            return puntos.toArray(new DhApiTerrainDataPoint[0]);
        }
    }

    public static final class Render implements IDhApiRenderProxy {
        /** One chunk inside the game's render distance, so DH's terrain meets the game's. */
        @Override
        public float getNearClipPlaneDistanceInBlocks(float partialTicks) {
            return activo() ? (Minecraft.getInstance().options.getEffectiveRenderDistance() - 1) * 16f : 0f;
        }
    }
}
