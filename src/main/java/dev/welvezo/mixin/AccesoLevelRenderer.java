package dev.welvezo.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.SortedSet;

import net.minecraft.server.level.BlockDestructionProgress;

/** Las roturas de bloques que dibuja el {@code LevelRenderer} (lo implementa {@code impl.MixinLevelRenderer}). */
public interface AccesoLevelRenderer {
    /** Posición del bloque ({@code asLong}) → roturas sobre él, ordenadas. */
    Long2ObjectMap<SortedSet<BlockDestructionProgress>> welvezo$destructionProgress();
}
