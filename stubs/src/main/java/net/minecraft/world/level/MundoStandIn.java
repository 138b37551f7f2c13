// Stand-in for the world state behind the levels (WelveZo test host): the one state that ServerLevel and ClientLevel both view: chunks, time, rules, entities.
package net.minecraft.world.level;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;

public class MundoStandIn {
    /** The flat world's layers, bottom-up from Y=-64. */
    private final Block[] capas;
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    public final List<Entity> entidades = new CopyOnWriteArrayList<>();
    public final Holder<Biome> bioma = Holder.direct(Biome.LLANURA);
    public final GameRules reglas;
    public final Difficulty dificultad;
    public volatile long gameTime;
    public volatile long dayTime;
    /** The client's view, told of every block change. */
    public ClientLevel cliente;

    public MundoStandIn(Block[] capas, GameRules reglas, Difficulty dificultad) {
        this.capas = capas.clone();
        this.reglas = reglas;
        this.dificultad = dificultad;
    }

    /** The chunk, generated on first use. */
    public LevelChunk chunk(int cx, int cz) {
        return chunks.computeIfAbsent(ChunkPos.asLong(cx, cz), k -> generar(cx, cz));
    }

    /** The block as it is, or as generation would make it, without generating the chunk (for the stand-in DH). */
    public net.minecraft.world.level.block.state.BlockState bloqueSinGenerar(int x, int y, int z) {
        LevelChunk c = chunks.get(ChunkPos.asLong(x >> 4, z >> 4));
        if (c != null) {
            return c.getBlockState(x & 15, y, z & 15);
        }
        int i = y - LevelChunk.MIN_Y;
        return (i >= 0 && i < capas.length ? capas[i] : net.minecraft.world.level.block.Blocks.AIR).defaultBlockState();
    }

    /** The same for the first Y above the column's highest non-air block. */
    public int alturaSinGenerar(int x, int z) {
        LevelChunk c = chunks.get(ChunkPos.asLong(x >> 4, z >> 4));
        if (c != null) {
            return c.alturaSuelo(x & 15, z & 15);
        }
        int i = capas.length;
        while (i > 0 && capas[i - 1] == net.minecraft.world.level.block.Blocks.AIR) {
            i--;
        }
        return LevelChunk.MIN_Y + i;
    }

    /** Every chunk generated so far. */
    public Collection<LevelChunk> chunks() {
        return chunks.values();
    }

    private LevelChunk generar(int cx, int cz) {
        LevelChunk c = new LevelChunk(new ChunkPos(cx, cz));
        for (int i = 0; i < capas.length; i++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    c.setBlockState(x, LevelChunk.MIN_Y + i, z, capas[i].defaultBlockState());
                }
            }
        }
        return c;
    }

    /** One tick of the clocks: the day stops when the daylight rule is off. */
    public void avanzarTiempo() {
        gameTime++;
        if (reglas.getBoolean(GameRules.RULE_DAYLIGHT)) {
            dayTime++;
        }
    }
}
