package dev.welvezo.world;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.interfaces.data.IDhApiTerrainDataRepo;
import com.seibel.distanthorizons.api.interfaces.render.IDhApiRenderProxy;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiWorldProxy;
import com.seibel.distanthorizons.api.objects.DhApiResult;
import com.seibel.distanthorizons.api.objects.data.DhApiTerrainDataPoint;

import dev.welvezo.WelveZo;
import dev.welvezo.mapa.OpcionesGrabacion;
import dev.welvezo.mapa.SeccionDh;
import dev.welvezo.mapa.Seleccion;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/**
 * Puente con Distant Horizons, por su API publica. Solo se llama con DH cargado
 * ({@link WorldRecorder#dhInstalado()}).
 *
 * A DH se le piden secciones de 64 bloques (nivel de detalle 6); cada una vuelve con columnas del
 * ancho que DH tiene ahi: de a un bloque cerca del jugador, mas anchas lejos.
 */
public final class DhLodPuente {
    private static final byte NIVEL_SECCION = 6;
    private static final int LADO = 1 << NIVEL_SECCION;
    /** Costados en el orden este, oeste, sur, norte, con su sombra (como la del juego). */
    private static final int[] DX = {1, -1, 0, 0};
    private static final int[] DZ = {0, 0, 1, -1};
    private static final float[] SOMBRA = {0.6f, 0.6f, 0.8f, 0.8f};
    /** Alfa de las caras de agua. */
    private static final int ALFA_AGUA = 0xB0;

    /** Nivel de DH sobre el que quedo armada la captura; null = sin armar. */
    private static IDhApiLevelWrapper armada;

    private DhLodPuente() {}

    /** Al entrar a un mundo: suelta el nivel anterior y vuelve a armar, salvo que DH este apagado del todo. */
    public static void armarAlEntrar() {
        armada = null;
        if (OpcionesGrabacion.dhApagadoDelTodo()) {
            WelveZo.LOG.info("DH: apagado en las opciones de grabacion, no se arma el puente");
            return;
        }
        // DH carga su mundo un poco despues de entrar; si todavia no esta, se arma al empezar la toma.
        if (!armar()) WelveZo.LOG.info("DH: todavia sin mundo cargado; el puente se arma al empezar la toma");
    }

    /** Si la captura esta armada sobre el nivel donde esta el jugador. */
    public static boolean yaArmada() {
        IDhApiWorldProxy mundo = DhApi.Delayed.worldProxy;
        return armada != null && mundo != null && mundo.worldLoaded() && mundo.getSinglePlayerLevel() == armada;
    }

    /** Arma la captura sobre el nivel actual de DH. Falso si DH todavia no tiene mundo. */
    public static boolean armar() {
        IDhApiWorldProxy mundo = DhApi.Delayed.worldProxy;
        if (mundo == null || DhApi.Delayed.terrainRepo == null || !mundo.worldLoaded()) return false;
        armada = mundo.getSinglePlayerLevel();
        if (armada != null) WelveZo.LOG.info("DH: puente armado");
        return armada != null;
    }

    /** Distancia en bloques desde la que DH dibuja; 0 o menos si no se sabe. */
    public static int planoCercano(float partialTick) {
        IDhApiRenderProxy r = DhApi.Delayed.renderProxy;
        return r == null ? -1 : (int) r.getNearClipPlaneDistanceInBlocks(partialTick);
    }

    /** Las secciones que DH tiene dentro del horizonte alrededor del jugador, para el mapa. */
    public static List<SeccionDh> areasDh() {
        Minecraft mc = Minecraft.getInstance();
        IDhApiWorldProxy mundo = DhApi.Delayed.worldProxy;
        if (mc.player == null || mundo == null) return List.of();
        return new ArrayList<>(leer(mundo.getSinglePlayerLevel(), mc.player.getBlockX(), mc.player.getBlockZ()).keySet());
    }

