package dev.welvezo.world;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.material.FluidState;

/**
 * Captura del mundo en coordenadas de escena (mundo menos el origen de la
 * toma): mallas de secciones con el renderer de bloques del juego, entidades
 * de bloque, grietas de rotura y la luz de los bloques.
 */
public final class WorldCapture {

    private WorldCapture() {
    }

    /** El chunk cargado, o null si no está cargado o es el relleno vacío del juego. */
    public static LevelChunk chunkReal(ClientLevel level, int cx, int cz) {
        LevelChunk c = level.getChunk(cx, cz);
        return c == null || c.isEmpty() ? null : c;
    }

    /**
     * Hash del contenido de la sección: 0 = no se puede leer (chunk sin
     * cargar), 1 = vacía; cualquier otro valor cambia cuando cambia la malla.
     * Entra también el borde de un bloque alrededor, porque esos bloques tapan
     * o destapan las caras de la sección.
     */
    public static long sectionHash(ClientLevel level, SectionPos pos) {
        LevelChunk c = chunkReal(level, pos.x(), pos.z());
        if (c == null) return 0L;
        LevelChunkSection[] secciones = c.getSections();
        int i = pos.y() - level.getMinSection();
        if (i < 0 || i >= secciones.length || secciones[i].hasOnlyAir()) return 1L;
        LevelChunkSection sec = secciones[i];
        BlockPos o = pos.origin();
        long h = 0xCBF29CE484222325L;
        for (int y = -1; y <= 16; y++)
            for (int z = -1; z <= 16; z++)
                for (int x = -1; x <= 16; x++) {
                    boolean dentro = x >= 0 && x < 16 && y >= 0 && y < 16 && z >= 0 && z < 16;
                    BlockState st = dentro ? sec.getBlockState(x, y, z) : level.getBlockState(o.offset(x, y, z));
                    // Cada paso es biyectivo en h: un solo bloque distinto da otro hash.
                    h = (h ^ Block.getId(st)) * 0x100000001B3L;
                }
        return h == 0L || h == 1L ? h + 2 : h;
    }

    /**
     * Malla de los bloques y fluidos entre {@code from} y {@code to} (una
     * sección) dibujada con el renderer de bloques del juego, con las caras
     * tapadas ya quitadas. Anota en {@code luces}, por cada bloque desde donde
     * se ilumina una cara dibujada, su luz {@code {bloque, cielo}} (0-15).
     */
    public static Buffers staticMesh(ClientLevel level, BlockPos from, BlockPos to, BlockPos origen,
                                     Map<BlockPos, int[]> luces) {
        Buffers out = new Buffers();
        BlockRenderDispatcher br = Minecraft.getInstance().getBlockRenderer();
        PoseStack pose = new PoseStack();
        for (int y = from.getY(); y <= to.getY(); y++)
            for (int z = from.getZ(); z <= to.getZ(); z++)
                for (int x = from.getX(); x <= to.getX(); x++) {
                    BlockPos p = new BlockPos(x, y, z);
                    BlockState st = level.getBlockState(p);
                    if (st.isAir()) continue;
                    FluidState fluido = st.getFluidState();
                    if (!fluido.isEmpty()) {
                        Sink s = (Sink) out.getBuffer(ItemBlockRenderTypes.getRenderLayer(fluido));
                        int n0 = s.vertices.size();
                        br.renderLiquid(p, level, s, st, fluido);
                        // El fluido sale relativo a su sección (posición & 15): se pasa a escena.
                        float dx = (x & ~15) - origen.getX(), dy = (y & ~15) - origen.getY(), dz = (z & ~15) - origen.getZ();
                        for (int i = n0; i < s.vertices.size(); i++) {
                            float[] v = s.vertices.get(i);
                            v[0] += dx;
                            v[1] += dy;
                            v[2] += dz;
                        }
                        anotarLuces(level, s.vertices, n0, origen, luces);
                    }
                    Sink s = (Sink) out.getBuffer(ItemBlockRenderTypes.getChunkRenderType(st));
                    int n0 = s.vertices.size();
                    pose.pushPose();
                    pose.translate(x - origen.getX(), y - origen.getY(), z - origen.getZ());
                    br.renderBatched(st, p, level, pose, s, true, RandomSource.create(p.asLong()));
                    pose.popPose();
                    anotarLuces(level, s.vertices, n0, origen, luces);
                }
        // Un pase pedido que no recibió caras no queda en la malla.
        out.sinks.values().removeIf(s -> s.vertices.isEmpty());
        return out;
    }

