// Stand-in for Minecraft's ClientLevel (WelveZo test host): the client's view of the shared world: only loaded chunks, plus sky colours.
package net.minecraft.client.multiplayer;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.MundoStandIn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource;
    /** As the game's: one empty chunk, at 0, 0, stands for every chunk not loaded. */
    private final LevelChunk vacio = new EmptyLevelChunk(new ChunkPos(0, 0));
    private final ClientLevelData levelData = new ClientLevelData(true);
    private final DimensionSpecialEffects effects = new DimensionSpecialEffects(192f);

    public ClientLevel(MundoStandIn mundo, ResourceKey<Level> dimension) {
        super(mundo, dimension, true);
        this.chunkSource = new ClientChunkCache(mundo);
        mundo.cliente = this;
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    /** Loads the chunks within radioChunks of the block column (x, z) and drops the others. */
    public void cargarAlrededor(double x, double z, int radioChunks) {
        chunkSource.cargarAlrededor((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4, radioChunks);
    }

    /** As the game's: never null; a chunk not loaded is the empty one. */
    @Override
    public LevelChunk getChunk(int cx, int cz) {
        return chunkSource.estaCargado(cx, cz) ? mundo.chunk(cx, cz) : vacio;
    }

    /** Called for every block change; the real client re-meshes the block's section here. */
    public void sendBlockUpdated(BlockPos pos, BlockState viejo, BlockState nuevo, int flags) {
    }

    public Iterable<Entity> entitiesForRendering() {
        return entidades();
    }

    public DimensionSpecialEffects effects() {
        return effects;
    }

    public ClientLevelData getLevelData() {
        return levelData;
    }

    /**
     * Daylight, 0..1: the sun's height sin(2*pi*t/24000) (t=0 sunrise, 6000 noon), doubled and raised
     * by 0.5, clamped. Full from a little after sunrise to a little before sunset, 0 at night.
     */
    private float luzDelDia(float partial) {
        double sol = Math.sin(2 * Math.PI * ((getDayTime() % 24000L) + partial) / 24000.0);
        return (float) Math.max(0.0, Math.min(1.0, sol * 2.0 + 0.5));
    }

    /** The biome's sky colour at the position, darkened by the time of day. */
    public Vec3 getSkyColor(Vec3 pos, float partial) {
        int c = getBiome(BlockPos.containing(pos)).value().getSkyColor();
        float luz = luzDelDia(partial);
        return new Vec3((c >> 16 & 0xFF) / 255.0 * luz, (c >> 8 & 0xFF) / 255.0 * luz, (c & 0xFF) / 255.0 * luz);
    }

    /** White clouds, grey at night. */
    public Vec3 getCloudColor(float partial) {
        double v = 0.15 + 0.85 * luzDelDia(partial);
        return new Vec3(v, v, v);
    }

    public static class ClientLevelData {
        private final boolean plano;

        public ClientLevelData(boolean plano) {
            this.plano = plano;
        }

        /** Where the sky's lower half starts: the bottom of a flat world, sea level otherwise. */
        public double getHorizonHeight(LevelHeightAccessor level) {
            return plano ? level.getMinBuildHeight() : 63.0;
        }
    }
}