    /**
     * Vuelca a la sesion el terreno que DH dibujaba: las secciones que elige el mapa
     * ({@link SeccionDh#efectivas}), sin lo que queda mas aca del plano cercano de DH ni afuera de la
     * zona. Cada seccion da un tile opaco y uno de agua; los que caen dentro de
     * {@code dhRadioTextura} llevan la textura de los bloques (atlas en {@code s.atlasDh}).
     * Devuelve cuantos tiles agrego.
     */
    public static int volcar(WorldRecorder.Session s, int minY, BlockPos centro) {
        if (OpcionesGrabacion.dhApagadoDelTodo() || armada == null) return 0;
        long t0 = System.nanoTime();
        Map<SeccionDh, DhApiTerrainDataPoint[][][]> datos = leer(armada, centro.getX(), centro.getZ());
        Seleccion zona = Seleccion.actual();
        int[] c = zona == null ? null : new int[] {zona.chunkMinX, zona.chunkMinZ, zona.chunkMaxX, zona.chunkMaxZ};
        Set<SeccionDh> van = SeccionDh.efectivas(datos.keySet(), centro.getX() + 0.5, centro.getZ() + 0.5,
                WorldRecorder.HORIZONTE_DH, c);
        // Las columnas de las secciones vecinas, para saber cuanto asoma cada costado.
        Map<Long, DhApiTerrainDataPoint[][][]> porLugar = new HashMap<>();
        datos.forEach((t, d) -> porLugar.put(clave(t.x0() >> NIVEL_SECCION, t.z0() >> NIVEL_SECCION), d));
        ClientLevel level = Minecraft.getInstance().level;
        int tiles = 0, conTextura = 0;
        try (Atlas atlas = new Atlas()) {
            for (Map.Entry<SeccionDh, DhApiTerrainDataPoint[][][]> e : datos.entrySet()) {
                SeccionDh t = e.getKey();
                if (!van.contains(t)) continue;
                double dx = Math.max(0, Math.max(t.x0() - centro.getX(), centro.getX() - (t.x0() + t.ancho())));
                double dz = Math.max(0, Math.max(t.z0() - centro.getZ(), centro.getZ() - (t.z0() + t.ancho())));
                boolean tex = OpcionesGrabacion.dhRadioTextura > 0
                        && Math.hypot(dx, dz) <= OpcionesGrabacion.dhRadioTextura && atlas.hayFuente();
                List<float[]> opaco = new ArrayList<>(), agua = new ArrayList<>();
                mallar(s, t, e.getValue(), porLugar, minY, centro, level, tex ? atlas : null, opaco, agua);
                if (!opaco.isEmpty()) {
                    agregar(s, t, opaco, tex, false);
                    tiles++;
                    if (tex) conTextura++;
                }
                if (!agua.isEmpty()) {
                    agregar(s, t, agua, false, true);
                    tiles++;
                }
            }
            if (conTextura > 0) s.atlasDh = atlas.png();
        } catch (IOException e) {
            WelveZo.LOG.warn("DH: no se pudo escribir el atlas de texturas", e);
        }
        WelveZo.LOG.info("DH: {} de {} secciones van a la escena: {} tiles ({} con textura) en {} ms",
                van.size(), datos.size(), tiles, conTextura, (System.nanoTime() - t0) / 1_000_000);
        return tiles;
    }

    /** Las secciones con datos que DH tiene dentro del horizonte alrededor de (x, z), con sus columnas. */
    private static Map<SeccionDh, DhApiTerrainDataPoint[][][]> leer(IDhApiLevelWrapper nivel, int x, int z) {
        Map<SeccionDh, DhApiTerrainDataPoint[][][]> out = new LinkedHashMap<>();
        IDhApiTerrainDataRepo repo = DhApi.Delayed.terrainRepo;
        if (repo == null || nivel == null) return out;
        int r = WorldRecorder.HORIZONTE_DH;
        for (int sx = Math.floorDiv(x - r, LADO); sx <= Math.floorDiv(x + r, LADO); sx++) {
            for (int sz = Math.floorDiv(z - r, LADO); sz <= Math.floorDiv(z + r, LADO); sz++) {
                // Solo las que tocan el circulo del horizonte.
                double dx = Math.max(0, Math.max(sx * LADO - x, x - (sx + 1) * LADO));
                double dz = Math.max(0, Math.max(sz * LADO - z, z - (sz + 1) * LADO));
                if (Math.hypot(dx, dz) > r) continue;
                DhApiResult<DhApiTerrainDataPoint[][][]> res =
                        repo.getAllTerrainDataAtDetailLevelAndPos(nivel, NIVEL_SECCION, sx, sz);
                if (res == null || !res.success || res.payload == null || res.payload.length == 0) continue;
                SeccionDh t = seccion(sx * LADO, sz * LADO, res.payload);
                if (t != null) out.put(t, res.payload);
            }
        }
        return out;
    }

