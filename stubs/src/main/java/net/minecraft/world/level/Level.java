// Stand-in for Minecraft's Level (WelveZo test host): one view (server or client) over the shared world state: blocks, light, time, entities.
package net.minecraft.world.level;

import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = dimension("overworld");
    public static final ResourceKey<Level> NETHER = dimension("the_nether");
    public static final ResourceKey<Level> END = dimension("the_end");

    protected final MundoStandIn mundo;
    private final ResourceKey<Level> dimension;
    private final boolean cliente;

    protected Level(MundoStandIn mundo, ResourceKey<Level> dimension, boolean cliente) {
        this.mundo = mundo;
        this.dimension = dimension;
        this.cliente = cliente;
    }

    private static ResourceKey<Level> dimension(String nombre) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(nombre));
    }

    /** Stand-in only: the shared world state behind this view. */
    public MundoStandIn mundo() {
        return mundo;
    }

    /** The chunk; the client's view gives an empty one where it has none loaded. */
    public abstract LevelChunk getChunk(int cx, int cz);

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }

    /** Changes the block; false when its chunk is not loaded, it is out of height, or it was already that. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        LevelChunk c = getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        BlockState viejo = c.setBlockState(pos.getX() & 15, pos.getY(), pos.getZ() & 15, state);
        if (viejo == null) {
            return false;
        }
        if (mundo.cliente != null) {
            mundo.cliente.sendBlockUpdated(pos, viejo, state, flags);
        }
        return true;
    }

    /** The first Y above the highest non-air block of the column; the minimum height if not loaded. */
    public int alturaSuelo(int x, int z) {
        return getChunk(x >> 4, z >> 4).alturaSuelo(x & 15, z & 15);
    }

    /** The first Y above the column's highest block, as {@link #alturaSuelo}. */
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        return alturaSuelo(x, z);
    }

    /** Sky light only: 15 at and above the ground of the column, 0 below it. */
    @Override
    public int getBrightness(BlockPos pos) {
        return pos.getY() >= alturaSuelo(pos.getX(), pos.getZ()) ? 15 : 0;
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return mundo.bioma;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public boolean isClientSide() {
        return cliente;
    }

    @Override
    public int getMinBuildHeight() {
        return LevelChunk.MIN_Y;
    }

    @Override
    public int getMaxBuildHeight() {
        return LevelChunk.MIN_Y + LevelChunk.SECCIONES * 16;
    }

    @Override
    public long getGameTime() {
        return mundo.gameTime;
    }

    public long getDayTime() {
        return mundo.dayTime;
    }

    /** The stand-in has no weather. */
    public float getRainLevel(float partial) {
        return 0f;
    }

    public float getThunderLevel(float partial) {
        return 0f;
    }

    /** Every entity of the world (both views share them). */
    public List<Entity> entidades() {
        return mundo.entidades;
    }

    public void agregarEntidad(Entity e) {
        if (!mundo.entidades.contains(e)) {
            mundo.entidades.add(e);
        }
    }

    /** Sends an entity's event to the clients that track it; only the server has clients to send to. */
    public void broadcastEntityEvent(Entity e, byte evento) {
    }

    public Entity getEntity(int id) {
        for (Entity e : mundo.entidades) {
            if (e.getId() == id) {
                return e;
            }
        }
        return null;
    }

    public Player getPlayerByUUID(UUID uuid) {
        for (Entity e : mundo.entidades) {
            if (e instanceof Player p && p.getUUID().equals(uuid)) {
                return p;
            }
        }
        return null;
    }
}