    /** Luz del bloque al que mira cada cara nueva (centro de la cara medio bloque hacia afuera). */
    private static void anotarLuces(ClientLevel level, List<float[]> vs, int desde, BlockPos origen,
                                    Map<BlockPos, int[]> luces) {
        for (int q = desde; q + 3 < vs.size(); q += 4) {
            float[] c = centro(vs, q), n = vs.get(q);
            BlockPos p = BlockPos.containing(origen.getX() + c[0] + n[5] * 0.5f,
                origen.getY() + c[1] + n[6] * 0.5f, origen.getZ() + c[2] + n[7] * 0.5f);
            luces.put(p, new int[]{level.getBrightness(LightLayer.BLOCK, p), level.getBrightness(LightLayer.SKY, p)});
        }
    }

    /** Malla de una entidad de bloque en coordenadas de escena; null si no dibuja nada. */
    public static Buffers blockEntity(BlockEntity be, float partial, BlockPos origen) {
        BlockEntityRenderer<BlockEntity> r = Minecraft.getInstance().getBlockEntityRenderDispatcher().getRenderer(be);
        if (r == null) return null;
        Buffers out = new Buffers();
        PoseStack pose = new PoseStack();
        BlockPos p = be.getBlockPos();
        pose.translate(p.getX() - origen.getX(), p.getY() - origen.getY(), p.getZ() - origen.getZ());
        r.render(be, partial, pose, out, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        return out.vertexCount() == 0 ? null : out;
    }

    /**
     * Todas las caras del bloque para la grieta de rotura. La uv es la
     * posición proyectada sobre la cara, un bloque por casilla, como el juego
     * pega la textura de rotura; null si el bloque es aire.
     */
    public static List<float[]> grieta(ClientLevel level, BlockPos pos, BlockPos origen) {
        BlockState st = level.getBlockState(pos);
        if (st.isAir()) return null;
        Sink s = new Sink();
        PoseStack pose = new PoseStack();
        pose.translate(pos.getX() - origen.getX(), pos.getY() - origen.getY(), pos.getZ() - origen.getZ());
        Minecraft.getInstance().getBlockRenderer().renderBatched(st, pos, level, pose, s, false,
            RandomSource.create(pos.asLong()));
        for (float[] v : s.vertices) {
            float ax = Math.abs(v[5]), ay = Math.abs(v[6]), az = Math.abs(v[7]);
            if (ay >= ax && ay >= az) { v[3] = v[0]; v[4] = v[2]; }      // arriba/abajo
            else if (ax >= az) { v[3] = v[2]; v[4] = -v[1]; }            // este/oeste
            else { v[3] = v[0]; v[4] = -v[1]; }                          // norte/sur
        }
        return s.vertices;
    }

    /** Centro del quad que empieza en el vértice {@code q}. */
    private static float[] centro(List<float[]> vs, int q) {
        float[] c = new float[3];
        for (int k = 0; k < 4; k++) {
            for (int i = 0; i < 3; i++) c[i] += vs.get(q + k)[i] / 4f;
        }
        return c;
    }

    /** Clave común a las caras que se pisan (mismo plano y lugar): centro y normal de la cara en {@code q}. */
    public static String claveCara(List<float[]> malla, int q) {
        float[] c = centro(malla, q), n = malla.get(q);
        return Math.round(c[0] * 1000f) + "," + Math.round(c[1] * 1000f) + "," + Math.round(c[2] * 1000f) + ","
            + Math.round(n[5] * 100f) + "," + Math.round(n[6] * 100f) + "," + Math.round(n[7] * 100f);
    }
}