    /** La seccion de esas columnas, con los chunks que tienen algun dato; null si no tiene ninguno. */
    private static SeccionDh seccion(int x0, int z0, DhApiTerrainDataPoint[][][] datos) {
        int columna = LADO / datos.length;
        TreeSet<Long> celdas = new TreeSet<>();
        for (int i = 0; i < datos.length; i++) {
            for (int j = 0; j < datos[i].length; j++) {
                if (!hayBloques(datos[i][j])) continue;
                int x = x0 + i * columna, z = z0 + j * columna;
                // Una columna ancha cubre varios chunks.
                for (int cx = x >> 4; cx <= (x + columna - 1) >> 4; cx++)
                    for (int cz = z >> 4; cz <= (z + columna - 1) >> 4; cz++)
                        celdas.add((long) cx << 32 | (cz & 0xffffffffL));
            }
        }
        if (celdas.isEmpty()) return null;
        return new SeccionDh(x0, z0, LADO, columna, celdas.stream().mapToLong(Long::longValue).toArray());
    }

    private static boolean hayBloques(DhApiTerrainDataPoint[] col) {
        if (col == null) return false;
        for (DhApiTerrainDataPoint p : col) if (solido(p)) return true;
        return false;
    }

    /** Un dato con bloque (DH tambien guarda el aire). */
    private static boolean solido(DhApiTerrainDataPoint p) {
        return p != null && p.blockStateWrapper != null && !p.blockStateWrapper.isAir();
    }

    /** Clave de la seccion (x, z). Multiplicada por un impar sigue siendo unica, y su hash ya no choca en las
     *  diagonales (el de x << 32 ^ z es x ^ z). */
    private static long clave(int x, int z) {
        return ((long) x << 32 ^ (z & 0xffffffffL)) * 0x9E3779B97F4A7C15L;
    }

