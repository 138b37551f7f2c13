// Stand-in for Minecraft's ServerLevel (WelveZo test host): the integrated server's view of the shared world: ticks, commands, region files.
package net.minecraft.server.level;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.MundoStandIn;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.WorldDimensions;

/*
 * Region files written by guardarRegiones: the stand-in's own plain format, not Anvil.
 * One file r.<rx>.<rz>.mca per 512x512-block region (32x32 chunks; rx = cx >> 5, rz = cz >> 5),
 * holding the region's chunks that the world has (every chunk ever loaded or changed).
 * Big-endian (DataOutputStream):
 *   int    magic 0x575A5231 ("WZR1")
 *   int    rx, int rz
 *   short  number of block ids, then each as writeUTF ("minecraft:stone"); a block's number is its index
 *   int    number of chunks, then per chunk:
 *     int    cx, int cz
 *     int    minimum Y (-64)
 *     byte   number of sections (24), then per section, bottom-up:
 *       byte     0 = only air (nothing follows), 1 = blocks follow
 *       short[4096]  block numbers, index (y << 8) | (z << 4) | x in section-local coordinates
 */
public class ServerLevel extends Level implements ServerLevelAccessor {
    private static final int MAGIA = 0x575A5231;

    private final ClientLevel vistaCliente;
    /** The client's end of the local connection, once the player joined. */
    private Connection cliente;
    /** The packets of the current tick, sent together at its end. */
    private final List<Packet<? super ClientGamePacketListener>> salientes = new ArrayList<>();
    /** Per tracked entity, where the client was last told it is: x, y, z, yaw, pitch, head yaw. */
    private final Map<Entity, double[]> seguidas = new HashMap<>();

    private ServerLevel(MundoStandIn mundo, ResourceKey<Level> dimension) {
        super(mundo, dimension, false);
        this.vistaCliente = new ClientLevel(mundo, dimension);
    }

    /** A new flat overworld with the settings' rules and difficulty, and its client view. */
    public static ServerLevel crearPlano(LevelSettings ajustes, WorldDimensions dimensiones) {
        return new ServerLevel(new MundoStandIn(dimensiones.capas(), ajustes.gameRules(), ajustes.difficulty()), OVERWORLD);
    }

    /** The client's view of the same world. */
    public ClientLevel vistaCliente() {
        return vistaCliente;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    /** The player joined: from now on each tick's packets go to this connection. */
    public void conectar(Connection cliente) {
        this.cliente = cliente;
    }

    /** The server has every chunk: it is generated when first asked for. */
    @Override
    public LevelChunk getChunk(int cx, int cz) {
        return mundo.chunk(cx, cz);
    }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new DifficultyInstance(mundo.dificultad);
    }

    /** Adds the entity to the world; false if it is already in or removed. */
    public boolean addFreshEntity(Entity e) {
        if (e.isRemoved() || entidades().contains(e)) {
            return false;
        }
        agregarEntidad(e);
        return true;
    }

    /** One server tick: the clocks advance, every entity ticks, removed ones leave the world. */
    public void tick() {
        mundo.avanzarTiempo();
        for (Entity e : mundo.entidades) {
            if (!e.isRemoved()) {
                e.tick();
            }
        }
        mundo.entidades.removeIf(Entity::isRemoved);
        enviarCambios();
    }

    @Override
    public void broadcastEntityEvent(Entity e, byte evento) {
        salientes.add(new ClientboundEntityEventPacket(e, evento));
    }

    /**
     * What the client must learn of this tick, as the game's entity trackers send it: a newly seen entity's non-default
     * synced values, then each entity's move and head turn and changed values; all of it, with the tick's entity
     * events, in one bundle.
     */
    private void enviarCambios() {
        seguidas.keySet().removeIf(Entity::isRemoved);
        for (Entity e : mundo.entidades) {
            double[] ahora = {e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot(), e.getYHeadRot()};
            double[] antes = seguidas.put(e, ahora);
            List<SynchedEntityData.DataValue<?>> datos = antes == null
                    ? e.getEntityData().getNonDefaultValues() : e.getEntityData().packDirty();
            if (antes != null && !(e instanceof Player)) {
                if (antes[0] != ahora[0] || antes[1] != ahora[1] || antes[2] != ahora[2] || antes[3] != ahora[3]
                        || antes[4] != ahora[4]) {
                    salientes.add(new ClientboundMoveEntityPacket.PosRot(e, antes));
                }
                if (antes[5] != ahora[5]) {
                    salientes.add(new ClientboundRotateHeadPacket(e, e.getYHeadRot()));
                }
            }
            if (datos != null) {
                salientes.add(new ClientboundSetEntityDataPacket(e.getId(), datos));
            }
        }
        if (cliente != null && !salientes.isEmpty()) {
            cliente.recibir(new ClientboundBundlePacket(salientes));
        }
        salientes.clear();
    }

    public void setDayTime(long t) {
        mundo.dayTime = t;
    }

    /** /setblock: puts the block with that id; false if the id is unknown or nothing changed. */
    public boolean setblock(BlockPos pos, String id) {
        Block b = Blocks.porNombre(id);
        return b != null && setBlock(pos, b.defaultBlockState(), 3);
    }

    /** Writes every chunk of the world into region files in carpetaRegion (format above). */
    public void guardarRegiones(Path carpetaRegion) throws IOException {
        Files.createDirectories(carpetaRegion);
        Map<Long, List<LevelChunk>> regiones = new HashMap<>();
        for (LevelChunk c : mundo.chunks()) {
            regiones.computeIfAbsent(ChunkPos.asLong(c.getPos().x >> 5, c.getPos().z >> 5), k -> new ArrayList<>()).add(c);
        }
        List<Block> bloques = Blocks.todos();
        for (Map.Entry<Long, List<LevelChunk>> r : regiones.entrySet()) {
            int rx = ChunkPos.getX(r.getKey()), rz = ChunkPos.getZ(r.getKey());
            try (OutputStream os = Files.newOutputStream(carpetaRegion.resolve("r." + rx + "." + rz + ".mca"));
                    DataOutputStream out = new DataOutputStream(new java.io.BufferedOutputStream(os))) {
                out.writeInt(MAGIA);
                out.writeInt(rx);
                out.writeInt(rz);
                out.writeShort(bloques.size());
                for (Block b : bloques) {
                    out.writeUTF(b.nombre());
                }
                out.writeInt(r.getValue().size());
                for (LevelChunk c : r.getValue()) {
                    out.writeInt(c.getPos().x);
                    out.writeInt(c.getPos().z);
                    out.writeInt(getMinBuildHeight());
                    out.writeByte(LevelChunk.SECCIONES);
                    for (LevelChunkSection s : c.getSections()) {
                        out.writeByte(s.hasOnlyAir() ? 0 : 1);
                        if (s.hasOnlyAir()) {
                            continue;
                        }
                        for (int i = 0; i < 4096; i++) {
                            out.writeShort(s.getBlockState(i & 15, i >> 8, i >> 4 & 15).getBlock().numero());
                        }
                    }
                }
            }
        }
    }
}