    /** Caras de las columnas de la seccion: la de arriba de cada tramo y los costados que asoman sobre la vecina. */
    private static void mallar(WorldRecorder.Session s, SeccionDh t, DhApiTerrainDataPoint[][][] datos,
                               Map<Long, DhApiTerrainDataPoint[][][]> porLugar, int minY, BlockPos centro,
                               ClientLevel level, Atlas atlas, List<float[]> opaco, List<float[]> agua) {
        int w = t.columna(), medio = w >> 1;
        for (int i = 0; i < datos.length; i++) {
            for (int j = 0; j < datos[i].length; j++) {
                int x = t.x0() + i * w, z = t.z0() + j * w;
                // DH no dibuja mas aca de su plano cercano: hasta ahi llegan el LOD propio y los bloques.
                if (Math.hypot(x + w / 2.0 - centro.getX(), z + w / 2.0 - centro.getZ()) < s.radioDetalleDh) continue;
                if (!Seleccion.entra(x + medio, z + medio)) continue;
                DhApiTerrainDataPoint[] col = datos[i][j];
                if (col == null || col.length == 0) continue;
                // Alto de las cuatro vecinas: [d][0] sin contar el agua, [d][1] contandola.
                int[][] vecinas = new int[4][];
                for (int d = 0; d < 4; d++) {
                    int nx = DX[d] > 0 ? x + w : DX[d] < 0 ? x - 1 : x + medio;
                    int nz = DZ[d] > 0 ? z + w : DZ[d] < 0 ? z - 1 : z + medio;
                    vecinas[d] = altos(porLugar, nx, nz, minY);
                }
                for (DhApiTerrainDataPoint p : col) {
                    if (!solido(p)) continue;
                    boolean liquido = p.blockStateWrapper.isLiquid();
                    BlockState st = (BlockState) p.blockStateWrapper.getWrappedMcObject();
                    BlockPos pos = new BlockPos(x, p.bottomYBlockPos, z);
                    List<float[]> out = liquido ? agua : opaco;
                    int[] celdas = atlas == null || liquido ? new int[2] : atlas.celdas(st, level, pos);
                    // Con textura el vertice solo sombrea; sin ella lleva el color del bloque en el mapa.
                    int base = colorMapa(st, level, pos);
                    int alfa = liquido ? ALFA_AGUA : 0xFF;
                    if (!tapado(col, p, liquido)) {
                        int y = p.topYBlockPos;
                        cara(s, out, 0, 1, 0, color(celdas[0] != 0 ? 0xFFFFFF : base, 1f, alfa), atlas, celdas[0],
                                x, y, z, x, y, z + w, x + w, y, z + w, x + w, y, z);
                    }
                    int rgbLado = celdas[1] != 0 ? 0xFFFFFF : base;
                    for (int d = 0; d < 4; d++) {
                        int y0 = Math.max(p.bottomYBlockPos, vecinas[d][liquido ? 1 : 0]);
                        int y1 = p.topYBlockPos;
                        if (y0 >= y1) continue;
                        int argbLado = color(rgbLado, SOMBRA[d], alfa);
                        // Esquinas de arriba-izquierda a arriba-derecha, vistas desde afuera.
                        switch (d) {
                            case 0 -> cara(s, out, 1, 0, 0, argbLado, atlas, celdas[1],
                                    x + w, y1, z + w, x + w, y0, z + w, x + w, y0, z, x + w, y1, z);
                            case 1 -> cara(s, out, -1, 0, 0, argbLado, atlas, celdas[1],
                                    x, y1, z, x, y0, z, x, y0, z + w, x, y1, z + w);
                            case 2 -> cara(s, out, 0, 0, 1, argbLado, atlas, celdas[1],
                                    x, y1, z + w, x, y0, z + w, x + w, y0, z + w, x + w, y1, z + w);
                            default -> cara(s, out, 0, 0, -1, argbLado, atlas, celdas[1],
                                    x + w, y1, z, x + w, y0, z, x, y0, z, x, y1, z);
                        }
                    }
                }
            }
        }
    }

    /** Si el tramo tiene otro pegado encima que lo tapa (el agua tapa al agua, no al fondo). */
    private static boolean tapado(DhApiTerrainDataPoint[] col, DhApiTerrainDataPoint p, boolean liquido) {
        for (DhApiTerrainDataPoint q : col)
            if (q != p && solido(q) && q.bottomYBlockPos == p.topYBlockPos
                    && (liquido || !q.blockStateWrapper.isLiquid())) return true;
        return false;
    }

    /** Alto de la columna de DH que contiene el bloque (x, z), sin el agua y con ella; minY si DH no tiene nada ahi. */
    private static int[] altos(Map<Long, DhApiTerrainDataPoint[][][]> porLugar, int x, int z, int minY) {
        int[] h = {minY, minY};
        DhApiTerrainDataPoint[][][] d = porLugar.get(clave(x >> NIVEL_SECCION, z >> NIVEL_SECCION));
        if (d == null || d.length == 0) return h;
        int w = LADO / d.length;
        DhApiTerrainDataPoint[] col = d[(x & (LADO - 1)) / w][(z & (LADO - 1)) / w];
        if (col == null) return h;
        for (DhApiTerrainDataPoint q : col) {
            if (!solido(q)) continue;
            h[1] = Math.max(h[1], q.topYBlockPos);
            if (!q.blockStateWrapper.isLiquid()) h[0] = Math.max(h[0], q.topYBlockPos);
        }
        return h;
    }

    private static int colorMapa(BlockState st, ClientLevel level, BlockPos pos) {
        MapColor m = st.getMapColor(level, pos);
        return m == null || m == MapColor.NONE ? 0x808080 : m.col;
    }

    private static int color(int rgb, float sombra, int alfa) {
        int r = Math.round((rgb >> 16 & 255) * sombra), g = Math.round((rgb >> 8 & 255) * sombra);
        int b = Math.round((rgb & 255) * sombra);
        return alfa << 24 | r << 16 | g << 8 | b;
    }

    /**
     * Una cara de cuatro esquinas (x, y, z en bloques del mundo), pasada a coordenadas de escena. La
     * primera esquina lleva la esquina de arriba-izquierda de la celda del atlas.
     */
    private static void cara(WorldRecorder.Session s, List<float[]> out, float nx, float ny, float nz, int argb,
                             Atlas atlas, int celda, int... e) {
        float[] uv = atlas == null ? new float[4] : Atlas.uv(celda);
        float[] us = {uv[0], uv[0], uv[2], uv[2]}, vs = {uv[1], uv[3], uv[3], uv[1]};
        float c = Float.intBitsToFloat(argb);
        for (int k = 0; k < 4; k++) {
            out.add(new float[] {e[k * 3] - s.min.getX(), e[k * 3 + 1] - s.min.getY(), e[k * 3 + 2] - s.min.getZ(),
                    us[k], vs[k], nx, ny, nz, c});
        }
    }

    private static void agregar(WorldRecorder.Session s, SeccionDh t, List<float[]> verts, boolean tex, boolean agua) {
        WorldRecorder.LodTile lt = new WorldRecorder.LodTile(t.x0() >> NIVEL_SECCION, t.z0() >> NIVEL_SECCION, 0f, verts, t.columna(), true);
        lt.texturado = tex;
        lt.transparente = agua;
        // Claves aparte de las del LOD propio ((long) tx << 32 ^ tz): tx = -2^31 queda mas alla del borde del
        // mundo, y el tamaño crece con cada tile, asi que no se repiten.
        s.lod.put(Long.MIN_VALUE + s.lod.size(), lt);
    }

    /**
     * Atlas de la escena con las caras de los bloques de DH: 16x16 celdas de 16 px, copiadas del atlas de
     * bloques del juego. La celda 0 es blanca: la usan las caras sin textura (llevan su color en el vertice).
     */
    private static final class Atlas implements AutoCloseable {
        private static final int CELDAS = 16, PX = 16;
        private final NativeImage img = new NativeImage(CELDAS * PX, CELDAS * PX, true);
        /** Por bloque: celda de la cara de arriba y de la de costado (0 = sin textura). */
        private final Map<BlockState, int[]> porBloque = new IdentityHashMap<>();
        private NativeImage fuente;
        private boolean leida;
        private int usadas = 1;

        Atlas() {
            for (int y = 0; y < PX; y++) for (int x = 0; x < PX; x++) img.setPixelRGBA(x, y, -1);
        }

        /** u0, v0, u1, v1 de la celda en este atlas. */
        static float[] uv(int celda) {
            float u = (float) (celda % CELDAS) / CELDAS, v = (float) (celda / CELDAS) / CELDAS;
            return new float[] {u, v, u + 1f / CELDAS, v + 1f / CELDAS};
        }

        /** Si se pudo leer el atlas de bloques del juego (se lee una vez, al primer uso). */
        boolean hayFuente() {
            if (!leida) {
                leida = true;
                fuente = atlasDeBloques();
            }
            return fuente != null;
        }

        int[] celdas(BlockState st, ClientLevel level, BlockPos pos) {
            int[] c = porBloque.get(st);
            if (c == null) {
                float[][] r = carasDe(st, level, pos);
                c = new int[] {copiar(r[0]), copiar(r[1])};
                porBloque.put(st, c);
            }
            return c;
        }

        /** Copia el rectangulo uv del atlas de bloques a una celda nueva; 0 si no hay rectangulo o no entra. */
        private int copiar(float[] r) {
            if (r == null || !hayFuente() || usadas >= CELDAS * CELDAS) return 0;
            int celda = usadas++;
            int fw = fuente.getWidth(), fh = fuente.getHeight();
            int x0 = (int) (r[0] * fw), y0 = (int) (r[1] * fh);
            int w = Math.max(1, (int) (r[2] * fw) - x0), h = Math.max(1, (int) (r[3] * fh) - y0);
            int cx = celda % CELDAS * PX, cy = celda / CELDAS * PX;
            for (int j = 0; j < PX; j++)
                for (int i = 0; i < PX; i++)
                    img.setPixelRGBA(cx + i, cy + j, fuente.getPixelRGBA(
                            Math.min(fw - 1, x0 + i * w / PX), Math.min(fh - 1, y0 + j * h / PX)));
            return celda;
        }

        byte[] png() throws IOException {
            return img.asByteArray();
        }

        @Override
        public void close() {
            img.close();
            if (fuente != null) fuente.close();
        }
    }

    /**
     * Rectangulos uv (u0, v0, u1, v1 en el atlas de bloques) de la primera cara de arriba y la primera de
     * costado que dibuja el juego para el bloque; null donde no dibuja (el agua, el aire).
     */
    private static float[][] carasDe(BlockState st, ClientLevel level, BlockPos pos) {
        float[][] out = new float[2][];
        float[] uv = new float[8];
        VertexConsumer grabador = new VertexConsumer() {
            private int n = -1;

            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                n++;
                return this;
            }

            @Override
            public VertexConsumer setColor(int r, int g, int b, int a) {
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                uv[(n & 3) * 2] = u;
                uv[(n & 3) * 2 + 1] = v;
                return this;
            }

            @Override
            public VertexConsumer setUv1(int u, int v) {
                return this;
            }

            @Override
            public VertexConsumer setUv2(int u, int v) {
                return this;
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                // Al cerrar cada cara (su cuarta esquina) queda anotada si es la primera de su tipo.
                int cual = y > 0.5f ? 0 : Math.abs(y) < 0.5f ? 1 : -1;
                if ((n & 3) == 3 && cual >= 0 && out[cual] == null) {
                    out[cual] = new float[] {
                            Math.min(Math.min(uv[0], uv[2]), Math.min(uv[4], uv[6])),
                            Math.min(Math.min(uv[1], uv[3]), Math.min(uv[5], uv[7])),
                            Math.max(Math.max(uv[0], uv[2]), Math.max(uv[4], uv[6])),
                            Math.max(Math.max(uv[1], uv[3]), Math.max(uv[5], uv[7]))};
                }
                return this;
            }
        };
        Minecraft.getInstance().getBlockRenderer().renderBatched(st, pos, level, new PoseStack(), grabador, false,
                RandomSource.create(pos.asLong()));
        return out;
    }

    /** El atlas de bloques del juego: del paquete de recursos si esta, si no leido de la GPU. Null si falla. */
    private static NativeImage atlasDeBloques() {
        Minecraft mc = Minecraft.getInstance();
        try {
            Optional<Resource> res = mc.getResourceManager().getResource(TextureAtlas.LOCATION_BLOCKS);
            if (res.isPresent())
                try (InputStream in = res.get().open()) {
                    return NativeImage.read(in);
                }
            AbstractTexture at = mc.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS, null);
            if (at == null) return null;
            RenderSystem.bindTexture(at.getId());
            int w = GlStateManager._getTexLevelParameter(3553, 0, 4096);
            int h = GlStateManager._getTexLevelParameter(3553, 0, 4097);
            if (w <= 0 || h <= 0) return null;
            NativeImage img = new NativeImage(w, h, false);
            img.downloadTexture(0, false);
            return img;
        } catch (IOException | RuntimeException e) {
            WelveZo.LOG.warn("DH: no se pudo leer el atlas de bloques, DH va sin textura: {}", e.toString());
            return null;
        }
    }
}
